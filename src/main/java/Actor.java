/**
 * One figure on the diamond grid: the hero, an enemy of the level or an actor of a scene. The cell
 * is (rows, cols); the pixel position of a cell is (cols*15, rows*8).
 */
public class Actor {

	public int kind;
	public int rows;
	public int cols;
	public int pixelWidth;
	public int pixelHeight;
	// facing: 1 up, 2 down, 3 left, 4 right
	public int stage = 2;
	// animation row (0 idle, 1 walk, 2 hit or attack) and frame within it
	public int origin;
	public int tick;
	// target cell: column, row
	public int lastTarget = -1;
	public int lastDirection = -1;
	public int target;
	// hit points and magic
	public int maxX;
	public int maxY;
	// waypoints (column, row), the current one, and the patrol direction
	public int[][] grid;
	public int state;
	public boolean alive = true;
	public boolean flipped;
	public boolean dying;
	public boolean moving;
	public int ammo;
	public int shots;
	public int hits;
	public int bonus;
	public int score;
	public int cooldown;
	public int timer;
	public int speed = 3;
	public int attackRange = 2;
	public int stepDelay = 8;
	public int[] frames = {1, 0, 0, 0, 0, 0};
	public int frameIndex;

	/** The hero, with its cell given directly. */
	public Actor(int kind, int rows, int cols, int mapRows) {
		this.kind = kind;
		setCell(rows, cols);
		maxX = 30;
		maxY = 30;
	}

	/** A scene actor on tile x,y. */
	public Actor(int kind, int x, int y, int stage, int mapRows) {
		this.kind = kind;
		this.stage = stage;
		setCell(mapRows / 2 - x + y, x + y + 1);
	}

	/** An enemy on tile x,y, patrolling the waypoints of grid. */
	public Actor(int kind, int x, int y, int stage, int mapRows, int[][] grid) {
		this(kind, x, y, stage, mapRows);
		this.grid = grid;
		// kind 11 strikes from a distance
		if (kind == 11)
			attackRange = 3;
	}

	private void setCell(int rows, int cols) {
		this.rows = rows;
		this.cols = cols;
		pixelWidth = cols * 15;
		pixelHeight = rows * 8;
	}
}
