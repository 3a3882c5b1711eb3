/**
 * One figure on the diamond grid: the hero, an enemy of the level or an actor of a scene. The cell
 * is (rows, cols); the pixel position of a cell is (cols*15, rows*8).
 */
public class Actor {

	public int kind;
	public int rows;
	public int cols;
	public int pixelX;
	public int pixelY;
	// facing: 1 up, 2 down, 3 left, 4 right
	public int facing = 2;
	// animation row (0 idle, 1 walk, 2 hit or attack) and frame within it
	public int anim;
	public int tick;
	// target cell: column, row
	public int targetCol = -1;
	public int targetRow = -1;
	public int heading;
	// hit points and magic
	public int health;
	public int magic;
	// waypoints (column, row), the current one, and the patrol direction
	public int[][] waypoints;
	public int waypoint;
	public boolean forward = true;
	public boolean chasing;
	public boolean staggered;
	public boolean killed;
	public int staggerTick;
	public int attackTick;
	public int talkTicks;
	public int damage;
	public int repeats;
	public int walkSpeed;
	public int steps;
	public int chaseRange = 3;
	public int attackRange = 2;
	public int stepDelay = 8;
	public int[] frames = {1, 0, 0, 0, 0, 0};
	public int frameIndex;

	/** The hero, with its cell given directly. */
	public Actor(int kind, int rows, int cols, int mapRows) {
		this.kind = kind;
		setCell(rows, cols);
		health = 30;
		magic = 30;
	}

	/** A scene actor on tile x,y. */
	public Actor(int kind, int x, int y, int facing, int mapRows) {
		this.kind = kind;
		this.facing = facing;
		setCell(mapRows / 2 - x + y, x + y + 1);
	}

	/** An enemy on tile x,y, patrolling the waypoints. */
	public Actor(int kind, int x, int y, int facing, int mapRows, int[][] waypoints) {
		this(kind, x, y, facing, mapRows);
		this.waypoints = waypoints;
		// kind 11 strikes from a distance
		if (kind == 11)
			attackRange = 3;
	}

	private void setCell(int rows, int cols) {
		this.rows = rows;
		this.cols = cols;
		pixelX = cols * 15;
		pixelY = rows * 8;
	}
}
