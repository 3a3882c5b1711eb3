/*
 * A full-screen game canvas that keeps all game state in public fields and draws into a fixed
 * 176x204 offscreen image. loadMap reads a level resource into a rectangular tile grid
 * (tileMap) and a rotated diamond grid (map). The diamond grid has two layers: layer 0
 * holds tile and actor ids, and layer 1 holds occupancy codes. resetLevel clears that grid and the
 * actors, so it must run before loadMap rebuilds them. Image sets load lazily and only once, and
 * changeState moves between menu, dialog and play through stateCode, gameState, menuSlide and
 * menuIndex.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * All game state lives in public fields so that the rendering, input and update code can share it;
 * the methods below only read and change these fields.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

	/**
	 * How many milliseconds the last loop pass took, which run uses to size its sleep.
	 */
	public long passTime;
	public WuKong game;
	/**
	 * The scene is painted into backBuffer through bufferGraphics by paintMap, then copied to the
	 * real Graphics in one drawImage call.
	 */
	public Image backBuffer;
	public Graphics bufferGraphics;
	public Image[] loadingImages;
	/**
	 * Four unit slots; a map occupant code c from 41 up selects units[c - 41].
	 * Four actor slots; playerIndex picks the hero, and handlers read its anim, facing, health
	 * and magic.
	 * units[0] is the actor drawn on the cell coded 41; units[playerIndex].magic places the HUD bar
	 * drawn while talking is set.
	 * updatePlayer moves units[0], but uses units[playerIndex] for the cell, door and camera work,
	 * so the two must refer to the same unit in modes 5 and 6.
	 */
	public Actor[] units = new Actor[4];//主角
	/**
	 * Enemy j appears in the map as occupant code 45 + j, and killEnemy is passed that same code.
	 */
	public Actor enemies[];//小怪
	/**
	 * The screen size and the camera position bound the area in which an enemy may notice the
	 * player: it must be inside the view plus a 30-pixel margin on each side.
	 * Screen size in pixels, used to centre and clamp the camera in moveHero.
	 * Fixed screen size used for all layout; the title backdrop copies are also spaced by it.
	 * The default 176 by 204 screen size feeds the camera centering: half of each, 88 and 102, is
	 * subtracted so the target cell lands mid-screen.
	 * The defaults 176x204 bound the visibility tests and are the rectangle every clip is reset to
	 * after a clipped draw.
	 * Default logical screen size; every full-screen clip reset and every centred position derives
	 * from these two values.
	 */
	public int screenWidth = 176;
	public int screenHeight = 204;
	public int playerIndex = 0;
	/**
	 * Used by paintIntro as a frame counter that runs from 0 to 119.
	 */
	public int introTick = 0;
	public int cursorY;
	/**
	 * Set to 1 when a menu choice or resume is confirmed; paint reads it and resets it to 0 before
	 * it acts, so each confirm is handled once.
	 */
	public int actionFlag = 0;
	/**
	 * Frame counter of the loading screen, running from 0 to 79.
	 */
	public int loadStep = 0;
	public int offsetX;
	public int offsetY;
	private Font font;
	/**
	 * Scratch counter whose meaning depends on the state: in the scrolling list of scene state 7
	 * it is the index of the first visible line.
	 */
	public int firstLine;
	/**
	 * Also the y position of the first line in the scrolling list of scene state 7, and set to 100
	 * whenever the info screen opens.
	 */
	public int scrollY;
	/**
	 * Selects what the info screen (gameState 6) shows and where it returns: 0 when opened from
	 * title item 2, 1 from title item 4 or a cancelled number entry, 2 returns to play.
	 */
	public int infoPage;
	public boolean running;
	public int mode;
	public int cameraX;
	public int cameraY;
	public Image numberImage;
	public Image smallNumberImage;
	public String message;
	/**
	 * When positive, soft keys are handled even while stateCode is 99 or 2; both soft-key handlers
	 * reset it to 0 when they dismiss a message.
	 * Frame counter for the menu slide: -8..0 slides the selected bar out, 1..8 slides it in, and
	 * 9 or more shows the finished menu.
	 */
	public int menuSlide;
	public int score;
	public int killCount;
	public int animTick;
	/**
	 * Frame counter for the result screen, advanced once per drawResult call.
	 */
	public int resultTick;
	/**
	 * 0 while playing; 1 shows the win text and 2 the game-over text, and any non-zero value stops
	 * the normal logic in run.
	 */
	public int outcome;
	public boolean showHint;
	public Random random;
	public int savedScene;
	/**
	 * Low five bits of each map value, indexed [row][column] in map-file order, so every entry is
	 * 0 to 31.
	 * Ground codes, indexed [row][col], starting at 1; code t selects groundIndex[t - 1].
	 */
	public byte[][] tileMap;
	/**
	 * Indexed map[layer][row][col] with 15-pixel-wide, 8-pixel-tall cells: layer 0 holds occupant
	 * codes (37 to 39 pickups, 45 and up enemies), and layer 1 holds passability values that the
	 * hero raises by 4 and enemies by 3.
	 * Two layers over the isometric grid, each sized mapRows+1 by mapCols+1: layer 0 marks cells
	 * inside the diamond with -1 and cells outside with -2, and layer 1 holds markers such as 6
	 * for trap tiles.
	 * Only layer 0 is read here: -1 is an empty cell, -2 is filler ground, 41 is the player, 37–39
	 * are pickups and 45 or more is enemies[code - 45].
	 * Tile layers; drawHud reads layer 0, where a value of 45 or more means the enemy at index
	 * value minus 45.
	 * Two layers indexed [layer][row][column]; cells are 15 pixels wide and 8 high.
	 */
	// [layer][row][col]: layer 0 holds occupants, layer 1 holds cell weights
	public byte[][][] map;
	/**
	 * Derived in loadMap2 from the map size in 8-pixel isometric rows; mapCols uses 15-pixel
	 * columns.
	 */
	public int mapRows;
	public int mapCols;
	public Sprite[] mapSprites;
	public Sprite[] thingSprites;
	/**
	 * tileWidth and tileHeight must be set before loadMap2, which divides their products with the
	 * map size by 15 and 8.
	 */
	public int tileWidth;
	public int tileHeight;
	public int mapWidth;
	public int mapHeight;
	/**
	 * Sprite index into thingSprites per object code minus one; a negative entry means the sprite
	 * at its absolute value, drawn with TRANS_MIRROR.
	 */
	public byte[] itemIndex;
	/**
	 * Sprite entry per ground code minus one, sign-encoded: a value v >= 0 is mapSprites[v]
	 * untransformed; for v < 0 the hundreds of -v choose the transform (0 = mirror, 1 =
	 * mirror+rot180, 2 = rot180) and the rest is the sprite index.
	 */
	public int[] groundIndex;
	public int tutorialStep;
	public boolean tutorialOn;
	/**
	 * Only index 11 is read here, as part of the condition that ends step 15 of the message
	 * sequence.
	 */
	public int[] actionCounts;
	public Image[] menuImages;
	public Image[] logoImages;
	public int menuIndex;
	public int menuSize;
	/**
	 * Title animation counter; it counts down from 0 and wraps back to 0 at -59.
	 */
	public int animTimer;
	public String prompt;
	public String[] choices;
	public boolean paused;
	/**
	 * -1 means no song; while sound is off, the song that was stopped waits in queuedSong until
	 * sound is turned on again or the pause ends.
	 * -1 means no song is playing.
	 */
	public int currentSong;
	public int queuedSong;
	/**
	 * Indexed by song number 0..4, so it needs at least five slots.
	 */
	public Player[] songs;
	public boolean soundOn;
	/**
	 * Three intro images, dropped to null once the intro ends.
	 */
	public Image[] introImages;
	public Image[] hudImages;
	public Image menuBar;
	public Image[] headImages;
	public Image[] skillBallImages;
	/**
	 * 0 intro, 1 title menu, 2 and 10 loading screens, 3 play, 6 info screen, 7 number entry, 8
	 * save menu, 9 scripted scenes.
	 */
	public int gameState;
	public int stateCode;
	/**
	 * Last key as an action code: 0 to 3 are directions, 4 fire, 7 and 8 the two soft keys, 9
	 * none; keyReleased sets it back to 9.
	 */
	public int action;
	public int heldKey;
	/**
	 * Sprite arrays indexed [kind][frame]; the frame tables below map an animation row and tick to
	 * the frame index.
	 */
	public Sprite[][] actorSprites;
	public Sprite[] castSprites;
	public int[] playerOnMap;
	/**
	 * Frame tables indexed [row][tick]: heroFrames serves kind 0, kingFrames kind 2, monsterFrames
	 * kinds 3, 6, 7, 8 and 11, and beautyFrames kinds 1 and 5.
	 * Player frame rows, indexed (facing - 1) * 3 + anim; each row lists actorSprites[0] frame
	 * numbers, and its length is the animation's cycle.
	 */
	public byte[][] heroFrames;
	public byte[][] kingFrames;
	public byte[][] monsterFrames;
	public byte[][] beautyFrames;
	public int attackStep;
	public int attackMode;
	/**
	 * Cast animation rows, one per facing, holding castSprites indices; facing 4 reuses row 2
	 * mirrored.
	 */
	public byte[][] castFrames;
	public byte[][] enemyFrames;
	/**
	 * Script lines of the current scene; cartonIndex is the next line to run, and cartonState -1
	 * means the next paint runs it, while other values keep a scene step running.
	 */
	private String[] cartonLines;
	private int cartonIndex;
	/**
	 * Script phase set by commands (0, 4, 5, 6, 7, 8) and reset to -1 by paintCartons when a
	 * counted animation finishes.
	 */
	private int cartonState;
	private int cartonNumber;
	/**
	 * Fixed table of 15 actor slots addressed by two-digit slot numbers in script commands; every
	 * loop over it assumes exactly 15 entries.
	 */
	private Actor[] cartonActors;
	private int headIndex;
	private String dialogText;
	private int stepCounter;
	private int walkingSlot;
	private String[] resourcePaths;
	/**
	 * Character offset of the dialog page being shown; each page shows 14 characters.
	 */
	private int pageStart;
	/**
	 * Used both as the lines of the message box and as the lines of the scrolling list in scene
	 * state 7.
	 * Nine-character chunks split from a /B command.
	 */
	private String[] textLines;
	private Image pickupImage;
	/**
	 * comboWindow is the frame count inside the current combo window (0 when idle); comboCount
	 * counts presses made inside that window.
	 */
	private int comboWindow;
	private int comboCount;
	/**
	 * While true, talkTimer counts frames and clears this flag after 100 of them; updateMonsters
	 * damages nearby enemies only while it is set.
	 */
	private boolean talking;
	private int talkTimer;
	/**
	 * The sign gives the phase of the player's magic cycle: positive drains it, zero is idle,
	 * negative refills it.
	 */
	private int staffPhase;
	/**
	 * Drawn through a 40-pixel clip that shows one of two 40-pixel halves, alternating each frame.
	 */
	private Image talkImage;
	private Sprite[] swatterSprites;
	private Image hornImage;
	private Sprite dialogSprite;
	/**
	 * updatePeople resets this when the talking window ends; updateMonsters strikes enemies only
	 * on a frame when it is exactly 33.
	 * Tens digit selects the combo badge position and image (1 to 3), units digit is the animation
	 * frame, reset to 0 once it reaches 6.
	 */
	private int skillTimer;
	private Image noImage;
	private Image loveImage;
	private Image[] activateImages;
	private Image[] knockImages;
	private int listScroll;
	private Image notifyImage;
	private Image markerImage;
	public boolean hintReady;
	/**
	 * Only element 0 of each array is read, as the centre of a 3x3 trigger area.
	 * bossX/bossY hold up to five marker cells in tile units; an x of 0 marks an unused slot.
	 * Cell coordinates of the door areas checked by updatePlayer: entries 0..1 in mode 5 and 0..4
	 * in mode 6.
	 */
	private int[] bossX;
	private int[] bossY;
	public Image[] strikeImages;
	public boolean noticeShown;
	public Image gameOverImage;
	public boolean invincible;
	public int difficulty;
	/**
	 * Eleven digits of the number being entered; the first two are preset and -1 marks an empty
	 * slot.
	 * One entry per entry slot (11 are drawn); -1 marks an empty slot.
	 */
	public int[] phoneDigits;
	/**
	 * Count of digits entered so far; the next digit goes to phoneDigits[digitCount + 2].
	 */
	public int digitCount;
	/**
	 * Set while a submission is in progress or has succeeded, so further confirms and deletions in
	 * number entry do nothing; a failed request clears it.
	 */
	public boolean numberSent;
	public boolean nextRound;


	public GameCanvas(WuKong game) {
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		firstLine = 0;
		scrollY = 0;
		infoPage = 0;
		running = true;
		mode = 1;
		cameraX = 0;
		cameraY = 0;
		message = null;
		menuSlide = 0;
		score = 0;
		killCount = 0;
		animTick = 2;
		resultTick = 0;
		outcome = 0;
		showHint = true;
		random = new Random();
		savedScene = 1;
		mapRows = 0;
		mapCols = 0;
		tileWidth = 30;
		tileHeight = 16;
		mapWidth = 0;
		mapHeight = 0;
		itemIndex = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, -10, -11, -12};
		groundIndex = new int[]{0, 1, 2, 3, 4, 5, 6, -6, -106, -206, 7, -7, -107, -207, 8, -108, 9, -109, 10, -10, 11, -111,
				12, -12, 13, -13, -113, -213};
		tutorialStep = 0;
		tutorialOn = false;
		actionCounts = new int[15];
		menuIndex = 0;
		menuSize = 0;
		animTimer = 0;
		prompt = null;
		paused = false;
		currentSong = -1;
		queuedSong = -1;
		songs = new Player[5];
		soundOn = true;
		gameState = 0;
		stateCode = 0;
		action = 9;
		heldKey = 9;
		actorSprites = new Sprite[15][];
		playerOnMap = new int[]{0, 0, 0, 0};
		// Each inner array is a sequence of frame indices, and rows of length one hold a single
		// still frame.
		heroFrames = new byte[][]{{0}, {1, 0, 1, 0}, {2, 2, 2}, {3}, {4, 3, 4, 3}, {5, 5, 5}, {6}, {7, 6, 7, 6}, {8, 8, 8},
				{6}, {7, 6, 7, 6}, {8, 8, 8}};
		kingFrames = new byte[][]{{0}, {1, 0, 2, 0}, {3, 3, 4, 4}, {5}, {6, 5, 7, 5}, {6, 6, 8, 8}, {10}, {11, 10, 12, 10},
				{13, 13, 14, 14}, {15}, {16, 15, 17, 15}, {18, 18, 19, 19}};
		monsterFrames = new byte[][]{{0}, {1, 0, 1, 0}, {2}, {3}, {4, 3, 4, 3}, {5}, {6}, {7, 6, 7, 6}, {8}, {6}, {7, 6, 7, 6},
				{8}};
		beautyFrames = new byte[][]{{0}, {1, 0, 2, 0}, {3}, {4, 3, 5, 3}, {6}, {7, 6, 8, 6}, {6}, {7, 6, 8, 6}};
		attackStep = 0;
		attackMode = 0;
		castFrames = new byte[][]{{0, 1, 2, 3, 3}, {4, 5, 6, 7, 7}, {8, 9, 10, 11, 11}, {8, 9, 10, 11, 11}};
		enemyFrames = new byte[][]{{0}, {1, 1, 0, 0, 1, 1, 0, 0}, {1, 2, 2}, {3}, {4, 4, 3, 3, 4, 4, 3, 3}, {4, 5, 5}, {6},
				{7, 7, 6, 6, 7, 7, 6, 6}, {7, 8, 8}, {6}, {7, 7, 6, 6, 7, 7, 6, 6}, {7, 8, 8}};
		cartonIndex = 0;
		cartonState = -1;
		cartonNumber = 0;
		cartonActors = new Actor[15];
		stepCounter = 0;
		walkingSlot = 0;
		resourcePaths = new String[]{"/tang.bin", "/beauty.bin", "/king.bin", "/bugs.bin", "/egg.bin", "/beautyMum.bin",
				"/chongshou.bin", "/gui.bin", "/xia.bin", "/ting.bin", "/fei.bin", "/tian.bin", "/bingbing.bin",
				"/rulai.bin"};
		pageStart = 0;
		comboWindow = 0;
		comboCount = 0;
		talking = false;
		talkTimer = 0;
		staffPhase = 0;
		skillTimer = 0;
		listScroll = 0;
		hintReady = true;
		bossX = new int[5];
		bossY = new int[5];
		noticeShown = false;
		invincible = false;
		difficulty = 1;
		phoneDigits = new int[]{1, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1};
		digitCount = 0;
		numberSent = false;
		nextRound = false;
		setFullScreenMode(true);
		this.game=game;
		// The back buffer takes its size from the preset screenWidth and screenHeight fields, not
		// from the real canvas size.
		backBuffer = Image.createImage(screenWidth, screenHeight);
		bufferGraphics = backBuffer.getGraphics();
	}

	public void showNotify() {
	}
	public void hideNotify() {
	}


	private void loadActorSprites(int kind) {
 
			try {
				// 角色加载
				if (actorSprites[kind] == null) {
					// A slot is loaded only while it is null, so a failed load is retried on the
					// next call. An index past the 14 resource paths also throws inside the try
					// and is swallowed.
					actorSprites[kind] = loadSprites(resourcePaths[kind], -1);
				}
			} catch (Exception e) {
			}
	}

	private void loadLogo() {
		if (introImages == null)// 加载logo信息
			introImages = loadImages("logo.bin", -1);

	}

	private void loadTitle() {
		if (menuImages == null)// 加载菜单
			menuImages = loadImages("/titleword.bin", -1);
		if (logoImages == null)// 加载logo
			logoImages = loadImages("/title.bin", -1);
	}

	private void initCarton(int level) {
		// The state is switched and the record saved before the images load, so a failure loading
		// the images does not undo either of them.
		gameState = 10;
		cartonNumber = level;
		loadStep = 0;
		saveRecord(level);
		try {
			// 加载过度动画图片
			if (loadingImages == null)
				loadingImages = loadImages("/load.bin", -1);
		} catch (Exception e) {
			System.out.println("init_carton " + e);
		}

	}

	private String[] loadCartonStrings(int level) {

		try {
			DataInputStream dis=new DataInputStream(this.getClass().getResourceAsStream("/carton"+level+".dat"));
			// The first byte gives the line count (0 to 255). At end of stream read returns -1,
			// the array constructor throws, and the method returns null, as it does on any other
			// failure.
			String s[]=new String[dis.read()];
			for(int i=0;i<s.length;i++){
				s[i]=dis.readUTF();
			}
			dis.close();
			return s;
		} catch (Exception e) {
		}

		return null;
	}
 
	private void loadMap(int level) {
		try {

			DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/map"+level+".dat"));
			// The resource holds two ints, then that many ints of packed tiles, then the player,
			// then the NPCs, then the boss points, all read in this order.
			int col=in.readInt();
			int row=in.readInt();
			int[][] tmap=new int[row][col];
			for(int y=0;y<row;y++){
				for(int x=0;x<col;x++){
					tmap[y][x]=in.readInt();
				}
			}		 
				this.mapWidth=col;
				this.mapHeight=row;
				// Each tile covers two diamond cells per axis, because 30/15 and 16/8 are both 2.
				// A 10x10 map gives mapCols = mapRows = 20 and a 2x21x21 map, one row and
				// column larger than the loops fill.
				this.mapCols=mapWidth*tileWidth/15;
				this.mapRows=mapHeight*tileHeight/8;
				tileMap = new byte[mapHeight][mapWidth];
				map = new byte[2][mapRows+1][mapCols+1];
				//地图背用透明块填充，如果角色的宽度和高度大幅的偏差，无法角色无法正确的移动碰撞检测
				for(int y=0;y<mapRows;y++)
				{
					for(int x=0;x<mapCols;x++)
					{
						map[0][y][x]=-1;
						map[1][y][x]=0;
					}
					//地图背斜角的处理，利于角度平移的处理
					if(y<mapRows/2)
					{
						for(int x2=0;x2<=mapCols/2-(y+1);x2++)
						{
							map[0][y][x2]=-2;
							map[0][y][mapCols-x2]=-2;
						}
					}
					else if(y>mapRows/2)
					{
						for(int x2=0;x2<=y-mapCols/2-1;x2++)
						{
							map[0][y][x2]=-2;
							map[0][y][mapCols-x2]=-2;
						}
					}
				}
			
				for(int y=0;y<this.mapHeight;y++)
				{
					for(int x=0;x<this.mapWidth;x++)
					{
						// The low 5 bits give the background tile id (0-31), and bits 5-9 below
						// give the foreground id.
						tileMap[y][x]=(byte)((tmap[y][x])&0x001f);
						if(isTrapTile(tileMap[y][x]))
						{
							// A tile at (x,y) maps to diamond row mapRows/2-x+y and column y+x+1.
							// With mapRows 20, x=3 and y=5 map to row 12, column 9. A trap marks
							// that cell and its four neighbours with 6 in layer 1.
							map[1][mapRows/2-x+y][y+x+1]=6;
							map[1][mapRows/2-x+y+1][y+x+1]=6;
							map[1][mapRows/2-x+y-1][y+x+1]=6;
							map[1][mapRows/2-x+y][y+x+1+1]=6;
							map[1][mapRows/2-x+y][y+x+1-1]=6;
						}
						byte foreid=(byte)(((tmap[y][x])>>5)&0x001f);
						if(foreid!=0)
						{
							// setTile runs after the trap marking and overwrites layer 1 at the
							// tile's own cell.
							this.setTile(x, y, foreid);//设置角色，障碍，陷阱
						}
				 
					}
				}
			 
				// The player's position is read directly in diamond coordinates. The player is
				// marked 41 in layer 0, which falls in the isUnitTile range, and 4 is added to
				// layer 1.
				int kind=in.readInt();
			
				int rows=in.readInt();
				int cols=in.readInt();	
				System.out.println("----------------------------palyer "+rows+" "+cols);
				units[0]=new Actor(kind,rows,cols,mapRows);
			 
				this.map[0][units[0].rows][units[0].cols]=41;
				map[1][units[0].rows][units[0].cols]+=4;
				playerOnMap[0]=1;
				if(mode==5||mode==6)
				{
					units[0].facing=4;
				}
				loadActorSprites(kind);//加载角色
			 
				int enemyCount=in.readInt();				
				 
				// Each NPC record gives an actor kind, a value passed to the constructor, a point
				// count and then that many x,y pairs. The first pair is the start position.
				this.enemies=new Actor[enemyCount];
				for(int i=0;i<enemyCount;i++)
				{
					 kind=in.readInt();
					 int facing=in.readInt();
					 int pointCount=in.readInt();
					int[][] t=new int[pointCount][2];
					 for(int i2=0;i2<pointCount;i2++)
					 {
						 t[i2][0]=in.readInt();
						 t[i2][1]=in.readInt();
					 }
					 
					 enemies[i]=new Actor(kind,t[0][0],t[0][1],facing,mapRows,buildWaypoints(t));
					 // Each NPC is marked 45+i, which isBlocked reports as blocked.
					 map[0][enemies[i].rows][enemies[i].cols]=(byte)(45+i);			
					 map[1][enemies[i].rows][enemies[i].cols]+=3;
					 enemies[i].health=getFullHealth(kind);
					 if(enemies[i].kind==6)
					 {
						 // NPCs whose kind is 6 get 300 here in place of the value from
						 // getFullHealth.
						 enemies[i].health=300;
					 }
					loadActorSprites(kind);

				}
		
				 int bossNums=in.readInt();				 
				// bossX and bossY hold five entries, so a larger count throws into the outer catch
				// and the stream is left unclosed.
				for(int i=0;i<bossNums;i++)
				{
					 bossX[i]=in.readInt();
					 bossY[i]=in.readInt();
				 
				}
				in.close();				 
				return;
		
		} catch (Exception e) {
			// A failure here leaves whatever was already built, such as a partly filled map or
			// enemies array.
			System.out.println(e);
		}
	}
 
 
	/**
	 * After this, map, units[0] and enemies are null until loadMap runs again, and every boss
	 * slot holds -1.
	 */
	private void resetLevel() {
		for(int i=0;i<5;i++)
		{
			bossX[i]=-1;
			bossY[i]=-1;
		}
		tutorialOn=false;
		tutorialStep=0;
		message=null;
		// 重置关卡数据
		prompt = null;
		menuSlide = 0;
		killCount = 0;
		cameraX = 0;
		cameraY = 0;
		playerIndex = 0;
		tileMap = null;
		map = null;
		hintReady = true;
		staffPhase = 0;
		talking = false;
		comboCount = 0;
		skillTimer = 0;

		for (int i = 0; i < 4; i++)
			playerOnMap[i] = 0;

		for (int i = 0; i < 4; i++)
			units[i] = null;
		enemies = null;

	}
	private void loadUiImages() {
		if (hudImages == null)
			hudImages = loadImages("/ui.bin", -1);// 字符图片
		if (headImages == null)
			headImages = loadImages("/head.bin", -1);// 头像

		if (skillBallImages == null)
			skillBallImages = loadImages("/skillball.bin", -1);// 技能球
		// An IOException on one PNG skips every later load in this block, including strikeImages, until
		// the next call.
		try {
			if (numberImage == null) {
				numberImage = Image.createImage("/num.png");
			}
			if (smallNumberImage == null) {
				smallNumberImage = Image.createImage("/num1.png");
			}
			if (noImage == null){
				noImage = Image.createImage("/no.png");
			}
			
			if (loveImage == null){				 
				loveImage = Image.createImage("/love.png");		 
			}
			if (notifyImage == null){				 
				notifyImage = Image.createImage("/notify.png");		 
			}
			if (markerImage == null){				 
				markerImage = Image.createImage("/target.png");		 
			}
			if (strikeImages == null)
				strikeImages = loadImages("/tianmo.bin", -1);// 技能动画
 
		} catch (IOException e) {
		}
	}

	private void loadLoadingImage() {
		if (loadingImages == null)
			loadingImages = loadImages("/load.bin", -1);// 过度动画
	}

	private void enterMenu() {
		if (menuBar==null)  {
			try {
				// The menu image is kept until enterPlay drops the reference. Both methods print
				// the used heap in kilobytes.
				menuBar=Image.createImage("/mainmenu.png");
			} catch (IOException e) {				 
			}	
	   	        
		}	
		System.out.println("change to menu "
				+ (Runtime.getRuntime().totalMemory() - Runtime.getRuntime()
						.freeMemory()) / 1024);
	}

	private void enterPlay() {
		menuBar=null;
		System.out.println("change to play "
				+ (Runtime.getRuntime().totalMemory() - Runtime.getRuntime()
						.freeMemory()) / 1024);
	}

	private void centerCamera() {
		// 176/30 is 5 and 204/16 is 12, so the camera is placed 5 columns left of and 12 rows
		// above the player. cameraX is not clamped.
		cameraX = (units[0].cols - screenWidth / 30) * 15;
		cameraY = (units[0].rows - screenHeight / 16) * 8;
		if (cameraY < 8)
			cameraY = 8;
		// The upper clamp runs last, so when mapRows*8 is under 220 it wins and cameraY falls
		// below 8. For rows 10, (10-12)*8 = -16 is first raised to 8.
		if (cameraY > mapRows * 8 - screenHeight - 8)
			cameraY = mapRows * 8 - screenHeight - 8;

	}
 


	private static boolean isTerrainTile(int id) {
		if (id >= 1 && id <= 19)
			return true;
		return false;
	}

	private static boolean isUnitTile(int id) {
		if (id >= 41 && id <= 44)
			return true;
		return false;
	}
	private static boolean isTrapTile(int id) {
		if (id == 4)
			return true;
		return false;
	}
	/**
	 * Path points go through the same tile-to-diamond mapping as setTile: [0] is the column x+y+1
	 * and [1] is the row mapRows/2-x+y.
	 */
	private int[][] buildWaypoints(int[][] t)
	{
		 int[][] waypoints=new int[t.length][2];
		 for(int i2=0;i2<t.length;i2++)
		 {			
			 waypoints[i2][0]=t[i2][0]+t[i2][1]+1;
			 waypoints[i2][1]=mapRows/2-t[i2][0]+t[i2][1];
		 }
		 return waypoints;
	}
	private void setTile(int x, int y, byte typeId) {

	 
		// The id goes into layer 0 unchanged.
		map[0][mapRows/2-x+y][y+x+1]=typeId;
		int templayerId=0;
		
		if(isTerrainTile(typeId))
		{	
			templayerId=2;
			map[1][mapRows/2-x+y][y+x+1]=2;
		}
		if(isUnitTile(typeId))
		{			
			templayerId=4;
		}
		if(typeId==0)
		{			
			templayerId=0;
		}
		
		// Layer 1 ends as 2 for ids 1-19, 4 for ids 41-44 and 0 for every other id, which clears
		// any trap marker on this cell.
		map[1][mapRows/2-x+y][y+x+1]=(byte)templayerId;
	
	}
	/**
	 * x is the diamond column and y the row. Only NPC markers (45 and up) count as blocked.
	 */
	private boolean isBlocked(int x,int y)
	{
		if(this.map[0][y][x]>=45)
			return true;
		return false;
	}

	private void changeState(int state,int num) {		
		
		// stateCode is set first. Cases 3 and 4 then reset it to 0.
		stateCode=state;
		switch (state) {
		case 2:
			menuSlide = -8;
			menuImages = null;
			break;
		case 3:// 游戏进度
			gameState = 8;
			loadProgress();
			menuIndex = 0;
			// The length of the progress list follows the saved level that loadProgress leaves in
			// savedScene.
			menuSize = savedScene;
			stateCode = 0;
			prompt = null;
			break;
		case 4:
			gameState = 6;		
			infoPage=2;		
			scrollY=100;
			stateCode = 0;			
			actionCounts[13]=0;
			actionCounts[12]=0;
			actionCounts[11]=0;
			prompt = null;
			break;
		case 5:
			soundOn=!soundOn;
			// The menu is reopened with the cursor kept on entry 3, the entry that maps back to
			// this state.
			changeState(99,0);
			menuIndex = 3;
			break;
		case 6:
			// For cases 6, 11 and 50, num 0 opens a question dialog (menuSlide 9 with choices),
			// num 1 confirms, and any other num cancels.
			if (num == 0) {			
				prompt = "询问";
				choices=new String[]{"是否返回首页？"};
				menuSlide = 9;
			} else if (num == 1) {
				gameState = 1;
				mode = 1;
				showHint=true;
				stateCode = 0;
				prompt = null;
				menuSlide = 0;
				animTimer = 0;// 动画计数
				menuIndex = 0;
				menuSize = 6;
				releaseImages();
				actionFlag = 0;
				action = 9;
				heldKey = 9;
			} else {
				changeState(99,0);
				// Cancelling returns to the menu with the cursor on entry 4, the entry that maps
				// to state 6.
				menuIndex = 4;
			}
			break;
		case 11:
			if (num == 0) {
				prompt = "询问";
				choices=new String[]{"是否重新开始本关"};
				menuSlide = 9;
			} else if (num == 1) {
				releaseImages();
				gameState = 2;
				resultTick = 0;
				outcome = 0;
				menuSlide = 0;
				prompt = null;
				stateCode = 0;
				actionFlag = 0;
				action = 9;
				heldKey = 9;
			} else {
				// A cancel acts only when outcome is 2: it then returns to the title and zeroes
				// the score. Otherwise nothing changes.
				if (outcome == 2) {
					gameState = 1;
					mode = 1;
					showHint=true;
					stateCode = 0;
					prompt = null;
					menuSlide = 0;
					animTimer = 0;// 动画计数
					menuIndex = 0;
					menuSize = 6;
					releaseImages();
					outcome = 0;
					actionFlag = 0;
					System.out.println("scoer1 "+score);
					score = 0;
					action = 9;
					heldKey = 9;
					resultTick = 0;
					outcome = 0;
				}
			}
			break;
		case 50:// 教学
			if(num == 0)
			{			
				prompt = "询问";
				choices=new String[]{"是否进入教学模式？"};
				menuSlide = 9;
			}
			else
			{
				// Any num other than 1, not just a refusal, clears tutorialOn.
				this.tutorialOn=num==1;
				stateCode = 0;
				prompt = null;
				menuSlide = 0;
			}
			break;
		case 99:// 快捷键呼叫菜单加载
			if (num == 0) {
				enterMenu();
				prompt = "菜单";
				menuSlide = 1;
				menuIndex = 0;
				menuSize=5;
				// units[playerIndex] must already be loaded, or this throws.
				units[playerIndex].anim=0;
				units[playerIndex].tick=0;
			} else if (num == 1) {
				// 执行所选菜单项
				stateCode=menuIndex+2;
				// Menu entries 0-4 map to states 2-6. For example, entry 3 reaches state 5, which
				// toggles the sound.
				changeState(menuIndex+2,0);
				
			} else {
				menuSlide=-8;
				menuImages=null;
				System.out.println("ask menu "+menuSlide);
			}
			break;
		default:
			break;
		}
	}

	/*
	 * Runs one frame's worth of game logic on a tile grid whose cells are 15 pixels wide and 8 pixels
	 * tall. updatePeople first advances the player's timers and then looks for a target ahead of the
	 * player. updateMonsters then moves, aims and resolves damage for every enemy, reading the
	 * player's position from units[playerIndex]. Layer 0 of map holds occupant codes: 41 plus a unit
	 * index for a unit, 45 plus an enemy index for an enemy, and -1 for an empty cell. Layer 1 holds a
	 * weight that changes by 3 as an enemy enters or leaves a cell. advanceTutorial steps a message
	 * sequence through setText, and saveRecord stores one value in a record store.
	 */

    
    /**
     * tutorialStep is the step number of the message sequence. Each even step shows its message once and
     * moves to the next odd number, and odd steps wait there. This method moves on from an odd
     * step only at 9; at 15 it shows the closing message when its condition holds. Steps 1, 3, 5,
     * 7, 11 and 13 must be advanced by whatever else writes tutorialStep, so calling this every frame is
     * harmless.
     */
    private void advanceTutorial() {
        switch (tutorialStep) {
            case 0:
            case 1: {
                if (tutorialStep == 0) {
                    setText("\u6b22\u8fce\u8fdb\u5165\u6e38\u620f\u6559\u7a0b\uff0c\u901a\u8fc7\u6b64\u6559\u7a0b\u80fd\u8ba9\u4f60\u8f7b\u677e\u4e0a\u624b\u3002\u4eba\u7269\u653b\u51fb\u5206\u4e3a\u666e\u901a\u8fde\u7eed\u6280\u653b\u51fb\u548c\u9b54\u6cd5\u6280\u80fd\u653b\u51fb\u3002\u63a7\u5236\u4e09\u85cf\u8d70\u5230\u5996\u602a\u65c1\u8fb9\uff0c\u5f53\u602a\u7269\u5934\u4e0a\u51fa\u73b0\u8840\u6761\u63d0\u793a\u65f6\uff0c\u5c31\u53ef\u4ee5\u4e0d\u65ad\u63095\u952e\u6216\u786e\u5b9a\u952e\u8fdb\u884c\u8fde\u7eed\u6280\u653b\u51fb\u3002\u5996\u602a\u6765\u8ffd\u4f60\u5566\uff0c\u5148\u8bd5\u8bd5\u5427\uff01");
                    tutorialStep = 1;
                    break;
                }
                break;
            }
            case 2:
            case 3: {
                if (tutorialStep == 2) {
                    setText("\u602a\u7269\u6b7b\u540e\u4f1a\u968f\u673a\u6389\u51fa\u9b42\u9b44\uff0c\u7ea2\u8272\u9b42\u9b44\u53ef\u8865\u7ed9\u4e09\u5206\u4e4b\u4e00\u7684\u751f\u547d\uff0c\u8e29\u5230\u9b42\u9b44\u4e0a\u4f1a\u81ea\u52a8\u5438\u53d6\u3002\u8fd8\u4e0d\u5feb\u53bb\u5438\u9b42\uff01");
                    tutorialStep = 3;
                    break;
                }
                break;
            }
            case 4:
            case 5: {
                if (tutorialStep == 4) {
                    setText("\u73b0\u5728\u8ba9\u6211\u4eec\u6765\u4ecb\u7ecd\u4e00\u4e0b\u4e09\u85cf\u66b4\u8d70\u6a21\u5f0f\uff0c\u63093\u952e\uff0c\u4e09\u85cf\u4f1a\u5927\u558a\u7231\u4f60\u4e00\u4e07\u5e74\uff0c\u91d1\u7b8d\u68d2\u88ab\u6fc0\u6d3b\uff0c\u6b64\u65f6\u4e09\u85cf\u7684\u666e\u901a\u653b\u51fb\u4f24\u5bb3\u503c\u7ffb\u500d\uff0c\u4e0d\u8fc7\u9b54\u6cd5\u4f1a\u4e0d\u65ad\u51cf\u5c11\uff0c\u5f53\u9b54\u6cd5\u8017\u5c3d\u7684\u65f6\u5019\u91d1\u7b8d\u68d2\u7761\u7720\uff0c\u5feb\u6fc0\u6d3b\u91d1\u7b8d\u68d2\u53bb\u6740\u4e2a\u5996\u602a\u8bd5\u8bd5\u770b\uff01");
                    tutorialStep = 5;
                    break;
                }
                break;
            }
            case 6:
            case 7: {
                if (tutorialStep == 6) {
                    setText("\u84dd\u8272\u9b42\u9b44\u53ef\u4ee5\u8865\u7ed9\u4e09\u5206\u4e4b\u4e00\u9b54\u6cd5\uff0c\u5403\u4e86\u5b83\u5427\uff01");
                    tutorialStep = 7;
                    break;
                }
                break;
            }
            case 8:
            case 9: {
                if (tutorialStep == 8) {
                    setText("\u518d\u6b21\u63093\u952e\u80fd\u624b\u52a8\u5c06\u91d1\u7b8d\u68d2\u5207\u6362\u56de\u7761\u7720\u72b6\u6001\uff0c\u8fd8\u6709\u4e2a\u5c0f\u79d8\u5bc6\u8981\u544a\u8bc9\u4f60\uff0c\u5f53\u91d1\u7b8d\u68d2\u7761\u7720\u4e4b\u540e\uff0c\u4f60\u7684\u9b54\u6cd5\u503c\u4f1a\u6162\u6162\u589e\u52a0\u54e6\uff0c\u597d\u5566\uff0c\u5feb\u7167\u505a\uff01");
                    tutorialStep = 9;
                    break;
                }
                // Step 9 ends once the drain phase is over, that is when staffPhase has fallen back
                // to zero or below, and step 10 then shows its message on the next call.
                if (staffPhase <= 0) {
                    tutorialStep = 10;
                    break;
                }
                break;
            }
            case 10:
            case 11: {
                if (tutorialStep == 10) {
                    setText("\u4e00\u5171\u6709\u4e24\u4e2a\u9b54\u6cd5\u6280\u80fd\u4f9b\u4f60\u4f7f\u7528\uff0c\u4e00\u4e2a\u662f\u82cd\u8747\u62cd\uff0c\u6309\u6570\u5b570\u952e\u4f7f\u7528\uff0c\u6b64\u4e3a\u5355\u4f53\u653b\u51fb\u6280\u80fd\uff0c\u53ef\u4ee5\u5728\u77ed\u65f6\u95f4\u5185\u8fdb\u884c\u8fde\u7eed\u4e09\u6b2115\u70b9\u4f24\u5bb3\u7684\u62cd\u6253\uff0c\u5e76\u4e14\u6d88\u801712\u9b54\u6cd5\u503c\uff0c\u5feb\u8d81\u73b0\u5728\u6709\u9b54\u6cd5\uff0c\u627e\u4e2a\u5996\u602a\u8bd5\u8bd5\u5427\uff01");
                    tutorialStep = 11;
                    break;
                }
                break;
            }
            case 12:
            case 13: {
                if (tutorialStep == 12) {
                    setText("\u7d2b\u8272\u9b42\u9b44\u53ef\u5c06\u6240\u6709\u5c5e\u6027\u8865\u6ee1\uff0c\u597d\u4e1c\u897f\u54e6\uff01");
                    tutorialStep = 13;
                    break;
                }
                break;
            }
            case 14:
            case 15: {
                if (tutorialStep == 14) {
                    setText("\u53e6\u5916\u4e00\u4e2a\u6280\u80fd\u662f\u5927\u5587\u53ed\u6280\u80fd\uff0c\u5c5e\u4e8e\u58f0\u6ce2\u653b\u51fb\uff0c\u6309*\u952e\u4f7f\u7528\uff0c\u5b83\u53ef\u4ee5\u7ed9\u4e00\u5b9a\u8303\u56f4\u5185\u7684\u6240\u6709\u5996\u602a\u9020\u621020\u70b9\u4f24\u5bb3\uff0c\u5e76\u4e14\u6d88\u801712\u9b54\u6cd5\u503c\uff0c\u8bd5\u8bd5\u7528\u5b83\u6740\u4e00\u4e2a\u867e\u5175\u5427\uff01");
                    tutorialStep = 15;
                    break;
                }
                // The sequence finishes when actionCounts[11] is at least 1 and killCount is at least
                // 4. tutorialStep stays 15, and clearing tutorialOn is the only change made besides the
                // message.
                if (actionCounts[11] >= 1 && killCount >= 4) {
                    setText("\u606d\u559c\u4f60\u987a\u5229\u5b8c\u6210\u4e86\u6e38\u620f\u6559\u7a0b\uff0c\u518d\u89c1\uff01");
                    tutorialOn = false;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Updates the player's timed states and then searches the cells in front of the player for the
     * first one isBlocked reports. It leaves that cell in targetCol (column) and targetRow
     * (row), or -1 in both if none is found. Any exception is caught and printed so the frame can
     * continue.
     */
    private void updatePeople() {
        try {
            // The target is cleared each frame, so a stale target never survives once nothing is
            // in front of the player.
            this.units[this.playerIndex].targetCol = -1;
            this.units[this.playerIndex].targetRow = -1;
            int mapCol = 0;
            int mapRow = 0;
            // The talking window lasts 100 calls. Ending it also zeroes skillTimer, so a strike
            // timed by skillTimer starts over.
            if (this.talking) {
                ++this.talkTimer;
                if (this.talkTimer >= 100) {
                    this.talking = false;
                    this.talkTimer = 0;
                    this.skillTimer = 0;
                }
            }
            // Drain phase: magic drops by 1 whenever the counter is a multiple of 14. For example,
            // counter 14 costs one point and 15 through 27 cost none. When magic reaches 0 the
            // refill phase starts at -1.
            if (this.staffPhase > 0) {
                if (this.staffPhase % 14 == 0) {
                    --this.units[this.playerIndex].magic;
                }
                ++this.staffPhase;
                if (this.units[this.playerIndex].magic <= 0) {
                    this.staffPhase = -1;
                }
            }
            else if (this.staffPhase == 0) {
                // Idle phase: any shortfall below the cap of 30 starts a refill at -5.
                if (this.units[this.playerIndex].magic < 30) {
                    this.staffPhase = -5;
                }
            }
            else if (this.staffPhase < 0) {
                // Refill phase: the counter moves away from zero and magic gains 1 at each multiple
                // of 16. Starting at -5, the first gain comes at -16, eleven calls later. Once
                // magic reaches 30 it is capped there and the phase returns to idle.
                --this.staffPhase;
                if (this.staffPhase % 16 == 0) {
                    ++this.units[this.playerIndex].magic;
                }
                if (this.units[this.playerIndex].magic >= 30) {
                    this.units[this.playerIndex].magic = 30;
                    this.staffPhase = 0;
                }
            }
            // search up to two cells ahead in the facing direction for a target
            // Ring j is the row (or column) j cells ahead, with a sideways offset k from -j to j.
            // That gives 3 cells at distance 1 and then 5 at distance 2. facing selects the direction:
            // 1 is up (negative rows), 2 is down, 3 is left (negative columns) and 4 is right.
            for (int j = 1; j <= 2; ++j) {
                for (int k = -j; k <= j; ++k) {
                    if (this.units[this.playerIndex].facing == 1) {
                        mapCol = k;
                        mapRow = -1 * j;
                    }
                    else if (this.units[this.playerIndex].facing == 2) {
                        mapCol = k;
                        mapRow = j;
                    }
                    else if (this.units[this.playerIndex].facing == 3) {
                        mapCol = -1 * j;
                        mapRow = k;
                    }
                    else if (this.units[this.playerIndex].facing == 4) {
                        mapCol = j;
                        mapRow = k;
                    }
                    // The first blocked cell wins. The break leaves only the sideways loop, so the
                    // check below stops the distance-2 ring from overwriting a nearer hit.
                    if (this.isBlocked(this.units[this.playerIndex].cols + mapCol, this.units[this.playerIndex].rows + mapRow)) {
                        this.units[this.playerIndex].targetCol = this.units[this.playerIndex].cols + mapCol;
                        this.units[this.playerIndex].targetRow = this.units[this.playerIndex].rows + mapRow;
                        break;
                    }
                }
                if (this.units[this.playerIndex].targetCol != -1) {
                    return;
                }
            }
        }
        catch (Exception e) {
            // Catching here means an error in one frame, such as an out-of-range cell index, is
            // printed instead of stopping the game loop.
            System.out.println("exception in do_people(): " + e);
        }
    }
    
    /**
     * Returns the squared Euclidean distance, which is compared directly against squared radii to
     * avoid a square root. For example, points 30 and 40 pixels apart on the two axes give 900 +
     * 1600 = 2500, which is within 2025? No, it exceeds 2025 (45 pixels) but is within 3600 (60
     * pixels).
     */
    private static int distanceSquared(final int x1, final int y1, final int x2, final int y2) {
        return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
    }
    
    /**
     * Runs every enemy for one frame. In modes 5 and 6, enemies near the player are launched away.
     * Otherwise each enemy resolves the player's area damage, then either continues an attack,
     * attacks, chases or patrols, and finally moves 4 pixels and updates its map cell. The loop
     * sits inside one try, so an exception in one enemy skips the remaining enemies for this
     * frame.
     */
    private void updateMonsters() {
        try {
            for (int j = 0; j < this.enemies.length; ++j) {
                // In modes 5 and 6 a launched enemy rises 15 pixels per frame while facing cycles 1
                // to 4, which turns its facing through all four directions.
                if ((this.mode == 5 || this.mode == 6) && this.enemies[j] != null && this.enemies[j].killed) {
                    this.enemies[j].pixelY -= 15;
                    ++this.enemies[j].facing;
                    if (this.enemies[j].facing > 4) {
                        this.enemies[j].facing = 1;
                    }
                }
                // Distances are measured between pixel positions, where pixelX and pixelY
                // act as the x and y coordinates.
                if (this.enemies[j] != null && !this.enemies[j].killed) {
                    final int distanceSquared = distanceSquared(this.units[this.playerIndex].pixelX, this.units[this.playerIndex].pixelY, this.enemies[j].pixelX, this.enemies[j].pixelY);
                    if (this.mode != 5 && this.mode != 6) {
                        this.enemies[j].chasing = false;
                        // Damage from talking needs 85 consecutive frames within 45 pixels,
                        // because leaving the range or the window resets talkTicks to 0. When it lands
                        // it removes 200 of health. The enemy then staggers and skips the rest of
                        // this frame.
                        if (this.talking && distanceSquared <= 2025) {
                            ++this.enemies[j].talkTicks;
                            if (this.enemies[j].talkTicks >= 85) {
                                this.enemies[j].health -= 200;
                                this.enemies[j].damage = 99;
                                this.enemies[j].talkTicks = 0;
                                this.enemies[j].staggered = true;
                                this.enemies[j].staggerTick = 0;
                                if (this.enemies[j].health <= 0) {
                                    this.killEnemy(j + 45);
                                }
                                continue;
                            }
                        }
                        else {
                            this.enemies[j].talkTicks = 0;
                        }
                        // This strike lands only on a frame where skillTimer is exactly 33 and the
                        // enemy is within 60 pixels. It removes 20 of health, reports through
                        // countSkill and staggers the enemy.
                        if (this.skillTimer == 33 && distanceSquared <= 3600) {
                            this.enemies[j].health -= 20;
                            this.enemies[j].damage = 30;
                            this.countSkill();
                            if (this.enemies[j].health <= 0) {
                                this.killEnemy(j + 45);
                            }
                            this.enemies[j].staggered = true;
                            this.enemies[j].staggerTick = 0;
                        }
                        // A kind-11 enemy with attackTick of at least 1 is partway through an attack.
                        // It keeps counting even when out of range, and it hits the occupant of
                        // its target cell (row targetRow, column targetCol) once every
                        // stepDelay frames. The hit lands only if that cell is set and holds a
                        // unit code, 41 to 44.
                        if (this.enemies[j].kind == 11 && this.enemies[j].attackTick >= 1) {
                            if (this.enemies[j].staggered) {
                                ++this.enemies[j].staggerTick;
                                if (this.enemies[j].staggerTick >= 6) {
                                    this.enemies[j].staggerTick = 0;
                                    this.enemies[j].staggered = false;
                                }
                            }
                            this.enemies[j].tick = 1;
                            this.enemies[j].anim = 2;
                            ++this.enemies[j].attackTick;
                            // For example, with stepDelay 8 the hit falls on the frame where attackTick
                            // reaches 8. Resetting attackTick to 0 then ends the attack until it is
                            // started again.
                            if (this.enemies[j].attackTick % this.enemies[j].stepDelay == 0) {
                                this.enemies[j].tick = 0;
                                // A unit loses 2 of health per hit, and outcome becomes 2 once that
                                // unit's health reaches 0.
                                if (!this.invincible && this.enemies[j].targetCol != -1 && isUnitTile(this.map[0][this.enemies[j].targetRow][this.enemies[j].targetCol])) {
                                    this.units[this.map[0][this.enemies[j].targetRow][this.enemies[j].targetCol] - 41].anim = 2;
                                    this.units[this.map[0][this.enemies[j].targetRow][this.enemies[j].targetCol] - 41].tick = 0;
                                    this.units[this.map[0][this.enemies[j].targetRow][this.enemies[j].targetCol] - 41].health -= 2;
                                    if (this.units[this.map[0][this.enemies[j].targetRow][this.enemies[j].targetCol] - 41].health <= 0) {
                                        this.outcome = 2;
                                    }
                                }
                                this.enemies[j].attackTick = 0;
                                this.enemies[j].anim = 1;
                            }
                        }
                        else {
                            // Chasing needs the enemy to be awake, close to the visible area and
                            // within chaseRange × 15 pixels of the player. For example, chaseRange 3 gives a
                            // 45-pixel radius, compared as 2025. The chase target is the player's
                            // current cell.
                            if (!this.enemies[j].staggered && this.enemies[j].pixelX > this.cameraX - 30 && this.enemies[j].pixelX < this.cameraX + this.screenWidth + 30 && this.enemies[j].pixelY > this.cameraY - 30 && this.enemies[j].pixelY < this.cameraY + this.screenHeight + 30 && distanceSquared <= this.enemies[j].chaseRange * 15 * (this.enemies[j].chaseRange * 15)) {
                                this.enemies[j].chasing = true;
                                this.enemies[j].targetCol = this.units[this.playerIndex].cols;
                                this.enemies[j].targetRow = this.units[this.playerIndex].rows;
                            }
                            // staggered is a six-frame stagger counted in staggerTick. During it the enemy
                            // neither attacks nor chases, although the movement steps below still
                            // run.
                            if (this.enemies[j].staggered) {
                                ++this.enemies[j].staggerTick;
                                if (this.enemies[j].staggerTick >= 6) {
                                    this.enemies[j].staggerTick = 0;
                                    this.enemies[j].staggered = false;
                                }
                            }
                            else if (distanceSquared <= this.enemies[j].attackRange * 15 * (this.enemies[j].attackRange * 15)) {
                                // Inside attackRange × 15 pixels, the enemy attacks only when it
                                // is lined up with the player within 6 pixels on either axis.
                                // Otherwise it steps to line up.
                                final int dx = this.units[this.playerIndex].pixelX - this.enemies[j].pixelX;
                                final int dy = this.units[this.playerIndex].pixelY - this.enemies[j].pixelY;
                                // The first aligned frame turns the enemy toward its target cell
                                // and starts the attack with attackTick = 1. A kind-11 enemy then
                                // returns, and the branch above finishes the attack on later
                                // frames.
                                if (Math.abs(dx) <= 6 || Math.abs(dy) <= 6) {
                                    if (this.enemies[j].anim != 2) {
                                        this.enemies[j].facing = directionTo(this.enemies[j].cols, this.enemies[j].rows, this.enemies[j].targetCol, this.enemies[j].targetRow);
                                        this.enemies[j].tick = 0;
                                        this.enemies[j].anim = 2;
                                        this.enemies[j].attackTick = 1;
                                        if (this.enemies[j].kind == 11) {
                                            this.enemies[j].tick = 1;
                                            continue;
                                        }
                                    }
                                    // As in the kind-11 branch, the hit lands only if the target
                                    // cell is set and holds a unit code.
                                    if (this.enemies[j].attackTick % this.enemies[j].stepDelay == 0) {
                                        this.enemies[j].tick = 1;
                                        if (!this.invincible && this.enemies[j].targetCol != -1 && isUnitTile(this.map[0][this.enemies[j].targetRow][this.enemies[j].targetCol])) {
                                            this.units[this.map[0][this.enemies[j].targetRow][this.enemies[j].targetCol] - 41].anim = 2;
                                            this.units[this.map[0][this.enemies[j].targetRow][this.enemies[j].targetCol] - 41].tick = 0;
                                            this.units[this.map[0][this.enemies[j].targetRow][this.enemies[j].targetCol] - 41].health -= 2;
                                            if (this.units[this.map[0][this.enemies[j].targetRow][this.enemies[j].targetCol] - 41].health <= 0) {
                                                this.outcome = 2;
                                            }
                                        }
                                    }
                                    ++this.enemies[j].attackTick;
                                    continue;
                                }
                                // The enemy moves along the axis with the smaller gap so it lines
                                // up quickly. For example, dx = 10 and dy = -30 picks 4 (right),
                                // which closes the 10-pixel gap first.
                                if (Math.abs(dx) < Math.abs(dy)) {
                                    if (dx > 0) {
                                        this.enemies[j].anim = 1;
                                        this.enemies[j].heading = 4;
                                    }
                                    else {
                                        this.enemies[j].anim = 1;
                                        this.enemies[j].heading = 3;
                                    }
                                }
                                else if (dy > 0) {
                                    this.enemies[j].anim = 1;
                                    this.enemies[j].heading = 2;
                                }
                                else {
                                    this.enemies[j].anim = 1;
                                    this.enemies[j].heading = 1;
                                }
                            }
                            else if (this.enemies[j].chasing) {
                                // A chase gives up, clearing its target and the chasing flag, as
                                // soon as moveUnit refuses the step toward the player.
                                this.enemies[j].anim = 1;
                                this.enemies[j].heading = directionTo(this.enemies[j].cols, this.enemies[j].rows, this.enemies[j].targetCol, this.enemies[j].targetRow);
                                if (!this.moveUnit(this.enemies[j], this.enemies[j].heading)) {
                                    this.enemies[j].targetCol = -1;
                                    this.enemies[j].targetRow = -1;
                                    this.enemies[j].chasing = false;
                                }
                            }
                            else if (this.enemies[j].targetCol != -1 && this.enemies[j].targetRow != -1) {
                                // An enemy that is not chasing but still holds a target is sent
                                // back to its current waypoint, because waypoints[waypoint] holds the
                                // column and row.
                                this.enemies[j].targetCol = this.enemies[j].waypoints[this.enemies[j].waypoint][0];
                                this.enemies[j].targetRow = this.enemies[j].waypoints[this.enemies[j].waypoint][1];
                                this.enemies[j].heading = directionTo(this.enemies[j].cols, this.enemies[j].rows, this.enemies[j].targetCol, this.enemies[j].targetRow);
                            }
                            // An enemy with no target that stands off its waypoint heads back to
                            // it.
                            if (this.enemies[j].targetCol == -1 && this.enemies[j].targetRow == -1 && (this.enemies[j].cols != this.enemies[j].waypoints[this.enemies[j].waypoint][0] || this.enemies[j].rows != this.enemies[j].waypoints[this.enemies[j].waypoint][1])) {
                                this.enemies[j].targetCol = this.enemies[j].waypoints[this.enemies[j].waypoint][0];
                                this.enemies[j].targetRow = this.enemies[j].waypoints[this.enemies[j].waypoint][1];
                                this.enemies[j].heading = directionTo(this.enemies[j].cols, this.enemies[j].rows, this.enemies[j].targetCol, this.enemies[j].targetRow);
                            }
                            // Enemies with at least two waypoints patrol between them, and the
                            // forward flag marks the direction of travel.
                            if (this.enemies[j].targetCol == -1 && this.enemies[j].targetRow == -1 && this.enemies[j].cols == this.enemies[j].waypoints[this.enemies[j].waypoint][0] && this.enemies[j].rows == this.enemies[j].waypoints[this.enemies[j].waypoint][1] && this.enemies[j].waypoints.length != 1) {
                                // patrol back and forth along the waypoint list
                                if (this.enemies[j].forward) {
                                    ++this.enemies[j].waypoint;
                                    // The index turns back at either end of the list. For example,
                                    // with 3 waypoints it visits 0, 1, 2, 1, 0, 1, and so on.
                                    if (this.enemies[j].waypoint >= this.enemies[j].waypoints.length - 1) {
                                        this.enemies[j].forward = !this.enemies[j].forward;
                                    }
                                }
                                else {
                                    --this.enemies[j].waypoint;
                                    if (this.enemies[j].waypoint <= 0) {
                                        this.enemies[j].forward = !this.enemies[j].forward;
                                    }
                                }
                                this.enemies[j].targetCol = this.enemies[j].waypoints[this.enemies[j].waypoint][0];
                                this.enemies[j].targetRow = this.enemies[j].waypoints[this.enemies[j].waypoint][1];
                                this.enemies[j].heading = directionTo(this.enemies[j].cols, this.enemies[j].rows, this.enemies[j].targetCol, this.enemies[j].targetRow);
                            }
                            // An enemy with a single waypoint stands idle, with anim 0, unless
                            // it is attacking.
                            if (this.enemies[j].waypoints.length == 1 && this.enemies[j].anim != 2) {
                                this.enemies[j].anim = 0;
                            }
                            // Movement is 4 pixels per frame in the direction of heading, and only
                            // when moveUnit allows that step. An attacking enemy, with anim 2,
                            // does not move.
                            if (this.enemies[j].targetCol != -1 && this.enemies[j].targetRow != -1 && this.enemies[j].anim != 2) {
                                final int target = this.enemies[j].heading;
                                this.enemies[j].facing = target;
                                this.enemies[j].anim = 1;
                                if (target == 1 && this.moveUnit(this.enemies[j], 1)) {
                                    this.enemies[j].pixelY -= 4;
                                }
                                if (target == 2 && this.moveUnit(this.enemies[j], 2)) {
                                    this.enemies[j].pixelY += 4;
                                }
                                if (target == 3 && this.moveUnit(this.enemies[j], 3)) {
                                    this.enemies[j].pixelX -= 4;
                                }
                                if (target == 4 && this.moveUnit(this.enemies[j], 4)) {
                                    this.enemies[j].pixelX += 4;
                                }
                                // The cell is derived from pixels as column = pixelX / 15 and
                                // row = pixelY / 8. For example, pixel position (62, 35) is
                                // column 4, row 4. The map is updated only when that cell changes.
                                if (this.enemies[j].cols != this.enemies[j].pixelX / 15 || this.enemies[j].rows != this.enemies[j].pixelY / 8) {
                                    // The enemy clears its old cell and writes 45 + j into the new
                                    // one, and the layer-1 weight moves by 3 with it. These steps
                                    // must stay paired so that the occupant codes and weights
                                    // match enemy positions.
                                    this.map[0][this.enemies[j].rows][this.enemies[j].cols] = -1;
                                    this.map[1][this.enemies[j].rows][this.enemies[j].cols] -= 3;
                                    ++this.enemies[j].steps;
                                    this.enemies[j].cols = this.enemies[j].pixelX / 15;
                                    this.enemies[j].rows = this.enemies[j].pixelY / 8;
                                    this.map[0][this.enemies[j].rows][this.enemies[j].cols] = (byte)(45 + j);
                                    this.map[1][this.enemies[j].rows][this.enemies[j].cols] += 3;
                                    // Arriving at the target cell clears the target, so the next
                                    // frame picks a new waypoint or chase.
                                    if (this.enemies[j].cols == this.enemies[j].targetCol && this.enemies[j].rows == this.enemies[j].targetRow) {
                                        this.enemies[j].targetCol = -1;
                                        this.enemies[j].targetRow = -1;
                                    }
                                }
                            }
                        }
                    }
                    else if (distanceSquared <= 2025) {
                        // In modes 5 and 6, an enemy within 45 pixels is marked as killed, which
                        // starts the upward launch above, and killEnemy is called with its
                        // occupant code.
                        this.enemies[j].killed = true;
                        this.killEnemy(j + 45);
                    }
                }
            }
        }
        catch (Exception ex) {
            // A zero stepDelay or a bad cell index ends up here, and the rest of the enemies are
            // skipped for this frame.
            System.out.println("aaa exp " + ex);
        }
    }
    
    // splits the message into lines of nine characters
    private void setText(final String message) {
        // action and heldKey are both set to 9, and listScroll is rewound so the new text is shown
        // from its first line.
        this.action = 9;
        this.heldKey = 9;
        this.message = message;
        // The line count is the length divided by 9, rounded up. For example, 20 characters give 3
        // lines of 9, 9 and 2, and an empty message gives no lines. A null message throws.
        if (this.message.length() % 9 == 0) {
            this.textLines = new String[this.message.length() / 9];
        }
        else {
            this.textLines = new String[this.message.length() / 9 + 1];
        }
        for (int i = 0; i < this.textLines.length; ++i) {
            if (i != this.textLines.length - 1) {
                this.textLines[i] = this.message.substring(i * 9, i * 9 + 9);
            }
            else {
                this.textLines[i] = this.message.substring(i * 9, this.message.length());
            }
        }
        this.listScroll = 0;
        this.menuSlide = 9;
    }
    
    /**
     * Returns the direction code (1 up, 2 down, 3 left, 4 right) of the step from one cell toward
     * another. When both axes differ, it steps along the axis with the smaller gap. For example,
     * going from (5, 5) to (7, 2) gives gaps of 2 and 3, so the result is 4 (right). Equal gaps go
     * vertical, and identical cells return 4.
     */
    private static int directionTo(final int fromX, final int fromY, final int toX, final int toY) {
        final int diffX = fromX - toX;
        final int diffY = fromY - toY;
        int absX = diffX;
        int absY = diffY;
        if (absX < 0) {
            absX = -1 * absX;
        }
        if (absY < 0) {
            absY = -1 * absY;
        }
        if (absY == 0) {
            if (fromX > toX) {
                return 3;
            }
            return 4;
        }
        else if (absX == 0) {
            if (fromY > toY) {
                return 1;
            }
            return 2;
        }
        else if (absX < absY) {
            if (fromX > toX) {
                return 3;
            }
            return 4;
        }
        else {
            if (fromY > toY) {
                return 1;
            }
            return 2;
        }
    }
    
    /**
     * Calls loadProgress and then writes value only if it is larger than savedScene. It uses the
     * first record of the named record store, adding that record when the store is empty and
     * overwriting record 1 otherwise.
     */
    private void saveRecord(final int value) {
        this.loadProgress();
        if (this.savedScene < value) {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            try {
                // DataOutputStream.write(int) writes only the low eight bits, so the record holds
                // a single byte.
                dataOutputStream.write(value);
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                // Passing true creates the store if it does not exist. Any record-store or stream
                // failure is caught and printed, and the earlier value is then left in place.
                final RecordStore store = RecordStore.openRecordStore("DaHua", true);
                if (store.getNumRecords() == 0) {
                    store.addRecord(byteArray, 0, byteArray.length);
                }
                else {
                    store.setRecord(1, byteArray, 0, byteArray.length);
                }
                store.closeRecordStore();
            }
            catch (Exception ex) {
                System.out.println("error in save " + ex);
            }
        }
    }

	/*
	 * Runs a tile-based action game on a MIDP canvas by turning the pending key code in action into
	 * hero moves, attacks, skills or menu changes. handleAction serves play and handleMenuInput serves
	 * menus; both return early or set action to 9 so a key is used once. Movement goes moveHero →
	 * moveUnit: moveUnit checks passability in map layer 1 and applies pickups found in layer 0, then
	 * the hero's cell codes move and the camera is clamped and repainted. Attacks go hitEnemy →
	 * killEnemy, which clears the enemy's cells, may drop a pickup and, in some modes, calls
	 * initCarton. Saved progress is read from a record store into savedScene.
	 */

	
	/**
	 * Sets savedScene to 1 when the store has no records, else to the first byte of record 1. If
	 * opening or reading fails, the exception is printed and savedScene keeps its value.
	 */
	private void loadProgress(){
		RecordStore db;
		int numRecords;
		try
		{
			db=RecordStore.openRecordStore("DaHua",false);
			numRecords=db.getNumRecords();
			if (numRecords==0){
				savedScene=1;
				db.closeRecordStore();
				return;
			}
			System.out.println("records num = "+numRecords);
			byte[] data=db.getRecord(1);							
			ByteArrayInputStream bais=new ByteArrayInputStream(data);
			DataInputStream fis=new DataInputStream(bais);
			// DataInputStream.read returns -1 when record 1 is empty.
			savedScene=fis.read();
			fis.close();
			db.closeRecordStore();
		}catch(Exception ex)
		{System.out.println(ex);
		}
			
	}
	/**
	 * Reads an int count, then for each sprite a short byte length and that many bytes of image
	 * data. An index of -1 builds every sprite; any other index builds only that slot and leaves
	 * the others null. Any exception, such as a missing resource, returns null.
	 */
	private Sprite[] loadSprites(String path,int index)
	  {
		try{
			DataInputStream fis=new DataInputStream(this.getClass().
					  getResourceAsStream(path));
			Sprite[] s=new Sprite[fis.readInt()];
			for(int i=0;i<s.length;i++){
				short length=fis.readShort();
			if (index==-1){
				byte b[]=new byte[length];
				fis.readFully(b);
				s[i]=new Sprite(Image.createImage(b,0,b.length));
			}else if(i==index){
				if(i==index){
					byte[] b=new byte[length];
					fis.readFully(b);
					s[i]=new Sprite(Image.createImage(b,0,b.length));
							}	  
			}else{
				// Skipping the unused image keeps the stream aligned on the next length prefix.
				fis.skipBytes(length);
			}
			}
			fis.close();
			return s;
		}catch(Exception ex){}
		return null;
	}
	/**
	 * Returns at once while a message or prompt is pending or outcome is non-zero. outcome is
	 * set to 2 when a grid move is blocked.
	 */
	private void handleAction(){
		if (message!=null||prompt!=null) return;
				if(outcome!=0){
					return;
					  }
				// 非方向键只在 heldKey 为 9 时处理
				if(action!=2&&action!=3&&action!=0&&action!=1)
						{
					if(heldKey!=9) return;
					// Storing the key in heldKey makes later non-direction keys return early until
					// heldKey is 9 again.
					heldKey=action;
						}
					if(tutorialOn){
						actionCounts[action]++;
					}
						// && binds tighter than ||, so this reads (attackStep<0 && anim==3) ||
						// anim==2. Input is locked during the finishing blow and whenever anim
						// is 2.
						if(attackStep<0&&units[playerIndex].anim==3||units[playerIndex].anim==2){
							return;
						}
						
						// Modes 5 and 6 use the 4-pixel grid movement in the else branch; all
						// other modes use the full action set below.
						if(mode!=5&&mode!=6){
							switch(action){
							  case 0:
								 
									// facing 1 to 4 matches moveHero's directions. anim and tick
									// reset only on entering the walk, so holding a direction does
									// not restart the walk animation.
									units[playerIndex].facing=1;
									if(units[playerIndex].anim!=1){
									units[playerIndex].anim=1;
									units[playerIndex].tick=0;
									}
									moveHero(1);  
									 return;
							 case 1:
								units[playerIndex].facing=2;
									if(units[playerIndex].anim!=1){
								units[playerIndex].anim=1;
								units[playerIndex].tick=0;
									}
								moveHero(2);   
								 return;
							 case 2:
								  
								 units[playerIndex].facing=3;
								if(units[playerIndex].anim!=1){
								units[playerIndex].anim=1;
							units[playerIndex].tick=0;
							}
						moveHero(3);   
								 return;
							 case 3:
							
								 units[playerIndex].facing=4;
									 if(units[playerIndex].anim!=1){
								units[playerIndex].anim=1;
							units[playerIndex].tick=0;
								 }
									 moveHero(4);  
								 return;
							 case 10:
								 // Moves to the next slot whose frames entry is non-zero, wrapping
								 // after 5. For example, from 4 with frames[5]==0 and frames[0]!=0
								 // it lands on 0.
								 units[playerIndex].frameIndex++;
								 if (units[playerIndex].frameIndex>=6)
								 {
								  units[playerIndex].frameIndex=0;
								 }
								 while(units[playerIndex].frames[units[playerIndex].frameIndex]==0)
								 {
								  units[playerIndex].frameIndex++;
								  if (units[playerIndex].frameIndex >= 6)
								  {
								   units[playerIndex].frameIndex=0;
								   } 
								 }
								if( units[playerIndex].anim==3||units[playerIndex].anim==7){
									units[playerIndex].anim=0;
									units[playerIndex].tick=0;				
								}
								break;
									case 5:
									 soundOn = !soundOn;
					                     if (!soundOn&&prompt==null) {
					                       setText("音效关闭");
					                       return;
					                    }
					                     if (soundOn&&prompt==null) {
					                       setText("音效打开");
					                       return;
					                     }
					                     break;
					               case 4:
					   					talking = false;
					   					skillTimer=0;
					   					talkTimer=0;
					   					// The first press starts the combo: anim 3, attackMode
					   					// 1, a 2-point hit (4 with staffPhase) and attackStep 0.
					   					if(units[playerIndex].anim!=3){
					   							units[playerIndex].anim=3;
					   							units[playerIndex].tick=0;	
					   							attackMode=0;
					   								attackMode++;
					   								hitEnemy(staffPhase>0?4:2);				
					   								attackStep=0;
					   							return;
					   					}
					   					// Later presses act only while attackStep is positive.
					   					// Each nudges the hero one pixel. The fourth (attackMode
					   					// 4) hits for 4, or 8 with staffPhase, and sets attackStep
					   					// to -10, which the check above uses to lock input.
					   					if(attackStep>0){
					   						attackMode++;
					   						moveHero(units[playerIndex].facing);
					   							if (attackMode == 4){
					   								attackStep = -10;
					   								hitEnemy(staffPhase>0?8:4);
					   							}else{
					   								attackStep = 0;
					   								hitEnemy(staffPhase>0?4:2);				
					   							}
					   							return;
					   					  }
					   					break;
							   case 6:
							                	// Turning staffPhase on costs 5 magic and needs more
							                	// than 5. A second press turns it off by setting -1.
							                	// With 5 or less and staffPhase off, nothing happens.
							                	if(units[playerIndex].magic>5&&staffPhase<=0){
							                		units[playerIndex].magic-=5;
							                		staffPhase=1;
							                		return;
							                	}else if(staffPhase>0){
							                		staffPhase=-1;
							                		return;
							                	}
							                	break;
					            case 11:talking = false;
					            skillTimer=0;
					            talkTimer=0;
					                					useSkill(3);
					                                   		return;
					                                   		case 12:talking = false;
					                        					talkTimer=0;skillTimer=0;
					                					useSkill(2);
					                                   		return;
				 // Skill 1 sets talking, so this key cannot start it again until keys 4, 11 or 12
				 // clear talking.
				 case 13:  if(talking==false)useSkill(1);
				 				break;
					               case 9:
					            	// Idle returns the hero to anim 0 only when it is not in one
					            	// of these busy origins.
					            	if(units[playerIndex].anim!=7&&units[playerIndex].anim!=2&&units[playerIndex].anim!=3&&units[playerIndex].anim!=5&&units[playerIndex].anim!=8&&units[playerIndex].anim!=6){
					            		units[playerIndex].anim=0;
					            		units[playerIndex].tick=0;
					            	return;
					            	}
					            	break;
				default:
					// Unknown keys are replaced by 9 so they are not processed again.
					action=9;
									return;	
							}
						}else{
							// The cell before the move, compared below to find whether the hero
							// crossed a cell edge.
							int cx=units[0].pixelX/15;
							int cy=units[0].pixelY/8;
							switch(action){
							case 0:
								// A blocked move sets outcome to 2, which makes handleAction
								// ignore input until outcome is 0 again.
								if (isBlocked(units[0],1)){outcome=2;break;}
								   units[playerIndex].pixelY-=4;
								break;
							case 1:
								if (isBlocked(units[0],2)){outcome=2;break;}
								units[playerIndex].pixelY+=4;
								break;
								  
							case 2: 
								if (isBlocked(units[0],3)){outcome=2;break;}
								units[playerIndex].pixelX-=4;
									break;
							case 3:
							if (isBlocked(units[0],4)){outcome=2;break;}
								units[playerIndex].pixelX+=4;
								break;
							case 5:
							   soundOn = !soundOn;
								if (!soundOn){
									if(prompt==null)setText("音效关闭");
								}else{
									if(prompt==null)setText("音效打开");	 
								}
								break;
						}
							int nx=units[playerIndex].cols=units[playerIndex].pixelX/15;
							int ny=units[playerIndex].rows=units[playerIndex].pixelY/8;
							if( nx!=cx||cy!=ny){
								 // On a cell change the hero's +4 moves from the old layer-1 cell
								 // to the new one, and layer 0 marks the new cell 41 and clears
								 // the old.
								 map[1][ny][nx]+=4;
								 map[1][cy][cx]-=4;
								 map[0][ny][nx]=41;
							     map[0][cy][cx]=0;
							}
						}
						return;
				  }
	
	//打敌机
	private void hitEnemy(int damage){
		   int code=0;
		   // 攻击的敌人，地图上 45 及以上的值为敌人
			if(units[playerIndex].targetCol!=-1&&(code=map[0][units[playerIndex].targetRow][units[playerIndex].targetCol])>=45){
				// 剩余血量
				enemies[code - 45].health -= damage;
				// 所受伤害
		enemies[code - 45].damage = damage;
		countSkill();
		enemies[code - 45].staggered=true;
		enemies[code - 45].staggerTick=0;
		if(enemies[code - 45].health <=0){ 
			killEnemy(code);
		}
			}
	}
	private void moveHero(int move){
		// Six pixels per step, or one while attacking (anim 3); the attack combo uses this to
		// nudge the hero.
		int step=6;
		if (units[playerIndex].anim==3){
			step=1;
		}
		
		//当前位置
		int col=units[playerIndex].pixelX/15;
		int row=units[playerIndex].pixelY/8;
		// 移动
		switch (move){
			case 1://向北
				// The pixel position changes only when moveUnit reports the target cell passable.
				if(moveUnit(units[playerIndex],1)){
				units[playerIndex].pixelY-=step;}
			 break;
			case 2://向南
				if(moveUnit(units[playerIndex],2)){
					units[playerIndex].pixelY+=step;}
			break;
			case 3://向西
				if(moveUnit(units[playerIndex],3))
				units[playerIndex].pixelX-=step;
				break;
			case 4://向东
				if(moveUnit(units[playerIndex],4)){
					units[playerIndex].pixelX+=step;}
				break;
				default:
		}
		// 地图单元
		int nx=units[playerIndex].cols=units[playerIndex].pixelX/15;
		int ny=units[playerIndex].rows=units[playerIndex].pixelY/8;
		
		//位置改变
		if( nx!=col||row!=ny){
			 
	// 现在地图标记
	     map[1][ny][nx]+=4;
	   // 以前地图标记
	     map[1][row][col]-=4;	
	         // The hero's occupant code moves with it, and the old cell becomes -1.
	         map[0][ny][nx]=map[0][row][col];
	         map[0][row][col]=-1;
	         // In modes 3, 9 and 11, entering the 3x3 cells around bossX[0], bossY[0] calls
	         // initCarton. Mode 11 also needs killCount of at least 9; otherwise it shows a message
	         // and movement continues.
	         if(mode==3&&nx>=bossX[0]-1&&nx<=bossX[0]+1&&ny>=bossY[0]-1&&ny<=bossY[0]+1)
	     		{
	     			initCarton(2);

	     			return;
	     		}
	         if (mode==9&&nx>=bossX[0]-1&&nx<=bossX[0]+1&&ny>=bossY[0]-1&&ny<=bossY[0]+1)
	  		  	{
	     			initCarton(7);

	     			return;
	            }
	         if(mode==11&&nx>=bossX[0]-1&&nx<=bossX[0]+1&&ny>=bossY[0]-1&&ny<=bossY[0]+1)
	     		{
	     			if(killCount>=9){
	  				initCarton(9);
	     			return;
	     			}
	     			setText("尽可能多的打倒天兵");
	     		}
			
		}
		boolean isSet=false;
		// 确定地图视点
         if(units[playerIndex].pixelX<cameraX+this.screenWidth/2){
		cameraX=units[playerIndex].pixelX-this.screenWidth/2;
		isSet=true;
		if (this.cameraX < 3*10) this.cameraX = 3*10;
		if (this.cameraX > this.mapCols*15 - this.screenWidth - 3*10) this.cameraX = this.mapCols*15 - this.screenWidth-3*10;
		}
         if(units[playerIndex].pixelX>cameraX+this.screenWidth/2){
        	    this.cameraX = units[playerIndex].pixelX - this.screenWidth/2;
        	    isSet=true;
        	    if (this.cameraX < 3*10) this.cameraX = 3*10;
					if (this.cameraX > this.mapCols*15 - this.screenWidth - 3*10) this.cameraX = this.mapCols*15 - this.screenWidth-3*10;
		}
         if( units[playerIndex].pixelY<cameraY+this.screenHeight/2){
			cameraY=units[playerIndex].pixelY-this.screenHeight/2;
		
			isSet=true;
			if (cameraY < 2*8) cameraY = 2*8;
			// Vertical uses the same rule with a 16-pixel (two-row) margin.
			if (cameraY > this.mapRows*8 - this.screenHeight-2*8) cameraY = this.mapRows*8 - this.screenHeight-2*8;
         }
         if(units[playerIndex].pixelY>cameraY+this.screenHeight/2){
			cameraY=units[playerIndex].pixelY-this.screenHeight/2;
		
			isSet=true;
			if (cameraY < 2*8) cameraY = 2*8;
			if (cameraY > this.mapRows*8 - this.screenHeight-2*8) cameraY = this.mapRows*8 - this.screenHeight-2*8;
         }
//         显示屏绘图
         if(isSet)
        	 paintMap(this.bufferGraphics);
	}
	
	//使用技能
	private void useSkill(int skill)
	{
		  System.out.println("skill " + skill);
		switch (skill)
		{
		case 2:
			if(units[playerIndex].magic>=12)
				skillTimer=20;
			else
				return;
			units[playerIndex].magic-=12;
			break;
		case 1:
			if (units[playerIndex].magic>=25){
				talking=true;
				talkTimer=0;
				units[playerIndex].magic-=25;
				skillTimer=10;
			}
			return;
		case 3:
			if(units[playerIndex].magic>=12)
				skillTimer=30;
			else
				return;
			units[playerIndex].magic-=12;
			break;
		}
	
	}
	
	//让敌机死
	private void killEnemy(int code){
		 System.out.println("kill enemy " + code);
		//取消敌人动作和状态
		enemies[code-45].staggered=false;
		enemies[code-45].targetCol=-1;
		enemies[code-45].targetRow=-1;
		//更新地图，去除敌人标记
		map[0][enemies[code-45].rows][enemies[code-45].cols]=0;
		map[1][enemies[code-45].rows][enemies[code -45].cols]-=3;
		if (mode!=5){
		 // A roll of 0 to 9 picks the drop: 0-1 type 2, 2-5 type 1, 6-8 type 0, and 9 type 3,
		 // which drops nothing.
		 int dropRoll = Math.abs(random.nextInt()) % 10;
		 byte dropType=0;
		 if (dropRoll >= 0 && dropRoll <= 1)
		   { dropType = 2;}
		 if (dropRoll >= 2 && dropRoll <= 5)
		   { dropType = 1;}
		 if (dropRoll >= 6 && dropRoll <= 8)
		   { dropType = 0;}
		 if (dropRoll == 9)
		   { dropType = 3;}
		 killCount++;
		 // Mode 3 with tutorialOn runs a fixed sequence by kill count. The first kill forces
		 // type 0. The second needs staffPhase on and the third needs it off; otherwise a message
		 // is shown and the kill count is undone. tutorialStep is set to 2, 6 or 12.
		 if(mode==3&&tutorialOn){
			 
			 	if(killCount==1){
			 		dropType=0;
				 tutorialStep=2;}
			 	if(killCount==2){
			 		if(staffPhase>0){
			 		dropType=1;
			 		tutorialStep=6;
			 		}else{setText("请将金箍棒激活后再杀妖");
			 		killCount--;}}
			 	if(killCount==3){	 
			 		if(staffPhase<=0){
				 		dropType=2;
					 		  tutorialStep=12;}else{
				              setText("请将金箍棒睡眠后再杀妖");
				              killCount--;}}
				             
		 }else if(mode==4){
			// In mode 4 the first kill calls initCarton and returns, skipping the drop and the
			// killed flag.
			initCarton(3);

			return;
		 }else if(mode==10){
			if(enemies[code-45].kind==6){
				initCarton(8);
			
				return;}
		 }
		 if(dropType!=3)
		 map[0][enemies[code- 45].rows][enemies[code - 45].cols] = (byte)(36+dropType+1);
		}
	
		enemies[code - 45].killed = true;
		// In mode 7 the second kill calls initCarton(6).
		if (mode==7&&killCount==2){
		    initCarton(6);
		}
		   System.out.println("killnum " + killCount);
	}
	//移动单位
private boolean moveUnit(Actor unit, int direction)
  {
    int nx = unit.pixelX / 15;
    int ny = unit.pixelY / 8;
    int xp = 0;
    int yp = 0;
    switch (direction)
    {
    case 1:
     yp =-1;
     break;
    case 2:
     yp =+1;
     break;
    case 3:
     xp =-1;
     break;
    case 4:
     xp =+1;
     break;
     
    }
// Only layer-1 values 0, 1 and 5 are passable. Anything else returns false with no changes.
if (map[1][ny + yp][nx + xp] != 0&&map[1][ny + yp][nx + xp] != 1&&map[1][ny + yp][nx + xp] != 5)
	return false;
	 if (map[0][ny + yp][nx + xp] ==37){
		 // Pickups always go to the hero, whatever unit is passed: 37 gives 10 health, 38 gives 10
		 // magic, 39 gives 30 of each. Both values are then capped at 30.
		 units[playerIndex].health+=10;
	 }else if(map[0][ny + yp][nx + xp] ==38){
		 units[playerIndex].magic+=10;
	 }else if (map[0][ny + yp][nx + xp] ==39){
		 units[playerIndex].health+=30;
		units[playerIndex].magic+=30;
	 }
if (units[playerIndex].health>=30)
	units[playerIndex].health=30;
if (units[playerIndex].magic>=30)
	units[playerIndex].magic=30;
	// In the mode 3 sequence, a pickup moves tutorialStep on from 3, 7 or 13 to the next value.
	if((map[0][ny + yp][nx + xp] ==37||map[0][ny + yp][nx + xp] ==38||map[0][ny + yp][nx + xp]==39)&&mode==3&&tutorialOn){
		if(tutorialStep==3)
			tutorialStep=4;
		else if(tutorialStep==7)
			tutorialStep=8;
		else if (tutorialStep==13)
			tutorialStep=14;
	}
	map[0][ny + yp][nx + xp] = 0;
      return true;
  }
private boolean isBlocked(Actor unit, int direction)
 {
   int nx = unit.pixelX / 15;
   int ny = unit.pixelY / 8;
   int xp = 0;
   int yp = 0;
   switch (direction)
   {
   case 1:
     yp =-1;
     break;
   case 2:
     yp =+1;
     break;
   case 3:
     xp =-1;
     break;
   case 4:
     xp =+1;
     break;
   }
   // In mode 5 the target must be 6, or 9 (6 plus an enemy's 3). In mode 6 it must be 0 or 3.
   // Other modes are never blocked.
   if(mode==5&&(map[1][ny + yp][nx + xp] != 6)&&(map[1][ny + yp][nx + xp] - 3 != 6))
   return true;
   if(mode==6&&(map[1][ny + yp][nx + xp] != 0)&&(map[1][ny + yp][nx + xp] != 3))
	   return true;
  return false;
 }
private void handleMenuInput(){
	// For stateCode 99 or 2, input is swallowed until menuSlide becomes positive.
	if((stateCode == 99 || stateCode == 2)&&menuSlide<=0){
		action = 9;
		return;
	}
	if(this.noticeShown && this.action != 9)
  	{			
		menuSlide=0;
		message=null;
		noticeShown=false;
		action = 9;
	return;
	
	}
	if(paused && this.action != 9)
  	{			
		this.actionFlag = 1;
	action = 9;
	return;		
  	}
	if(gameState==6){
		// In gameState 6 each key is counted. Once keys 11, 12 and 13 have each been pressed,
		// invincible is set.
		actionCounts[action]++;
		if(this.actionCounts[13]>=1&&this.actionCounts[12]>=1&&this.actionCounts[11]>=1)
			this.invincible = true;
	}
		switch(action)
		{
				case 2: 
					if(action==0&&gameState==7){
						if(menuIndex>=5){
							menuIndex-=5;
						}else if(menuIndex<5){
							menuIndex+=5;
						}
						break;
					}
					if(message!=null||stateCode==6)
						break;
				 
						// Moving up wraps, so menuIndex 0 becomes menuSize-1.
						menuIndex--;
						menuSlide=1;
						if (menuIndex<0)
							menuIndex=menuSize-1;
					  break;
				case 3:
				case 1:
					// In gameState 7 the menu has two columns of five, and this swaps columns: 2
					// becomes 7 and 7 becomes 2.
					if(action==1&&gameState==7){
						if(menuIndex>=5){
							menuIndex-=5;
						}else if(menuIndex<5){
							menuIndex+=5;
						}
						break;
					}
					if(action==1&&message!=null){
						// With a message shown, down scrolls the list by two lines and closes the
						// message once the scroll passes the last entry of textLines.
						listScroll+=2;
					if (listScroll > textLines.length - 1)
						{						menuSlide=0;
							message=null;
						}
					break;
					}
					if(message==null&&gameState!=6&&stateCode!=6){
						menuIndex++;
						  menuSlide=1;
						if (menuIndex>=menuSize)
							menuIndex=0;								
					}
					if(gameState==6){
						// In gameState 6 each press lowers scrollY by 57, but not below 11. Example:
						// 100 becomes 43, then 11. After that, presses add 3 to firstLine.
						if(scrollY>11){
							scrollY-=57;
							if(scrollY<=11)scrollY=11;
						}else
							firstLine+=3;
					}
					break;
				case 0:
					if(action==0&&gameState==7){
						if(menuIndex>=5){
							menuIndex-=5;
						}else if(menuIndex<5){
							menuIndex+=5;
						}
						break;
					}
					if(message!=null||stateCode==6)
						break;
				 
						menuIndex--;
						menuSlide=1;
						if (menuIndex<0)
							menuIndex=menuSize-1;
					  break;
				case 5: 
					// The sound toggle is ignored in gameState 7, and its message appears only in
					// gameState 3.
					if(gameState==7)
						break;
                 soundOn = !soundOn;
                         action=9;
                     if (!soundOn){
                       if(prompt==null&&gameState==3)
                       setText("音效关闭");
                    }else if(prompt==null&&gameState==3) {
                       setText("音效打开");
                     }
                    break;
				
				case 4: 
					// Confirm sets actionFlag. With a prompt pending it calls changeState instead
					// and clears actionFlag.
					actionFlag=1;
					if(prompt!=null)
					{
						changeState(stateCode,1);
						actionFlag=0;	
					}					
					break;
				case 9:	break;
				default:
				action=9;
            				}
		
		// Every key path ends with action 9, so the key is used once.
		action=9;
	}

	/*
	 * Drives the game as one state machine on a MIDP Canvas, switching on gameState. keyPressed and
	 * keyReleased only record the latest key as an action code (9 means none). Each paint first turns
	 * the soft-key codes 8 and 7 into handleSelectKey or handleBackKey, then draws the screen for
	 * the current state. Menus run through handleMenuInput; when it sets actionFlag to 1, paint clears
	 * the flag and calls processState, which moves between title, info, number-entry, save and play
	 * states. State 10 plays an 80-frame loading animation and loads resources, then hands over to
	 * state 9, which runs scripted scene lines one frame at a time.
	 */


    /**
     * Acts on a confirmed menu choice for the title menu, the info screen and number entry; the
     * other states do nothing here.
     */
    private void processState(Graphics graphics) {
        switch (gameState) {
            case 1:
                switch (menuIndex) {
                    // New game: title images are released before the first scene starts.
                    case 0:
                        logoImages = null;
                        menuImages = null;
                        initCarton(1);
                        break;
                    case 1:
                        // Opens the save menu; its size comes from savedScene, which is read after
                        // loadProgress runs.
                        gameState = 8;
                        loadProgress();
                        menuIndex = 0;
                        menuSize = savedScene;
                        break;
                    case 2:
                        gameState = 6;
                        infoPage = 0;
                        scrollY = 100;
                        break;
                    // Only toggles the flag; music that is already playing is not stopped here.
                    case 3:
                        soundOn = !soundOn;
                        break;
                    // Opens the info screen in mode 1 and clears actionCounts entries 11 to 13
                    // first.
                    case 4:
                        gameState = 6;
                        actionCounts[13] = 0;
                        actionCounts[12] = 0;
                        actionCounts[11] = 0;
                        infoPage = 1;
                        scrollY = 100;
                        break;
                    case 5:
                        running = false;
                        game.notifyDestroyed();
                        break;
                    case 6:
                        running = false;
                        game.notifyDestroyed();
                        return;
                    default:
                        return;
                }
                break;
            case 6:
                // Modes 0 and 1 return to the title, with the cursor back on the item that opened
                // the screen; mode 2 resumes play.
                if (infoPage != 2) {
                    firstLine = 0;
                    gameState = 1;
                    if (infoPage == 0) {
                        menuIndex = 2;
                    } else if (infoPage == 1) {
                        menuIndex = 4;
                    }
                    menuSize = 6;
                    return;
                }
                firstLine = 0;
                changeState(99, 0);
                menuIndex = 2;
                gameState = 3;
                return;
            case 7:
                if (numberSent) {
                    return;
                }
                // Nine entered digits fill slots 2 to 10, so the tenth confirm submits instead of
                // storing; for example, after nine confirms digitCount is 9 and the whole array is
                // joined into an 11-character string.
                if (digitCount >= 9) {
                    String number = "";
                    for (int i = 0; i < 11; i++) {
                        number = number + phoneDigits[i];
                    }
                    // Set before the request so a repeated confirm returns at once; fetchUrl
                    // clears it again on failure so the user can retry.
                    numberSent = true;
                    // the operator's gateway, unless the MIDlet attribute Portal-Host names another
                    String portal = game.getAppProperty("Portal-Host");
                    fetchUrl(graphics,
                            "http://" + (portal != null ? portal : "10.0.0.172:80") + "/portal/f/game.aspx?number=" + number + "&ua=E398&name=DaSheng");
                    return;
                }
                // menuIndex is the digit chosen, 0 to 9, because number entry sets menuSize to 10.
                phoneDigits[digitCount + 2] = menuIndex;
                digitCount++;
                break;
            default:
                break;
        }
    }

    /**
     * Reads the whole response one byte at a time and returns it, or null on any failure;
     * processState does not use the result.
     */
    private byte[] fetchUrl(Graphics graphics, String url) {
        byte[] data = null;
        try {
            HttpConnection connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod("GET");
            // Extra header sent with every request alongside the URL's own host.
            connection.setRequestProperty("X-Online-Host", "203.0.113.250:80");
            DataInputStream in = connection.openDataInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int read;
            while ((read = in.read()) > -1) {
                out.write(read);
            }
            data = out.toByteArray();
            in.close();
            connection.close();
            out.close();
            System.gc();
        } catch (Exception e) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            graphics.drawString("网络连接失败", screenWidth / 2, screenHeight / 2 - 10, Graphics.TOP | Graphics.HCENTER);
            numberSent = false;
        }
        System.gc();
        return data;
    }

    /**
     * Ignored on the intro and loading screens, where action stays 9.
     */
    private void pressSelect() {
        if (gameState != 0 && gameState != 2) {
            action = 8;
        }
    }

    private void pressBack() {
        if (gameState != 0 && gameState != 2) {
            action = 7;
        }
    }

    /**
     * Handles the soft key coded 8; while stateCode is 99 or 2 and menuSlide is 0 or less, it only
     * resets action.
     */
    private void handleSelectKey() {
        if (stateCode != 99 && stateCode != 2 || menuSlide > 0) {
            // While paused, any soft key resumes: paint sees actionFlag and unpauses.
            if (paused) {
                actionFlag = 1;
                action = 9;
                return;
            }
            // A message box open in the title or play state is closed by either soft key before
            // anything else.
            if (noticeShown) {
                menuSlide = 0;
                message = null;
                noticeShown = false;
                action = 9;
                return;
            }
            switch (gameState) {
                case 1:
                    actionFlag = 1;
                    break;
                case 3:
                    // With no confirmation and no message pending, this key opens the in-game menu
                    // as stateCode 99.
                    if (prompt == null && message == null) {
                        stateCode = 99;
                        changeState(stateCode, 0);
                        action = 9;
                        break;
                    }
                    if (prompt != null && message == null) {
                        // A pending confirmation gets answer 1 from this key; the other soft key
                        // answers 2.
                        changeState(stateCode, 1);
                    }
                    break;
                case 6:
                    if (infoPage == 1) {
                        firstLine = 0;
                        gameState = 7;
                        // Opening number entry presets the first two digits, so only nine remain
                        // to be chosen.
                        phoneDigits = new int[]{1, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1};
                        digitCount = 0;
                        menuSize = 10;
                        menuIndex = 0;
                    }
                    break;
                case 7:
                    if (!numberSent) {
                        // remove the last entered digit
                        digitCount--;
                        // Keeps the index at or above slot 2; with nothing entered, the delete
                        // just clears slot 2 again.
                        if (digitCount < 0) {
                            digitCount = 0;
                        }
                        phoneDigits[digitCount + 2] = -1;
                    }
                    break;
                case 8:
                    actionFlag = 1;
                    break;
                case 9:
                    actionFlag = 1;
                    break;
                default:
                    break;
            }
            action = 9;
            return;
        }
        action = 9;
    }

    /**
     * Handles the soft key coded 7, behind the same stateCode and menuSlide guard as
     * handleSelectKey.
     */
    private void handleBackKey() {
        if (stateCode != 99 && stateCode != 2 || menuSlide > 0) {
            if (paused) {
                actionFlag = 1;
                action = 9;
                return;
            }
            if (noticeShown) {
                menuSlide = 0;
                message = null;
                noticeShown = false;
                action = 9;
                return;
            }
            switch (gameState) {
                case 3:
                    if (message != null) {
                        menuSlide = 0;
                        message = null;
                        break;
                    }
                    if (prompt != null && message == null) {
                        changeState(stateCode, 2);
                        break;
                    }
                    // With no message or confirmation pending, this key resets the player's unit,
                    // but only when its anim is 3 or 7.
                    if (units[playerIndex].anim != 3 && units[playerIndex].anim != 7) {
                        break;
                    }
                    units[playerIndex].anim = 0;
                    units[playerIndex].tick = 0;
                    break;
                case 6:
                    actionFlag = 1;
                    break;
                case 7:
                    // Without nextRound, leaving number entry returns to the info screen in
                    // mode 1; with it, the title opens with a notice that a new game raises the
                    // difficulty.
                    if (!nextRound) {
                        gameState = 6;
                        actionCounts[13] = 0;
                        actionCounts[12] = 0;
                        actionCounts[11] = 0;
                        infoPage = 1;
                        scrollY = 100;
                        numberSent = false;
                        break;
                    }
                    gameState = 1;
                    animTimer = 0;
                    menuIndex = 0;
                    menuSize = 6;
                    noticeShown = true;
                    nextRound = false;
                    numberSent = false;
                    setText("继续新游戏，游戏难度将提升");
                    break;
                case 8:
                    // With no actor sprites loaded there is no game to return to, so the title
                    // opens at item 1 with showHint set.
                    if (actorSprites[0] == null) {
                        menuIndex = 1;
                        menuSize = 6;
                        gameState = 1;
                        showHint = true;
                        break;
                    }
                    gameState = 3;
                    changeState(99, 0);
                    menuIndex = 1;
                    break;
                case 9:
                    // Ends the scrolling list at once; otherwise the skip jumps to the last script
                    // line, which the next paint runs.
                    if (cartonState == 7) {
                        cartonState = -1;
                        firstLine = 0;
                        break;
                    }
                    // skip to the last line of the current scene
                    pageStart = 0;
                    cartonState = -1;
                    cartonIndex = cartonLines.length - 1;
                    break;
                default:
                    break;
            }
            action = 9;
            return;
        }
        action = 9;
    }

    /**
     * Ignores soft keys on the intro and loading screens; on the intro any other key only sets
     * introTick to 119.
     */
    public final void keyPressed(int key) {
        action = 9;
        if (gameState == 0 && !paused) {
            introTick = 119;
            return;
        }
        switch (key) {
            case -22: // right soft key
            case 22:
                pressSelect();
                return;
            case -21: // left soft key
            case 21:
                pressBack();
                return;
            case KEY_NUM1: // toggles music in story scenes
                if (gameState == 9 && !paused) {
                    System.out.println("music on/off");
                    soundOn = !soundOn;
                    if (!soundOn) {
                        if (currentSong != -1) {
                            queuedSong = currentSong;
                            stopMusic();
                        }
                    } else if (queuedSong != -1) {
                        playMusic(queuedSong);
                        queuedSong = -1;
                    }
                    // Inside story scenes key 1 toggles music instead of producing action 5.
                    break;
                }
                action = 5;
                break;
            case KEY_NUM5:
                action = 4;
                return;
            case KEY_NUM0:
                action = 12;
                return;
            case KEY_NUM3:
                action = 6;
                return;
            case KEY_POUND:
                action = 13;
                break;
            case KEY_STAR:
                action = 11;
                break;
            default:
                break;
        }

        // Keys that did not return above also go through getGameAction, and a game action found
        // there replaces the code set above; with no match, gameAction stays 0 and the action is
        // kept.
        int gameAction = 0;
        if (key != -22 && key != -21 && key != 22 && key != 21) {
            gameAction = getGameAction(key);
        }
        switch (gameAction) {
            case UP:
                action = 0;
                break;
            case RIGHT:
                action = 3;
                break;
            case FIRE:
                action = 4;
                break;
            case DOWN:
                action = 1;
                break;
            case LEFT:
                action = 2;
                break;
            default:
                break;
        }
    }

    public final void keyReleased(int key) {
        action = 9;
        heldKey = 9;
    }

    /**
     * Handles soft keys first so this frame already shows any state they changed, then draws the
     * pause overlay or the screen for the current state.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(font);

        if (action == 8) {
            handleSelectKey();
        } else if (action == 7) {
            handleBackKey();
        }

        if (paused) {
            graphics.setColor(4839419);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawDialog(graphics, 0, screenHeight / 2 - 30, screenWidth, 60);
            graphics.setColor(0);
            graphics.drawString("游戏暂停", screenWidth / 2, screenHeight / 2 - 18, Graphics.TOP | Graphics.HCENTER);

            handleMenuInput();
            if (actionFlag == 1) {
                actionFlag = 0;
                paused = false;
                // A stopped song resumes only inside a running scene that is not the scrolling
                // list; in any other state the queued song is dropped.
                if (soundOn && queuedSong != -1) {
                    if (gameState != 9 || cartonState == 7) {
                        queuedSong = -1;
                    } else {
                        playMusic(queuedSong);
                        queuedSong = -1;
                    }
                }
            }

            graphics.setColor(16711680);
            graphics.drawString("按任意键继续", screenWidth / 2, screenHeight - 30, Graphics.TOP | Graphics.HCENTER);
            return;
        }

        switch (gameState) {
            case 0:
                loadLogo();
                paintIntro(graphics);
                return;
            case 1:
                if (!running) {
                    return;
                }
                loadTitle();
                // Two copies of the backdrop a screen width apart, shifted by animTimer * 3, so the
                // strip can scroll without a gap.
                graphics.drawImage(logoImages[1], animTimer * 3, 80, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(logoImages[1], animTimer * 3 + screenWidth, 80, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(logoImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                // While a notice is shown, input only scrolls or closes it and menu choices are
                // not processed.
                if (noticeShown) {
                    drawMessageBox(graphics);
                    handleMenuInput();
                    return;
                }
                drawTitleLogo(graphics);
                handleMenuInput();
                if (actionFlag == 1) {
                    actionFlag = 0;
                    processState(graphics);
                    return;
                }
                break;
            case 2:
                loadLoadingImage();
                drawLoadingScreen2(graphics);
                return;
            case 10: // loading screen
                drawLoadingScreen(graphics);
                return;
            case 3:
                // A nonzero outcome shows the result screen instead of the play field.
                if (outcome != 0) {
                    drawResult(graphics);
                    return;
                }
                handleAction();
                graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                paintWorld(graphics);

                // In modes 5 and 6, killed enemies are drawn over the world; the frame row is
                // (facing - 1) * 3 + anim, so facing 2 with anim 1 uses row 4.
                if (mode == 5 || mode == 6) {
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i] != null && enemies[i].killed) {
                            // Facing 4 reuses facing 3's rows 6 to 8, mirrored.
                            if (enemies[i].facing == 4) {
                                drawSprite(graphics, actorSprites[enemies[i].kind][enemyFrames[6 + enemies[i].anim][enemies[i].tick]],
                                        enemies[i].pixelX - cameraX, 10 + (enemies[i].pixelY - cameraY), Sprite.TRANS_MIRROR);
                            } else {
                                drawSprite(graphics, actorSprites[enemies[i].kind][enemyFrames[(enemies[i].facing - 1) * 3 + enemies[i].anim][enemies[i].tick]],
                                        enemies[i].pixelX - cameraX, 10 + (enemies[i].pixelY - cameraY), Sprite.TRANS_NONE);
                            }
                        }
                    }
                }

                drawHud(graphics);
                // In stateCode 0 or 50, a message box, then a confirmation, takes input; with
                // neither, the frame ends without reading menu input.
                if (stateCode == 0 || stateCode == 50) {
                    if (message != null) {
                        drawMessageBox(graphics);
                    } else if (prompt != null) {
                        drawConfirm(graphics);
                    } else {
                        break;
                    }
                } else {
                    drawMenu(graphics);
                }
                handleMenuInput();
                break;
            case 9: // scripted story scenes
                try {
                    // Any state other than -1 is a scene step still running; -1 runs the next
                    // script line.
                    if (cartonState != -1) {
                        switch (cartonState) {
                            // Short pause: stepCounter reaches 3 on the third frame and the step
                            // ends.
                            case 0:
                                stepCounter++;
                                if (stepCounter > 2) {
                                    cartonState = -1;
                                    stepCounter = 0;
                                }
                                break;
                            // Longer pause: the step ends on the eleventh frame, when stepCounter
                            // passes 10.
                            case 3:
                                stepCounter++;
                                if (stepCounter > 10) {
                                    cartonState = -1;
                                    stepCounter = 0;
                                }
                                break;
                            case 2:
                                stepCounter++;
                                if (stepCounter > 10) {
                                    cartonState = -1;
                                    stepCounter = 0;
                                }
                                break;
                            // Walks the unit in walkingSlot toward its target cell, walkSpeed pixels per
                            // frame; directionTo picks 1 up, 2 down, 3 left or 4 right by the
                            // branches below.
                            case 4:
                                cartonActors[walkingSlot].facing = directionTo(
                                        cartonActors[walkingSlot].pixelX, cartonActors[walkingSlot].pixelY,
                                        cartonActors[walkingSlot].targetCol * 15, cartonActors[walkingSlot].targetRow * 8);
                                switch (cartonActors[walkingSlot].facing) {
                                    case 1:
                                        cartonActors[walkingSlot].pixelY -= cartonActors[walkingSlot].walkSpeed;
                                        break;
                                    case 2:
                                        cartonActors[walkingSlot].pixelY += cartonActors[walkingSlot].walkSpeed;
                                        break;
                                    case 3:
                                        cartonActors[walkingSlot].pixelX -= cartonActors[walkingSlot].walkSpeed;
                                        break;
                                    case 4:
                                        cartonActors[walkingSlot].pixelX += cartonActors[walkingSlot].walkSpeed;
                                        break;
                                    default:
                                        break;
                                }
                                // Arrival is tested after integer division, so any pixel inside
                                // the cell counts: for targetRow 5, pixelY from 40 to 47 matches.
                                if (cartonActors[walkingSlot].pixelY / 8 == cartonActors[walkingSlot].targetRow
                                        && cartonActors[walkingSlot].pixelX / 15 == cartonActors[walkingSlot].targetCol) {
                                    cartonState = -1;
                                    cartonActors[walkingSlot].anim = 0;
                                    cartonActors[walkingSlot].tick = 0;
                                }
                                graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                                paintCartons(graphics);
                                break;
                            case 5:
                                graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                                paintCartons(graphics);
                                break;
                            case 6:
                                graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                                paintCartons(graphics);
                                drawDialogBox(graphics);
                                graphics.drawImage(headImages[headIndex], 12, screenHeight - 39, Graphics.TOP | Graphics.LEFT);
                                graphics.setColor(0);
                                // two lines of seven characters per page
                                for (int i = 0; i < 2; i++) {
                                    if (pageStart + i * 7 + 7 < dialogText.length()) {
                                        graphics.drawString(dialogText.substring(pageStart + i * 7, pageStart + i * 7 + 7), 52,
                                                screenHeight - 52 + 8 + i * 20, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        graphics.drawString(dialogText.substring(pageStart + i * 7, dialogText.length()), 52,
                                                screenHeight - 52 + 8 + i * 20, Graphics.TOP | Graphics.LEFT);
                                        if (i == 0) {
                                            break;
                                        }
                                    }
                                }
                                handleMenuInput();
                                if (actionFlag == 1) {
                                    // Confirm turns the page while 14 more characters fit; for
                                    // length 20 the offset goes 0, 14, then the dialog ends.
                                    if (pageStart + 14 < dialogText.length()) {
                                        pageStart += 14;
                                    } else {
                                        pageStart = 0;
                                        cartonState = -1;
                                    }
                                    actionFlag = 0;
                                }
                                break;
                            case 7:
                                {
                                    fillColorRect(graphics, 0, 0, 0, screenWidth, screenHeight);
                                    // The clip keeps text out of the top and bottom 11 pixels.
                                    graphics.setClip(0, 11, screenWidth, screenHeight - 22);
                                    graphics.setColor(255, 255, 255);
                                    int first = firstLine;
                                    for (int row = 0; row < 11 && first + row < textLines.length; row++) {
                                        graphics.drawString(textLines[first + row], 15, scrollY + row * 19, Graphics.TOP | Graphics.LEFT);
                                    }
                                    // scroll up; after one line height move on to the next line
                                    scrollY--;
                                    // Resetting from -8 to 11 moves the list by 19 pixels, one
                                    // row, while the first index moves down one, so the text seems
                                    // to keep scrolling smoothly.
                                    if (scrollY <= -8) {
                                        scrollY = 11;
                                        firstLine++;
                                        // The list ends once the first index passes the last line,
                                        // after every line has scrolled off.
                                        if (firstLine > textLines.length) {
                                            cartonState = -1;
                                            firstLine = 0;
                                        }
                                    }
                                    graphics.setClip(0, 0, screenWidth, screenHeight);
                                    break;
                                }
                            case 8:
                                stepCounter++;
                                if (stepCounter > 10) {
                                    cartonState = -1;
                                    stepCounter = 0;
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Runs one script line per frame; cartonIndex advances even if the command
                        // starts a new step.
                        System.out.println("carton_flag " + cartonIndex);
                        handleCommand(graphics, cartonLines[cartonIndex]);
                        cartonIndex++;
                    }
                    // The skip label is hidden while dialog fills the bottom panel.
                    if (cartonState != 6) {
                        drawOutlinedText(graphics, "跳过", 20, screenHeight - 20, 0, 16777215);
                    }
                    return;
                } catch (Exception e) {
                    System.out.println("paint carton " + e);
                    return;
                }
            case 6:
                drawCredits(graphics, infoPage);
                handleMenuInput();
                if (actionFlag == 1) {
                    actionFlag = 0;
                    processState(graphics);
                    return;
                }
                break;
            case 7: // number input screen
                drawPhoneInput(graphics);
                handleMenuInput();
                if (actionFlag == 1) {
                    actionFlag = 0;
                    processState(graphics);
                    return;
                }
                break;
            case 8:
                handleMenuInput();
                paintMenu(graphics);
                if (actionFlag == 1) {
                    System.out.println("enter");
                    logoImages = null;
                    menuImages = null;
                    // The chosen save entry starts scene menuIndex + 1, the same numbering that
                    // starts scene 1 from the title.
                    initCarton(menuIndex + 1);
                    actionFlag = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * A single line is centred; longer text shows two lines starting at listScroll.
     */
    private void drawMessageBox(Graphics graphics) {
        drawDialog(graphics, 3, screenHeight / 2 - 30, screenWidth - 6, 60);
        graphics.setColor(0);
        if (textLines.length == 1) {
            graphics.drawString(textLines[0], screenWidth / 2, screenHeight / 2 - 8, Graphics.TOP | Graphics.HCENTER);
        } else {
            for (int i = 0; i < 2; i++) {
                if (i + listScroll < textLines.length) {
                    graphics.drawString(textLines[i + listScroll], screenWidth / 2, screenHeight / 2 - 22 + i * 20, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        // more lines follow
        if (listScroll < textLines.length - 2) {
            graphics.drawImage(notifyImage, screenWidth / 2 - 3, screenHeight / 2 + 22, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Each call draws one frame; loadStep picks what happens: release at 1, animation from 1 to
     * 59, progress bar from 60, loading at 64, hand-over at 80.
     */
    private void drawLoadingScreen(Graphics graphics) {
        if (loadStep == 1) {
            releaseImages();
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (loadStep == 64) {
            // Loading runs while the progress bar is shown; sprites and images already loaded are
            // kept and not loaded again.
            cartonLines = loadCartonStrings(cartonNumber);
            try {
                if (mapSprites == null) {
                    mapSprites = loadSprites("/mapImage.bin", -1);
                }
                if (talkImage == null) {
                    talkImage = Image.createImage("/shuo.png");
                }
                if (dialogSprite == null) {
                    dialogSprite = new Sprite(Image.createImage("/dialog.png"));
                }
            } catch (Exception e) {
                // images that fail to load stay null
            }
            if (thingSprites == null) {
                thingSprites = loadSprites("mapThing.bin", -1);
            }
            if (headImages == null) {
                headImages = loadImages("head.bin", -1);
            }
        }

        if (loadStep > 0 && loadStep < 60) {
            if (loadStep > 20) {
                graphics.drawImage(loadingImages[0], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            // {image, x, start y, speed}
            int[][] falling = {{1, -3, -173, 10}, {0, 30, -200, 8}, {1, 50, -180, 15}, {0, 80, -210, 5}, {1, 107, -160, 12},
                    {0, 150, -190, 20}};
            int[][] rising = {{1, 20, 208, 15}, {0, 60, 230, 17}, {1, 90, 200, 10}, {0, 124, 210, 20}, {1, 150, 197, 6},
                    {0, 170, 200, 10}};
            for (int i = 0; i < 6; i++) {
                graphics.drawImage(loadingImages[falling[i][0] + 1], falling[i][1], falling[i][2] + loadStep * falling[i][3], Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(loadingImages[rising[i][0] + 1], rising[i][1], rising[i][2] - loadStep * rising[i][3], Graphics.TOP | Graphics.LEFT);
            }
        }

        if (loadStep >= 60) {
            graphics.setColor(16777215);
            graphics.drawString("加载中", screenWidth / 2, screenHeight / 2 - 10, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(16629506);
            // The bar grows by 5 pixels per frame: at loadStep 70 it is 100 * 10 / 20 = 50 pixels
            // long.
            graphics.drawLine(screenWidth / 2 - 50, screenHeight / 2 + 10,
                    screenWidth / 2 - 50 + 100 * (loadStep - 60) / 20, screenHeight / 2 + 10);
        }

        loadStep++;
        // After frame 79, control passes to the scene state with cartonState -1, so the next paint
        // runs the first script line.
        if (loadStep >= 80) {
            loadStep = 0;
            gameState = 9;
            cartonState = -1;
        }
    }

	/*
	 * Drives a script-controlled isometric scene on a MIDP canvas. handleCommand parses tagged command
	 * strings with fixed-width numeric fields and updates the camera, the 15-slot actor table
	 * cartonActors, the music and the script phase held in cartonState. loadMap2 must run before
	 * commands that place actors or the camera, because it sets mapRows, which every isometric
	 * coordinate formula uses. paintCartons draws each occupied slot from per-kind frame tables and
	 * advances its tick; in phase 5 it counts down repeat counts and sets cartonState to -1 when one
	 * runs out. paintIntro plays a timed intro and sets gameState to 1 when done, and paintMenu draws
	 * the stage list.
	 */


    // Script command: a two-character tag followed by fixed-width fields
    private void handleCommand(Graphics graphics, String command) {
        // Each tag is tested in its own if, but only one can match. Any parse, index or null
        // failure is only printed, so a malformed command can leave some fields already changed,
        // for example a new map loaded by /I with the camera not yet moved.
        try {
            System.out.println(command);
            String tag;
            // /B splits everything after the third character into nine-character names, with the
            // last name taking whatever is left over.
            if ((tag = command.substring(0, 2)).equals("/B")) {

                String names = command.substring(3, command.length());

                // Rounds up the count: a 20-character tail gives 3 names, [0,9), [9,18) and
                // [18,20), while 18 characters give exactly 2 and an empty tail gives none.
                if (names.length() % 9 == 0) {
                    textLines = new String[names.length() / 9];
                } else {
                    textLines = new String[names.length() / 9 + 1];
                }
                for (int i = 0; i < textLines.length; i++) {
                    if (i != textLines.length - 1) {
                        textLines[i] = names.substring(i * 9, i * 9 + 9);
                    } else {
                        textLines[i] = names.substring(i * 9, names.length());
                    }
                }
                // A value of -1 means no song is playing, so stopMusic is skipped.
                if (currentSong != -1) {
                    stopMusic();
                }

                scrollY = 100;
                cartonState = 7;

            }
            if (tag.equals("/I")) {
                // Fields are two-digit numbers at offsets 3, 6 and 9, for example "/I 01 05 07"
                // loads map 1 and centres on cell (5,7).
                int mapNumber = Integer.parseInt(command.substring(3, 5));
                this.loadMap2(mapNumber);
                int cx = Integer.parseInt(command.substring(6, 8));
                int cy = Integer.parseInt(command.substring(9, 11));
                // Isometric projection with 15-pixel columns and 8-pixel rows: for cx=5, cy=7 and
                // mapRows=40, cameraX=(13)*15-88=107 and cameraY=(20-5+7)*8-102=74. It uses the
                // mapRows that loadMap2 has just set.
                this.cameraX = (cx + cy + 1) * 15 - this.screenWidth / 2;
                this.cameraY = (mapRows / 2 - (cx) + cy) * 8 - this.screenHeight / 2;
                System.out.println("SCREEN_X = " + this.cameraX + " SCREEN_Y = " + this.cameraY);

                cartonState = 0;
                this.paintMap(bufferGraphics);

                graphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                System.out.println("carton_index " + cartonNumber + " gataIndex " + mode);
                // Chooses the song from cartonNumber and, for value 1, also from the map number.
                if (cartonNumber == 1) {
                    if (mapNumber == 1) {
                        this.playMusic(0);
                    } else if (mapNumber == 2) {
                        this.playMusic(3);
                    }
                } else if (cartonNumber == 2) {
                    this.playMusic(0);
                }else if ((cartonNumber >= 3) && (cartonNumber <= 5)) {
                    this.playMusic(3);
                } else if (cartonNumber == 7) {
                    this.playMusic(0);
                } else if (cartonNumber == 8) {
                    this.playMusic(3);
                } else {
                    this.playMusic(1);
                }

            }
            if (command.substring(0, 2).equals("/E")) {
                this.cartonIndex = -1;
                this.mode = Integer.parseInt(command.substring(3, 5));
                // Ending a scene empties all 15 actor slots before gameState changes.
                for (int i = 0; i < 15; i++) {
                    cartonActors[i] = null;
                }
                stopMusic();
                gameState = 2;

                // Mode 99 starts the next round instead: it raises difficulty, releases images,
                // resets the counters and goes to gameState 7 with a 10-entry menu.
                if (this.mode == 99) {
                    this.mode = 1;
                    this.stateCode = 0;
                    this.prompt = null;
                    this.menuSlide = 0;
                    this.releaseImages();
                    this.outcome = 0;

                    this.difficulty++;

                    gameState = 7;
                    this.phoneDigits =  new int[]{1, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1};
                    this.digitCount = 0;
                    menuSize = 10;
                    menuIndex = 0;
                    nextRound = true;
                }
            }
            if (command.substring(0, 2).equals("/D")) {

                // The slot must be 0 to 14.
                String tagTmp = command.substring(3, 5);
                int slot = Integer.parseInt(tagTmp);

                tagTmp = command.substring(6, 8);
                int type = Integer.parseInt(tagTmp);
                tagTmp = command.substring(9, 11);
                int cx = Integer.parseInt(tagTmp);
                tagTmp = command.substring(12, 14);
                int cy = Integer.parseInt(tagTmp);
                // The Actor gets the map's row count so it can place itself on the isometric grid.
                cartonActors[slot] = new Actor(type, cx, cy, 2, this.mapRows);

                loadActorSprites(type);
                graphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                paintCartons(graphics);

            }
            if ((command.substring(0, 2).equals("/H"))) {
                int slot = Integer.parseInt(command.substring(3, 5));
                // A slot number of 15 or more clears every slot and also nulls actorSprites for
                // indexes 0 to 14, which are kinds, so all those sprite sets must be reloaded
                // before they are drawn again; a single slot clear keeps its sprites.
                if (slot >= 15) {
                    for (int i = 0; i < 15; i++) {
                        cartonActors[i] = null;
                        actorSprites[i] = null;
                    }
                    System.gc();
                } else {
                    cartonActors[slot] = null;
                }
            }
            if ((tag = command.substring(0, 2)).equals("/M")) {
                System.out.println("sprite /M");

                int slot = Integer.parseInt(command.substring(3, 5));
                int x = Integer.parseInt(command.substring(6, 8));
                int y = Integer.parseInt(command.substring(9, 11));
                // The speed is a single digit at offset 12.
                int speed = Integer.parseInt(command.substring(12, 13));
                System.out.println("sprite /M");
                // Target cell converted with the same column and row formulas as the camera: x 3
                // and y 4 with mapRows 40 give column 8 and row 21.
                cartonActors[slot].targetCol = x + y + 1;
                cartonActors[slot].targetRow = mapRows / 2 - (x) + y;
                cartonActors[slot].walkSpeed = speed;
                cartonActors[slot].anim = 1;

                walkingSlot = slot;
                cartonState = 4;

            }
            // /A sets a slot's animation row (one digit) and a repeat count (one digit), then
            // enters phase 5, in which paintCartons counts the repeats down.
            if (command.substring(0, 2).equals("/A")) {

                int slot = Integer.parseInt(command.substring(3, 5));
                int row = Integer.parseInt(command.substring(6, 7));
                int times = Integer.parseInt(command.substring(8, 9));
                // anim selects the animation row within the actor's facing, and repeats is the
                // number of full loops to play.
                cartonActors[slot].anim = row;
                cartonActors[slot].repeats = times;
                graphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                paintCartons(graphics);
                cartonState = 5;
            }
            // The message text runs from offset 6 to the end of the command.
            if (command.substring(0, 2).equals("/T")) {
                this.actionFlag = 0;
                headIndex = Integer.parseInt(command.substring(3, 5));
                dialogText = command.substring(6, command.length());
                System.out.println(dialogText);
                cartonState = 6;
            }
            // /S only moves the camera and repaints the map and actors, without loading a map.
            if (command.substring(0, 2).equals("/S")) {
                int cx = Integer.parseInt(command.substring(3, 5));
                int cy = Integer.parseInt(command.substring(6, 8));
                // Same projection as /I, using the current map's mapRows.
                this.cameraX = (cx + cy + 1) * 15 - this.screenWidth / 2;
                this.cameraY = (mapRows / 2 - (cx) + cy) * 8 - this.screenHeight / 2;
                cartonState = 8;
                this.paintMap(bufferGraphics);

                graphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                paintCartons(graphics);

            }
        } catch (Exception e) {
            System.out.println("sprite carton string" + e);
        }

    }

    /**
     * Called once per displayed frame, this draws every occupied slot at its pixel position minus
     * the camera and advances its tick. Facings 1 to 3 use frame row (facing-1)*3+anim, or *2 for
     * the beautyFrames kinds, and facing 4 uses a fixed row block drawn mirrored. An exception
     * stops the rest of the slots for that frame.
     */
    private void paintCartons(Graphics graphics) {
        try {
            for (int i = 0; i < 15; i++) {
                if (cartonActors[i] != null) {
                    // Kind 0 has two paths: normal looping rows, or anim 2, which shows a still
                    // frame plus a blinking bar.
                    if (cartonActors[i].kind == 0) {
                        if (cartonActors[i].anim != 2) {
                            if (cartonActors[i].facing == 4) {
                                this.drawSprite(graphics, actorSprites[cartonActors[i].kind][heroFrames[6 + cartonActors[i].anim][cartonActors[i].tick]], cartonActors[i].pixelX - this.cameraX, cartonActors[i].pixelY - this.cameraY, Sprite.TRANS_MIRROR);
                            } else {
                                this.drawSprite(graphics, actorSprites[cartonActors[i].kind][heroFrames[(cartonActors[i].facing - 1) * 3 + cartonActors[i].anim][cartonActors[i].tick]], cartonActors[i].pixelX - this.cameraX, cartonActors[i].pixelY - this.cameraY, Sprite.TRANS_NONE);
                            }
                            // With anim 3 the tick only moves from 1 to 2; at 0 or 2 it stays
                            // put, so the frame holds.
                            if ((cartonActors[i].anim != 3) || (cartonActors[i].tick == 1)) {
                                cartonActors[i].tick++;
                            }
                            // At the end of a loop in phase 5, repeats counts down: repeats of 3
                            // plays three full loops, then the actor falls back to anim 0 and
                            // the phase ends with -1.
                            if (cartonActors[i].tick >= (heroFrames[(cartonActors[i].facing == 4 ? 6 : (cartonActors[i].facing - 1) * 3) + cartonActors[i].anim].length)) {
                                cartonActors[i].tick = 0;
                                if (cartonState == 5) {
                                    cartonActors[i].repeats--;

                                    if (cartonActors[i].repeats == 0) {
                                        System.out.println("carton act time == 0");
                                        cartonActors[i].anim = 0;
                                        cartonActors[i].tick = 0;
                                        cartonState = -1;
                                    }
                                }
                            }
                        } else if (cartonActors[i].anim == 2) {
                            // Anim 2 draws the first frame of row (facing-1)*4, or row 8 at facing
                            // 4.
                            if (cartonActors[i].facing == 4) {
                                this.drawSprite(graphics, actorSprites[0][heroFrames[8][0]], cartonActors[i].pixelX - this.cameraX, cartonActors[i].pixelY - this.cameraY, Sprite.TRANS_MIRROR);
                            } else {
                                this.drawSprite(graphics, actorSprites[0][heroFrames[(cartonActors[i].facing - 1) * 4][0]],
                                        cartonActors[i].pixelX - this.cameraX, cartonActors[i].pixelY - this.cameraY, Sprite.TRANS_NONE);
                            }
                            // A 40 by 40 clip sits 20 pixels left of and 70 above the actor; the
                            // bar image is shifted 40 pixels on odd ticks so its halves alternate,
                            // and the clip is then restored to the full screen.
                            graphics.setClip(cartonActors[i].pixelX - this.cameraX - 20, cartonActors[i].pixelY
                                    - this.cameraY - 70, 40, 40);
                            graphics.drawImage(talkImage, cartonActors[i].pixelX - this.cameraX - 20 - 40 * (cartonActors[i].tick % 2), cartonActors[i].pixelY - this.cameraY - 70, Graphics.LEFT | Graphics.TOP);
                            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                            cartonActors[i].tick++;
                            // The blink lasts repeats*2 frames, so repeats 3 shows each half three
                            // times, and then clears anim, repeats and the phase.
                            if (cartonActors[i].tick >= (cartonActors[i].repeats * 2)) {
                                cartonActors[i].anim = 0;
                                cartonActors[i].tick = 0;
                                cartonState = -1;
                                cartonActors[i].repeats = 0;
                            }

                        }
                    }
                    // Kinds 1 and 5 loop forever over beautyFrames and never count down repeats.
                    if (cartonActors[i].kind == 1) {

                        if (cartonActors[i].facing == 4) {
                            this.drawSprite(graphics, actorSprites[cartonActors[i].kind][beautyFrames[4 + cartonActors[i].anim][cartonActors[i].tick]], cartonActors[i].pixelX - this.cameraX, cartonActors[i].pixelY - this.cameraY, Sprite.TRANS_MIRROR);
                        } else {
                            this.drawSprite(graphics, actorSprites[cartonActors[i].kind][beautyFrames[(cartonActors[i].facing - 1) * 2 + cartonActors[i].anim][cartonActors[i].tick]], cartonActors[i].pixelX - this.cameraX, cartonActors[i].pixelY - this.cameraY, Sprite.TRANS_NONE);
                        }
                        cartonActors[i].tick++;
                        if (cartonActors[i].tick >= (beautyFrames[(cartonActors[i].facing == 4 ? 4 : (cartonActors[i].facing - 1) * 2) + cartonActors[i].anim].length)) {
                            cartonActors[i].tick = 0;
                        }
                    }
                    // Kind 5 picks its drawn row by anim alone, at every facing.
                    if (cartonActors[i].kind == 5) {
                        if (cartonActors[i].facing == 4) {
                            this.drawSprite(graphics, actorSprites[cartonActors[i].kind][beautyFrames[cartonActors[i].anim][cartonActors[i].tick]], cartonActors[i].pixelX - this.cameraX, cartonActors[i].pixelY - this.cameraY, Sprite.TRANS_MIRROR);
                        } else {
                            this.drawSprite(graphics, actorSprites[cartonActors[i].kind][beautyFrames[cartonActors[i].anim][cartonActors[i].tick]], cartonActors[i].pixelX - this.cameraX, cartonActors[i].pixelY - this.cameraY, Sprite.TRANS_NONE);
                        }
                        cartonActors[i].tick++;
                        if (cartonActors[i].tick >= (beautyFrames[cartonActors[i].anim].length)) {
                            cartonActors[i].tick = 0;
                        }
                    }

                    if (cartonActors[i].kind == 2) {

                        int shift = 0;
                        if (cartonActors[i].facing == 1) {
                            if (cartonActors[i].anim == 2) {
                                graphics.setColor(0xff0000);
                                // Health-style bar 3 pixels high, 15 left and 57 above the actor,
                                // with width 30*(300+66*repeats)/500: repeats 0 gives 18 pixels and
                                // repeats 3 gives 14940/500=29.
                                graphics.fillRect(cartonActors[i].pixelX - this.cameraX - 15, cartonActors[i].pixelY - this.cameraY - 16 - 41, 30 * (300 + 66 * cartonActors[i].repeats) / 500, 3);
                                graphics.setColor(0x0);
                                graphics.drawRect(cartonActors[i].pixelX - this.cameraX - 15, cartonActors[i].pixelY - this.cameraY - 16 - 41, 30 * (300 + 66 * cartonActors[i].repeats) / 500, 3);
                                // While the bar shows, the sprite is drawn 10 pixels to the right.
                                shift = 10;
                            }
                        }
                        if (cartonActors[i].facing == 4) {
                            this.drawSprite(graphics, actorSprites[cartonActors[i].kind][kingFrames[6 + cartonActors[i].anim][cartonActors[i].tick]], cartonActors[i].pixelX - this.cameraX, cartonActors[i].pixelY - this.cameraY, Sprite.TRANS_MIRROR);
                        } else {
                            this.drawSprite(graphics, actorSprites[cartonActors[i].kind][kingFrames[(cartonActors[i].facing - 1) * 3 + cartonActors[i].anim][cartonActors[i].tick]], cartonActors[i].pixelX - this.cameraX + shift, cartonActors[i].pixelY - this.cameraY, Sprite.TRANS_NONE);
                        }

                        cartonActors[i].tick++;
                        if (cartonActors[i].tick >= kingFrames[(cartonActors[i].facing == 4 ? 6 : (cartonActors[i].facing - 1) * 3) + cartonActors[i].anim].length) {
                            cartonActors[i].tick = 0;
                            if (cartonState == 5) {
                                cartonActors[i].repeats--;

                                if (cartonActors[i].repeats == 0) {
                                    System.out.println("carton act time == 0");
                                    cartonActors[i].anim = 0;
                                    cartonActors[i].tick = 0;
                                    cartonState = -1;
                                }
                            }
                        }

                    }
                    // These kinds share monsterFrames and the same phase-5 countdown as kind 0.
                    if (cartonActors[i].kind == 3 || cartonActors[i].kind == 6 || cartonActors[i].kind == 7 || cartonActors[i].kind == 8 || cartonActors[i].kind == 11) {

                        if (cartonActors[i].facing == 4) {
                            this.drawSprite(graphics, actorSprites[cartonActors[i].kind][monsterFrames[6 + cartonActors[i].anim][cartonActors[i].tick]], cartonActors[i].pixelX - this.cameraX, cartonActors[i].pixelY - this.cameraY, Sprite.TRANS_MIRROR);
                        } else {
                            this.drawSprite(graphics, actorSprites[cartonActors[i].kind][monsterFrames[(cartonActors[i].facing - 1) * 3 + cartonActors[i].anim][cartonActors[i].tick]], cartonActors[i].pixelX - this.cameraX, cartonActors[i].pixelY - this.cameraY, Sprite.TRANS_NONE);
                        }

                        cartonActors[i].tick++;
                        if (cartonActors[i].tick >= monsterFrames[(cartonActors[i].facing == 4 ? 6 : (cartonActors[i].facing - 1) * 3) + cartonActors[i].anim].length) {
                            cartonActors[i].tick = 0;
                            if (cartonState == 5) {
                                cartonActors[i].repeats--;

                                if (cartonActors[i].repeats == 0) {
                                    System.out.println("carton act time == 0");
                                    cartonActors[i].anim = 0;
                                    cartonActors[i].tick = 0;
                                    cartonState = -1;
                                }
                            }
                        }
                    }
                    // Static kinds always draw sprite frame 0 and keep no tick.
                    if (cartonActors[i].kind == 4 || cartonActors[i].kind == 12 || cartonActors[i].kind == 13) {
                        this.drawSprite(graphics, actorSprites[cartonActors[i].kind][0], cartonActors[i].pixelX - this.cameraX, cartonActors[i].pixelY - this.cameraY, Sprite.TRANS_NONE);
                    }
                    // Kinds 9 and 10 alternate frames 0 and 1 of their sprite array directly,
                    // without a frame table.
                    if (cartonActors[i].kind == 9) {
                        this.drawSprite(graphics, actorSprites[9][cartonActors[i].tick], cartonActors[i].pixelX - this.cameraX, cartonActors[i].pixelY - this.cameraY, Sprite.TRANS_NONE);
                        cartonActors[i].tick++;
                        if (cartonActors[i].tick >= 2) {
                            cartonActors[i].tick = 0;
                        }
                    }
                    if (cartonActors[i].kind == 10) {
                        this.drawSprite(graphics, actorSprites[10][cartonActors[i].tick], cartonActors[i].pixelX - this.cameraX, cartonActors[i].pixelY - this.cameraY, Sprite.TRANS_NONE);
                        cartonActors[i].tick++;
                        if (cartonActors[i].tick >= 2) {
                            cartonActors[i].tick = 0;
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("paint_carton_people " + e);
        }

    }

    

    /**
     * Loads map resource /map<index>.dat, builds the isometric grid layers and feeds the tile data
     * to setTile. Later commands depend on the mapRows and mapCols it sets.
     */
    private void loadMap2(int index) {
        try {

            // A missing resource or a short file fails inside the try and is only printed.
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/map" + index + ".dat"));

            // The file begins with two ints, width then height, followed by width*height ints.
            int w = in.readInt();
            int h = in.readInt();

            // All values are read before any field changes, so a read failure leaves the previous
            // map in place.
            int temp[][] = new int[h][w];
            for (int i = 0; i < h; i++) {
                for (int k = 0; k < w; k++) {
                    temp[i][k] = in.readInt();
                }
            }
            in.close();
            this.mode = index;
            mapWidth = w;
            mapHeight = h;
            // Converts pixel size to grid cells of 15 by 8 pixels: width 20 with tileWidth 30
            // gives 40 columns.
            mapCols = mapWidth * tileWidth / 15;
            mapRows = mapHeight * tileHeight / 8;

            tileMap = new byte[mapHeight][mapWidth];
            // The extra row and column let the border marking write index mapCols, reached by
            // mapCols - m when m is 0.
            map = new byte[2][mapRows + 1][mapCols + 1];

            // Cells outside the diamond-shaped isometric area are marked -2
            for (int i = 0; i < mapRows; i++) {
                // Only indexes below mapRows and mapCols are set to -1 and 0 here; the extra row
                // and column keep the 0 from allocation.
                for (int k = 0; k < mapCols; k++) {
                    map[0][i][k] = -1;
                    map[1][i][k] = 0;
                }
                // Above the middle row the margin shrinks as i grows: with 40 columns, row 0 marks
                // columns 0 to 19 and 21 to 40, leaving only column 20, and row 19 marks only 0
                // and 40. The middle row is left full.
                if (i < mapRows / 2) {
                    for (int m = 0; m <= mapCols / 2 - (i + 1); m++) {
                        map[0][i][m] = -2;
                        map[0][i][mapCols - m] = -2;
                    }
                } else if (i > mapRows / 2) {
                    // Below the middle the margin grows again: row 21 marks columns 0 and 40, and
                    // row 39 marks 0 to 18 on each side.
                    for (int m = 0; m <= i - mapCols / 2 - 1; m++) {
                        map[0][i][m] = -2;
                        map[0][i][mapCols - m] = -2;
                    }
                }
            }

            for (int i = 0; i < mapHeight; i++) {
                for (int k = 0; k < mapWidth; k++) {
                    // Bits 0 to 4 of each value go to tileMap, and bits 5 to 9 go to setTile.
                    tileMap[i][k] = (byte) (temp[i][k] & 31);
                    if (isTrapTile(tileMap[i][k])) {
                        // Tile (column k, row i) maps to grid row mapRows/2-k+i and column k+i+1,
                        // the same projection as the camera; a cell already marked 5 is not
                        // overwritten with 6.
                        if (map[1][mapRows / 2 - (k) + i][k + i + 1] != 5) {
                            map[1][mapRows / 2 - (k) + i][k + i + 1] = 6;
                            if (tileMap[i][k] == 32 || tileMap[i][k] == 33 || tileMap[i][k] == 34) {
                                map[1][mapRows / 2 - (k) + i + 1][k + i + 1] = 6;
                                map[1][mapRows / 2 - (k) + i - 1][k + i + 1] = 6;
                                map[1][mapRows / 2 - (k) + i][k + i + 1 + 1] = 6;
                                map[1][mapRows / 2 - (k) + i][k + i + 1 - 1] = 6;

                            }

                        }

                    }

                    setTile(k, i, (byte) ((temp[i][k] >> 5) & 31));
                }
            }
            System.out.println("map_num = " + index);
        } catch (Exception e) {
            System.out.println("init carton map " + e);
        }

    }

    /**
     * On each call it draws only at counter values 0, 30 and 90, filling the screen white before
     * each image, and leaves the Graphics alone otherwise. It must not run again after it finishes
     * unless introImages is reloaded.
     */
    private void paintIntro(Graphics graphics) {
        graphics.setColor(0xffffff);
        if (introTick == 0) {
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.introImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        if (introTick == 30) {
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.introImages[1], 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        if (introTick == 90) {
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.introImages[2], 15, 37, Graphics.LEFT | Graphics.TOP);
        }
        // At 120 calls the intro ends, gameState becomes 1 with a six-entry menu, and the images
        // are released.
        introTick++;
        if (introTick == 120) {
            introTick = 0;
            gameState = 1;
            this.menuIndex = 0;
            this.menuSize = 6;
            this.introImages = null;
        }

    }

    /**
     * Draws a light blue background, an inset dialog frame and nine fixed stage titles 20 pixels
     * apart starting at y=10, so the last title sits at y=170.
     */
    private void paintMenu(Graphics graphics) {

        graphics.setColor(0xb2f3fd);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.drawDialog(graphics, 15, 0, this.screenWidth - 30, this.screenHeight);

        String titles[] = new String[]{"唐三藏遇难", "说死龟丞相",
                    "飞艇闯东海", "直飞南天门", "南天门事件", "唐三藏救徒", "大战老虫妖", "大大闹天宫", "再修前世缘"};
            // The first savedScene titles are drawn in blue and the rest in black, so savedScene
            // must stay between 0 and 9.
            for (int j = 0; j < savedScene; j++) {
                graphics.setColor(0xff);
                graphics.drawString(titles[j], this.screenWidth / 2, 10 + 20 * j, Graphics.TOP
                        | Graphics.HCENTER);
            }
            for (int j = savedScene; j < 9; j++) {
                graphics.setColor(0x0);
                graphics.drawString(titles[j], this.screenWidth / 2, 10 + 20 * j, Graphics.TOP
                        | Graphics.HCENTER);
            }
            // The selected title is redrawn over its row in red with an outline; menuIndex must be
            // 0 to 8.
            this.drawOutlinedText(graphics, titles[this.menuIndex], this.screenWidth / 2, 10 + 20 * this.menuIndex, 0, 0xff0000);
        
       
    }

	/*
	 * Draws the tile map and the actors on it onto a Canvas, with cameraX/cameraY as the top-left
	 * corner of the view in map pixels. paintMap clears the screen, draws the ground layer from
	 * tileMap in an isometric layout and, when gameState is 9, the terrain objects of map[0].
	 * paintWorld walks the visible cells of map[0] in row-major order, so later rows overdraw earlier
	 * ones, and picks what to draw from each cell code: the player (41), pickups (37–39), enemies (45
	 * and up) or filler ground (-2). Every sprite goes through drawSprite, which anchors at bottom
	 * centre and sets a transform on the shared Sprite. Animation counters such as tick, attackStep
	 * and skillTimer advance inside the paint pass, so each repaint is also one animation step.
	 */


	private void paintMap(Graphics g) {
		try {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// isometric layout: each row starts further right and down, each column steps right and up
			int rowX = 0;
			// Rows start from the bottom-left so that each column step goes up: row r, column c
			// lands at (15r + 15c, base + 8r - 8c); e.g. r=2, c=1 gives (45, base + 8).
			int rowY = mapHeight * tileHeight / 2;

			for (int row = 0; row < mapHeight; ++row) {
				for (int col = 0; col < mapWidth; ++col) {
					byte tile = tileMap[row][col];
					int tileX = rowX + col * 15;
					int tileY = rowY - col * 8;
					// Cells outside the view, extended by 30 px horizontally and 16 px vertically,
					// are skipped; the margin lets sprites that overhang a tile's anchor still
					// appear at the edges.
					if (tileX >= cameraX - 30
							&& tileX <= cameraX + screenWidth + 30
							&& tileY >= cameraY - 16
							&& tileY <= cameraY + screenHeight + 16) {
						// Decodes the sign-encoded entry; e.g. v = -105 gives -v/100 = 1, index
						// -(100 + v) = 5, transform 1 (TRANS_MIRROR_ROT180). The +15/+8 turns the
						// cell corner into the bottom-centre anchor drawSprite expects.
						if (groundIndex[tile - 1] >= 0) {
							drawSprite(g, mapSprites[groundIndex[tile - 1]], tileX
									- cameraX + 15, tileY - cameraY + 8, Sprite.TRANS_NONE);
						} else if (-1 * groundIndex[tile - 1] / 100 == 0) {
							drawSprite(g, mapSprites[-1 * groundIndex[tile - 1]],
									tileX - cameraX + 15, tileY - cameraY + 8, Sprite.TRANS_MIRROR);
						} else if (-1 * groundIndex[tile - 1] / 100 == 1) {
							drawSprite(g, mapSprites[-1
									* (100 + groundIndex[tile - 1])], tileX
									- cameraX + 15, tileY - cameraY + 8, Sprite.TRANS_MIRROR_ROT180);
						} else if (-1 * groundIndex[tile - 1] / 100 == 2) {
							drawSprite(g, mapSprites[-1
									* (200 + groundIndex[tile - 1])], tileX
									- cameraX + 15, tileY - cameraY + 8, Sprite.TRANS_ROT180);
						}
					}
				}
				rowX += 15;
				rowY += 8;
			}

			// The object layer is drawn here only in state 9, with the same window and cell rules
			// as paintWorld but limited to terrain objects.
			if (gameState == 9) {
				int lastRow;
				// Visible window in cells: e.g. cameraY = 40 gives rows 4 up to, but not
				// including, 34 (244 / 8 + 4), and cameraX = 30 gives columns 2 up to 16 ((30 +
				// 176 + 19) / 15 + 1); the ends are clamped to the map size and the loops exclude
				// them.
				if ((lastRow = (cameraY + screenHeight) / 8 + 4) >= mapRows) {
					lastRow = mapRows;
				}

				int lastCol;
				if ((lastCol = (cameraX + screenWidth + 19) / 15 + 1) >= mapCols) {
					lastCol = mapCols;
				}

				int firstRow;
				if ((firstRow = cameraY / 8 - 1) < 0) {
					firstRow = 0;
				}

				int firstCol;
				if ((firstCol = cameraX / 15) < 0) {
					firstCol = 0;
				}

				for (int row = firstRow; row < lastRow; ++row) {
					for (int col = firstCol; col < lastCol; ++col) {
						byte tile;
						if ((tile = map[0][row][col]) != -1 && tile != -2) {
							if (!isTerrainTile(tile)) {
								continue;
							}

							// These four codes get a second sprite 8 px lower, drawn first so the
							// main sprite covers it.
							if (tile == 4 || tile == 14 || tile == 15
									|| tile == 16) {
								drawSprite(g, thingSprites[itemIndex[tile - 1]],
										0 + col * 15 - cameraX, 0 + row * 8 - cameraY + 8, Sprite.TRANS_NONE);
							}

							if (itemIndex[tile - 1] < 0) {
								drawSprite(
										g,
										thingSprites[-1 * itemIndex[tile - 1]],
										0 + col * 15 - cameraX, 0 + row * 8 - cameraY, Sprite.TRANS_MIRROR);

							} else {
								drawSprite(g,
										thingSprites[itemIndex[tile - 1]], 0
												+ col * 15 - cameraX, 0 + row * 8
												- cameraY, Sprite.TRANS_NONE);
							}
						} else {
							if (tile != -2) {
								continue;
							}

							int groundTile;
							// Filler ground depends on mode: 3–5 use code 4, 6, 7, 11 and 12 use
							// code 5, everything else code 1. The groundIndex entry is used
							// directly as an index, so these codes need non-negative entries.
							if (mode >= 3 && mode <= 5) {
								groundTile = 4;
							} else if (mode != 6 && mode != 7 && mode != 11
									&& mode != 12) {
								groundTile = 1;
							} else {
								groundTile = 5;
							}

							drawSprite(g, mapSprites[groundIndex[groundTile - 1]], 0
									+ col * 15 - cameraX, 0 + row
									* 8 - cameraY + 8, Sprite.TRANS_NONE);
						}
					}
				}
			}

		} catch (Exception e) {
			// Any exception aborts the rest of this frame's map drawing; it is only logged.
			System.out.println("sss " + e);
		}
	}

	private static void drawSprite(Graphics g, Sprite sprite, int x, int y,
								   int transform) {
		// A transform of -1 keeps whatever transform the shared Sprite last had; any other value
		// stays set on the Sprite for later callers.
		if (transform != -1) {
			sprite.setTransform(transform);
		}

		// (x, y) becomes the bottom-centre of the sprite, so tall sprites grow upward from their
		// cell.
		sprite.setPosition(x - sprite.getWidth() / 2, y - sprite.getHeight());
		sprite.paint(g);
	}

	private void paintWorld(Graphics g) {
		for (int i = 0; i < 5; ++i) {
			// Markers are drawn only when their pixel position is strictly inside the screen.
			if (bossX[i] != 0 && bossX[i] * 15 - cameraX > 0
					&& bossX[i] * 15 - cameraX < screenWidth
					&& bossY[i] * 8 - cameraY > 0
					&& bossY[i] * 8 - cameraY < screenHeight) {
				// The 33x17 clip shows one frame of a two-frame horizontal strip; shifting the
				// image left by 33 when animTick / 4 is odd switches frames every 4 ticks.
				g.setClip(bossX[i] * 15 - cameraX - 16, bossY[i] * 8 - cameraY
						- 8, 33, 17);
				g.drawImage(markerImage, bossX[i] * 15 - cameraX - 16
						- animTick / 4 % 2 * 33, bossY[i] * 8 - cameraY - 8, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, screenWidth, screenHeight);
			}
		}

		int lastRow;
		if ((lastRow = (cameraY + screenHeight) / 8 + 4) >= mapRows) {
			lastRow = mapRows;
		}

		int lastCol;
		if ((lastCol = (cameraX + screenWidth + 19) / 15 + 1) >= mapCols) {
			lastCol = mapCols;
		}

		int firstRow;
		if ((firstRow = cameraY / 8 - 1) < 0) {
			firstRow = 0;
		}

		int firstCol;
		if ((firstCol = cameraX / 15) < 0) {
			firstCol = 0;
		}

		for (int row = firstRow; row < lastRow; ++row) {
			for (int col = firstCol; col < lastCol; ++col) {
				// The try is per cell, so a bad index in one cell skips only that cell instead of
				// the rest of the scene.
				try {
					byte tile;
					if ((tile = map[0][row][col]) != -1 && tile != -2) {
						if (isTerrainTile(tile)) {
							if (tile == 4 || tile == 14 || tile == 15
									|| tile == 16) {
								drawSprite(g, thingSprites[itemIndex[tile - 1]],
										0 + col * 15 - cameraX, 0 + row * 8
												- cameraY + 8, Sprite.TRANS_NONE);
							}

							if (itemIndex[tile - 1] < 0) {
								drawSprite(g,
										thingSprites[-1 * itemIndex[tile - 1]],
										0 + col * 15 - cameraX, 0 + row * 8
												- cameraY, Sprite.TRANS_MIRROR);
							} else {
								drawSprite(g,
										thingSprites[itemIndex[tile - 1]], 0
												+ col * 15 - cameraX, 0 + row
												* 8 - cameraY, Sprite.TRANS_NONE);
							}
						} else if (tile == 41) {
							int drawY;
							int drawX;
							int transform;
							Sprite sprite;
							// Kinds 10 and 9 use a two-frame loop (tick 0, 1) from their own
							// actorSprites row, mirrored when facing is 3. Label l1 lets the cast
							// branch jump straight to the staffPhase overlay.
							l1: if (units[0].kind == 10) {
								if (units[0].facing != 3) {
									drawSprite(g, actorSprites[10][units[0].tick],
											units[0].pixelX - cameraX,
											units[0].pixelY - cameraY, Sprite.TRANS_NONE);
								} else {
									drawSprite(g, actorSprites[10][units[0].tick],
											units[0].pixelX - cameraX,
											units[0].pixelY - cameraY, Sprite.TRANS_MIRROR);
								}

								++units[0].tick;
								if (units[0].tick >= 2) {
									units[0].tick = 0;
								}
							} else {
								if (units[0].kind == 9) {
									if (units[0].facing != 3) {
										drawSprite(g,
												actorSprites[9][units[0].tick],
												units[0].pixelX - cameraX,
												units[0].pixelY - cameraY, Sprite.TRANS_NONE);
									} else {
										drawSprite(g,
												actorSprites[9][units[0].tick],
												units[0].pixelX - cameraX,
												units[0].pixelY - cameraY, Sprite.TRANS_MIRROR);
									}

									++units[0].tick;
									if (units[0].tick >= 2) {
										units[0].tick = 0;
									}
								} else if (units[0].anim == 3) {
									if (units[0].facing == 4) {
										sprite = castSprites[castFrames[2][units[0].tick]];
										drawX = units[0].pixelX - cameraX;
										drawY = units[0].pixelY - cameraY + 10;
										transform = Sprite.TRANS_MIRROR;
									} else {
										sprite = castSprites[castFrames[units[0].facing - 1][units[0].tick]];
										drawX = units[0].pixelX - cameraX;
										drawY = units[0].pixelY - cameraY + 10;
										transform = Sprite.TRANS_NONE;
									}

									drawSprite(g, sprite, drawX, drawY, transform);
									// attackMode n advances tick each frame until it reaches its
									// hold frame (0, 1, 2 or 4), then counts attackStep while
									// holding it. The plain break leaves the switch to reach the
									// reset below; break l1 keeps the animation running. E.g. in
									// mode 2, tick goes 0 → 1, then frame 1 is shown while
									// attackStep counts 1..7. Any other mode leaves tick
									// unchanged.
									switch (attackMode) {
										case 1:
											if (units[0].tick >= 0) {
												++attackStep;
												if (attackStep >= 7) {
													break;
												}
												break l1;
											}

											++units[0].tick;
											break l1;
										case 2:
											if (units[0].tick >= 1) {
												++attackStep;
												if (attackStep >= 7) {
													break;
												}
												break l1;
											}

											++units[0].tick;
											break l1;
										case 3:
											if (units[0].tick >= 2) {
												++attackStep;
												if (attackStep >= 7) {
													break;
												}
												break l1;
											}

											++units[0].tick;
											break l1;
										case 4:
											if (units[0].tick >= 4) {
												++attackStep;
												// Because attackStep is non-negative after the
												// increment, mode 4 resets on the same frame the
												// tick reaches 4, without holding it.
												if (attackStep >= 0) {
													break;
												}
												break l1;
											}

											++units[0].tick;
											break l1;
										default:
											break l1;
									}

									// Ending a cast clears the step, mode, tick and anim
									// together, so the next frame draws the normal animation from
									// frame 0.
									attackStep = 0;
									units[0].anim = 0;
									units[0].tick = 0;
									attackMode = 0;
								} else {
									if (units[0].facing == 4) {
										// Facing 4 draws the facing 3 row ((3 - 1) * 3 = 6)
										// mirrored, so only three facing rows per anim are
										// stored.
										sprite = actorSprites[0][heroFrames[6 + units[0].anim][units[0].tick]];
										drawX = units[0].pixelX - cameraX;
										drawY = units[0].pixelY - cameraY + 7;
										transform = Sprite.TRANS_MIRROR;
									} else {
										sprite = actorSprites[0][heroFrames[(units[0].facing - 1) * 3 + units[0].anim][units[0].tick]];
										drawX = units[0].pixelX - cameraX;
										drawY = units[0].pixelY - cameraY + 7;
										transform = Sprite.TRANS_NONE;
									}

									drawSprite(g, sprite, drawX, drawY, transform);
									++units[0].tick;
									// At the end of a row the tick wraps to 0. anim 2 is
									// one-shot: it falls back to anim 0 when its row finishes.
									if (units[0].tick >= heroFrames[(units[0].facing == 4 ? 6 : (units[0].facing - 1)
											* 3) + units[0].anim].length) {
										if (units[0].anim == 2) {
											units[0].anim = 0;
										}

										units[0].tick = 0;
									}

									// The strip above the player alternates frames on talkTimer
									// parity. The HUD clip width 40 - 40 * talkTimer / 100
									// shrinks the bar as talkTimer rises, e.g. 50 gives 20 px.
									if (talking) {
										g.setClip(units[0].pixelX - cameraX
														- 20, units[0].pixelY
														- cameraY - 70, 40, 40);
										g.drawImage(talkImage,
												units[0].pixelX - cameraX - 20
														- talkTimer % 2 * 40,
												units[0].pixelY - cameraY - 70,
												Graphics.TOP | Graphics.LEFT);
										g.setClip(49 + 47 * units[playerIndex].magic
														/ 30, 22,
												40 - 40 * talkTimer / 100, 4);
										g.drawImage(hudImages[3], 49 + 47
														* units[playerIndex].magic
														/ 30, 22, Graphics.TOP | Graphics.LEFT);
										g.setClip(0, 0, screenWidth, screenHeight);
									} else if (skillTimer > 20
											&& skillTimer < 30) {
										drawX = 0;
										drawY = 0;
										transform = Sprite.TRANS_NONE;
										switch (units[0].facing) {
											case 1:
												transform = Sprite.TRANS_NONE;
												drawX = units[0].pixelX
														- cameraX - 10;
												drawY = units[0].pixelY
														- cameraY - 10;
												break;
											case 2:
												transform = Sprite.TRANS_MIRROR;
												drawX = units[0].pixelX
														- cameraX + 6;
												drawY = units[0].pixelY
														- cameraY + 5;
												break;
											case 3:
												transform = Sprite.TRANS_MIRROR;
												drawX = units[0].pixelX
														- cameraX - 15 - 5;
												drawY = units[0].pixelY
														- cameraY;
												break;
											case 4:
												transform = Sprite.TRANS_NONE;
												drawX = units[0].pixelX
														- cameraX + 15;
												drawY = units[0].pixelY
														- cameraY;
												break;
											default:
												break;
										}

										if (skillTimer % 2 == 0) {
											if (transform == 0) {
												g.setClip(drawX - 15 - 7, drawY - 26,
														14, 26);
												drawSprite(g, swatterSprites[0],
														drawX - 15, drawY, transform);
											} else {
												g.setClip(drawX + 15 - 7, drawY - 26,
														14, 26);
												drawSprite(g, swatterSprites[0],
														drawX + 15, drawY, transform);
											}
										} else {
											g.setClip(drawX - 20, drawY - 26, 40, 26);
											drawSprite(g, swatterSprites[1], drawX,
													drawY, transform);
											hitEnemy(15);
											if (skillTimer >= 25) {
												skillTimer = 0;
											}
										}

										g.setClip(0, 0, screenWidth, screenHeight);
										// Only facing 1 reaches this redraw, where (facing - 1) * 4
										// + anim is just anim, so the player is painted again
										// over the effect.
										if (units[0].facing == 1) {
											if (units[0].facing == 4) {
												sprite = actorSprites[0][heroFrames[8
														+ units[0].anim][units[0].tick]];
												drawX = units[0].pixelX
														- cameraX;
												drawY = units[0].pixelY
														- cameraY;
												transform = Sprite.TRANS_MIRROR;
											} else {
												sprite = actorSprites[0][heroFrames[(units[0].facing - 1)
														* 4 + units[0].anim][units[0].tick]];
												drawX = units[0].pixelX
														- cameraX;
												drawY = units[0].pixelY
														- cameraY + 7;
												transform = Sprite.TRANS_NONE;
											}

											drawSprite(g, sprite, drawX, drawY, transform);
										}
									} else if (skillTimer > 30) {
										drawX = units[0].pixelX - cameraX - 25;
										drawY = units[0].pixelY - cameraY - 35
												- 40;
										g.setClip(drawX, drawY, 50, 40);
										g.drawImage(
												hornImage,
												drawX - skillTimer % 2 * 50,
												drawY, Graphics.TOP | Graphics.LEFT);
										if (skillTimer >= 35) {
											skillTimer = 0;
										}

										g.setClip(0, 0, screenWidth, screenHeight);
									}
								}
							}

							// The overlay is centred on the player's position; staffPhase % 5
							// cycles five frames.
							if (staffPhase > 0) {
								g.drawImage(activateImages[staffPhase % 5],
										units[0].pixelX - cameraX,
										units[0].pixelY - cameraY, Graphics.HCENTER | Graphics.BOTTOM);
							}
						}

						// Cell codes from 45 index enemies directly, so a byte code reaches at
						// most enemies[82].
						if (tile >= 45) {
							int offsetX = 0;
							int offsetY = 0;
							// The body is nudged by knock pixels along its facing direction (1 up,
							// 2 down, 3 left, 4 right): 3 for anim 2, 2 normally. A staggered enemy
							// uses -5, which pushes it the other way, e.g. facing 3 gives offsetX =
							// +5.
							int knock = 2;
							if (enemies[tile - 45].anim == 2) {
								knock = 3;
							} else if (enemies[tile - 45].staggered) {
								knock = -5;
								System.out.println("beKnock");
							}

							switch (enemies[tile - 45].facing) {
								case 1:
									offsetY = 0 - knock;
									break;
								case 2:
									offsetY = 0 + knock;
									break;
								case 3:
									offsetX = 0 - knock;
									break;
								case 4:
									offsetX = 0 + knock;
									break;
								default:
									break;
							}

							Sprite sprite;
							int drawX;
							int drawY;
							int transform;
							if (enemies[tile - 45].facing == 4) {
								sprite = actorSprites[enemies[tile - 45].kind][enemyFrames[6
										+ enemies[tile - 45].anim][enemies[tile
										- 45].tick]];
								drawX = enemies[tile - 45].pixelX - cameraX
										+ offsetX;
								drawY = enemies[tile - 45].pixelY - cameraY
										+ offsetY + 10;
								transform = Sprite.TRANS_MIRROR;
							} else {
								sprite = actorSprites[enemies[tile - 45].kind][enemyFrames[(enemies[tile
										- 45].facing - 1)
										* 3 + enemies[tile - 45].anim][enemies[tile - 45].tick]];
								drawX = enemies[tile - 45].pixelX - cameraX
										+ offsetX;
								drawY = enemies[tile - 45].pixelY - cameraY
										+ offsetY + 10;
								transform = Sprite.TRANS_NONE;
							}

							drawSprite(g, sprite, drawX, drawY, transform);
							// anim 2 holds at frame 0 until its tick is moved from elsewhere,
							// and every enemy's animation stays still while prompt or message is
							// set.
							if (enemies[tile - 45].anim != 2
									|| enemies[tile - 45].tick != 0)
								if (prompt == null && message == null) {
									++enemies[tile - 45].tick;
								}

							if (enemies[tile - 45].tick >= enemyFrames[(enemies[tile
									- 45].facing == 4 ? 6 : (enemies[tile - 45].facing - 1)
									* 3) + enemies[tile - 45].anim].length) {
								enemies[tile - 45].tick = 0;
							}

							// The 2 px blue (0x0000FF) bar shrinks with talkTicks: 30 - 30 * talkTicks / 85,
							// e.g. 17 talkTicks leaves 24 px and 85 leaves none.
							if (enemies[tile - 45].talkTicks != 0) {
								g.setColor(255);
								g.fillRect(enemies[tile - 45].pixelX
												- cameraX + offsetX - 15,
										enemies[tile - 45].pixelY
												- cameraY + offsetY + 10 - 42,
										30 - 30 * enemies[tile - 45].talkTicks / 85,
										2);
								g.setClip(enemies[tile - 45].pixelX - cameraX
												- 20, enemies[tile - 45].pixelY
												- cameraY - 40, 40, 40);
								g.drawImage(
										talkImage,
										enemies[tile - 45].pixelX
												- cameraX
												- 20
												- talkTimer % 2 * 40,
										enemies[tile - 45].pixelY - cameraY
												- 40, Graphics.TOP | Graphics.LEFT);
								g.setClip(0, 0, screenWidth, screenHeight);
							}

							// Staggered enemies show a bubble frame (staggerTick % 4) and a red bar 30 * health
							// / getFullHealth(kind) wide inside a black 30x3 outline. The damage
							// sprite drifts right by 2 px per staggerTick and shifts vertically with staggerTick
							// as well.
							if (enemies[tile - 45].staggered) {
								g.drawImage(knockImages[enemies[tile - 45].staggerTick
												% 4], enemies[tile - 45].pixelX
												- cameraX + offsetX,
										enemies[tile - 45].pixelY - cameraY
												+ offsetY + 10, Graphics.HCENTER | Graphics.BOTTOM);
								g.setColor(16711680);
								g.fillRect(
										enemies[tile - 45].pixelX - 15
												- cameraX,
										enemies[tile - 45].pixelY - 40
												- cameraY,
										30 * enemies[tile - 45].health
												/ getFullHealth(enemies[tile - 45].kind),
										3);
								g.setColor(0);
								g.drawRect(
										enemies[tile - 45].pixelX - 15
												- cameraX,
										enemies[tile - 45].pixelY - 40
												- cameraY, 30, 3);
								drawNumber(
										g,
										enemies[tile - 45].damage,
										enemies[tile - 45].pixelX + 15
												- cameraX + enemies[tile - 45].staggerTick
												* 2,
										enemies[tile - 45].pixelY - 40
												- cameraY
												- enemies[tile - 45].staggerTick % 4 + enemies[tile - 45].staggerTick
												/ 4 * 2);
							}

							// For kind 11, attackTick 1–6 alternate two effect frames and attackTick from 7
							// pick strikeImages[attackTick - 7]. The effect is drawn at the cell given
							// by targetCol and targetRow, not at the enemy.
							if (enemies[tile - 45].kind == 11
									&& enemies[tile - 45].attackTick > 0) {
								if (enemies[tile - 45].attackTick < 7) {
									g.drawImage(strikeImages[enemies[tile - 45].attackTick % 2],
											enemies[tile - 45].targetCol * 15
													- cameraX,
											enemies[tile - 45].targetRow * 8
													- cameraY, Graphics.HCENTER | Graphics.BOTTOM);
								} else {
									g.drawImage(strikeImages[enemies[tile - 45].attackTick - 7],
											enemies[tile - 45].targetCol * 15
													- cameraX,
											enemies[tile - 45].targetRow * 8
													- cameraY, Graphics.HCENTER | Graphics.BOTTOM);
								}
							}
						} else if (tile >= 37 && tile <= 39) {
							// Pickup codes 37–39 each own three 10 px frames in one strip: frame
							// (tile - 37) * 3 + animTick / 2 % 3, e.g. code 38 at animTick 4 gives
							// frame 5, a 50 px shift. The clip and image bob by animTick / 6 % 3
							// pixels.
							g.setClip(col * 15 - cameraX - 5, row * 8 - cameraY
											- 20 - animTick / 6 % 3, 10, 20);
							g.drawImage(pickupImage, col * 15 - cameraX - 5
											- ((tile - 37) * 3 + animTick / 2 % 3)
											* 10, row * 8 - cameraY - 20 - animTick
											/ 6 % 3, Graphics.TOP | Graphics.LEFT);
							g.setClip(0, 0, screenWidth, screenHeight);
						}
					} else {
						if (tile != -2) {
							continue;
						}

						int groundTile;
						if (mode >= 3 && mode <= 5) {
							groundTile = 4;
						} else if (mode != 6 && mode != 7 && mode != 11
								&& mode != 12) {
							groundTile = 1;
						} else {
							groundTile = 5;
						}

						drawSprite(g, mapSprites[groundIndex[groundTile - 1]], 0
								+ col * 15 - cameraX, 0 + row * 8 - cameraY + 8, Sprite.TRANS_NONE);
					}
				} catch (Exception e) {
					// Only this cell is skipped; the loop goes on to the next one.
					System.out.println("paint people " + e);
				}
			}
		}
	}

	/*
	 * Draws the screens of a mobile game canvas: the title menu, a staged loading screen, scrolling
	 * credits, a digit-entry screen, the in-game HUD and the dialog frame. Each draw method also
	 * advances its own frame counter field (loadStep, animTimer, scrollY and firstLine, skillTimer,
	 * animTick), so one call is one animation frame. These methods are meant to run once per repaint.
	 * When a screen finishes, it writes gameState and menuIndex to hand control to the next screen.
	 * Digits are drawn from horizontal image strips by clipping a small window and shifting the strip
	 * left by the digit times the glyph width. Several images are loaded on first use and then kept in
	 * fields.
	 */


    /**
     * Draws value as two digits from a strip of 5-pixel glyphs, so it assumes 0 to 99; for 47 the
     * strip is drawn at x-20 under the first window and at x+6-35 under the second.
     */
    private void drawNumber(Graphics graphics, int value, int x, int y) {
        int tens = value / 10;
        int ones = value % 10;
        graphics.setClip(x, y, 5, 5);
        graphics.drawImage(smallNumberImage, x - tens * 5, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(x + 6, y, 5, 5);
        graphics.drawImage(smallNumberImage, x + 6 - ones * 5, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Picks the menu picture for menuIndex and jiggles the two side logos by one pixel. Java's %
     * gives 0 or -1 for the non-positive animTimer: at -3, with width 176, the left logo sits at
     * 39 instead of 38 and the right at 137 instead of 138.
     */
    private void drawTitleLogo(Graphics graphics) {
        // menu index to title image; entry 3 shows another image while sound is off
        int[] frames = {0, 1, 2, 5, 3, 4};
        if (!soundOn) {
            frames[3] = 6;
        }
        graphics.drawImage(menuImages[frames[menuIndex]], screenWidth / 2, 120, Graphics.HCENTER | Graphics.VCENTER);
        graphics.drawImage(logoImages[1], screenWidth / 2 - 50 - animTimer % 2, 120, Graphics.HCENTER | Graphics.VCENTER);
        graphics.drawImage(logoImages[2], screenWidth / 2 + 50 + animTimer % 2, 120, Graphics.HCENTER | Graphics.VCENTER);
        animTimer--;
        if (animTimer <= -59) {
            animTimer = 0;
        }
    }

    /**
     * Runs one frame of an 80-step loading sequence. Steps 1 to 59 show falling and rising effect
     * images. Steps 60, 69, 72 and 77 each do one slice of loading, which spreads the work over
     * several frames. Steps 60 to 79 show a progress line. Step 80 enters play state 3.
     */
    private void drawLoadingScreen2(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(11184810);
        switch (loadStep) {
            case 60:
                // A new game loads the saved progress when showHint is false and menuIndex is 1.
                // It restarts from the level held in savedScene when menuIndex is 0. Otherwise it
                // reloads the current mode. showHint is set true at step 80, so the first two
                // cases apply only to the first load after it is cleared.
                resetLevel();
                if (!showHint && menuIndex == 1) {
                    loadProgress();
                } else if (!showHint && menuIndex == 0) {
                    mode = savedScene;
                    loadMap(mode);
                } else {
                    loadMap(mode);
                }
                break;
            case 69:
                try {
                    // Each asset set is loaded only while its field is null, so later level loads
                    // reuse what was loaded earlier.
                    if (mapSprites == null) {
                        mapSprites = loadSprites("/mapImage.bin", -1);
                    }
                } catch (Exception exception) {
                }

                if (thingSprites == null) {
                    thingSprites = loadSprites("/mapThing.bin", -1);
                }

                if (activateImages == null) {
                    activateImages = loadImages("/jihuo.bin", -1);
                }

                if (knockImages == null) {
                    knockImages = loadImages("/knock.bin", -1);
                }
                break;
            case 72:
                try {
                    if (castSprites == null) {
                        castSprites = loadSprites("/tang1.bin", -1);
                    }

                    if (pickupImage == null) {
                        pickupImage = Image.createImage("/medicine.png");
                    }

                    if (talkImage == null) {
                        talkImage = Image.createImage("/shuo.png");
                    }

                    if (swatterSprites == null) {
                        swatterSprites = loadSprites("/pai.bin", -1);
                    }

                    if (hornImage == null) {
                        hornImage = Image.createImage("/ba.png");
                    }
                } catch (Exception exception) {
                }
                break;
            case 77:
                loadUiImages();
        }

        // Each spec row is {image offset, x, start y, speed}; the left row 0 image is at y = -173
        // + 10 * loadStep, and the right rows move upward by their speed per step.
        if (loadStep > 0 && loadStep < 60) {
            if (loadStep > 20) {
                graphics.drawImage(loadingImages[0], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }

            int[][] leftSpecs = {{1, -3, -173, 10}, {0, 30, -200, 8}, {1, 50, -180, 15}, {0, 80, -210, 5}, {1, 107, -160, 12},
                    {0, 150, -190, 20}};
            int[][] rightSpecs = {{1, 20, 208, 15}, {0, 60, 230, 17}, {1, 90, 200, 10}, {0, 124, 210, 20}, {1, 150, 197, 6},
                    {0, 170, 200, 10}};
            for (int i = 0; i < 6; i++) {
                graphics.drawImage(loadingImages[leftSpecs[i][0] + 1], leftSpecs[i][1], leftSpecs[i][2] + loadStep * leftSpecs[i][3], Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(loadingImages[rightSpecs[i][0] + 1], rightSpecs[i][1], rightSpecs[i][2] - loadStep * rightSpecs[i][3], Graphics.TOP | Graphics.LEFT);
            }
        }

        if (loadStep >= 60) {
            graphics.setColor(16777215);
            graphics.drawString("加载中", screenWidth / 2, screenHeight / 2 - 10, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(16629506);
            // The line grows 5 pixels per step over steps 60 to 79; at step 70 it is 100 * 10 / 20
            // = 50 pixels long.
            graphics.drawLine(screenWidth / 2 - 50, screenHeight / 2 + 10, screenWidth / 2 - 50 + 100 * (loadStep - 60) / 20, screenHeight / 2 + 10);
        }

        loadStep++;
        if (loadStep >= 80) {
            System.out.println("load over1");
            gameState = 3;
            loadStep = 0;
            // The camera is centred before the map is painted into the back buffer, so the first
            // frame of play already shows the right area.
            centerCamera();
            System.out.println("load over2/");
            paintMap(bufferGraphics);
            System.out.println("load over2");
            prompt = null;
            message = null;
            stateCode = 0;
            menuSlide = 0;
            // showHint still holds its value from before this load here, so state 50 is entered
            // only when mode 3 is reloaded after the first load.
            if (mode == 3 && showHint) {
                changeState(50, 0);
            } else if (mode == 4) {
                setText("按#键，可发动三藏特殊技“说死你”，此技能是范围攻击并且持续燃烧魔法值25点，在攻击范围内的妖怪头上会出现一根蓝色时间槽，当时间槽耗尽时，将造成200点伤害，此技能发动后不能进行任何攻击行为，否则此技能将自动关闭，请合理使用它哦");
            }

            showHint = true;
            action = 9;
            heldKey = 9;
        }
    }

    private void drawCredits(Graphics graphics, int page) {
        fillColorRect(graphics, 0, 0, 0, screenWidth, screenHeight);
        String[] lines = {"首页关于页面中按右", "软键并且输入手机号", "码，就有机会获得范", "冰冰的签名照片", "",
        "       【游戏简介】   ",
        "根据同名电影而制作", "的动作类游戏。将唐", "三藏一路坎坷救徒的", "经过完整重现，并展", "现了一段可歌可泣的", "爱情故事。", "",
        "       【操作方法】   ", "方向和2、4、6、8", "控制移动", "确定键、5键为确认", "或者使用普通攻击", "右软键调出菜单/确",
        "认选项", "左软键取消菜单/否", "定选项", "#键使用说死你技能", "0键使用苍蝇拍技能", "*键使用大喇叭技能", "3键激活/睡眠金箍棒", "1键音效开关",
        "游戏中对话，按向下", "方向键或数字8键翻", "页，剧情动画中按5", "或确定翻页", "每次通关后，游戏难", "度将提升，重新启动", "游戏，难度回到最初",
        "级", "", "首页关于页面中按右", "软键并且输入手机号", "码，就有机会获得范", "冰冰的签名照片", "", "      【关于发行】   ",
        "青石互动", "www.publisher.example", "客服电话：", "12345678", "客服邮箱：", "service@publisher.example",
        "", "       【关于开发】   ", "远山工作室（FarHill）：", "致力于全方位多平台", "的无线增值服务的内", "容提供商", "URL：www.developer.example",
        "", "       【制作团队】   ", "监制：王一", "策划：李二", "程序：李二", "美术：陈三", "测试：刘四,周五",
        "       吴六，郑七"};
        // The clip keeps the text out of an 11-pixel band at the top and bottom.
        graphics.setClip(0, 11, screenWidth, screenHeight - 22);
        graphics.setColor(255, 255, 255);
        int start = firstLine;
        if (page == 1) {
            start = firstLine + 35;
        }

        for (int row = 0; row < 11; row++) {
            if (start + row < lines.length && (page != 0 || start + row < 35)) {
                graphics.drawString(lines[start + row], 15, scrollY + row * 19, Graphics.TOP | Graphics.LEFT);
            }
        }

        scrollY--;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (page == 1) {
            graphics.drawString("抽奖", screenWidth - 2, screenHeight - 18, Graphics.TOP | Graphics.RIGHT);
        }

        // Resetting scrollY from -8 to 11 moves it back 19 pixels, exactly one row pitch, while
        // firstLine moves on one line, so the scroll looks continuous.
        if (scrollY <= -8) {
            scrollY = 11;
            firstLine++;
            // Pages 0 and 1 return to the menu and place the cursor by infoPage. Page 2 instead
            // continues into play state 3 with state 99.
            if (page == 0 && firstLine > 35 || page == 1 && firstLine > 27) {
                firstLine = 0;
                gameState = 1;
                if (infoPage == 0) {
                    menuIndex = 2;
                } else if (infoPage == 1) {
                    menuIndex = 4;
                }

                menuSize = 6;
            }

            if (page == 2 && firstLine > 62) {
                gameState = 3;
                firstLine = 0;
                changeState(99, 0);
                menuIndex = 2;
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the 11-slot digit entry screen, or a confirmation text once numberSent is set. The
     * digit strip goes into the numberImage field, and drawHud also uses that field for the
     * combo count.
     */
    private void drawPhoneInput(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (!numberSent) {
            try {
                if (numberImage == null) {
                    numberImage = Image.createImage("/num.png");
                }
            } catch (Exception exception) {
            }

            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            graphics.drawString("输入手机号码就有机会", screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("获得青石互动赠送的范", screenWidth / 2, 20, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("冰冰签名剧照，将记忆", screenWidth / 2, 38, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("尘封在一纸靓影中，让", screenWidth / 2, 56, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("岁月抚平曾经的心痛。", screenWidth / 2, 72, Graphics.TOP | Graphics.HCENTER);

            for (int slot = 0; slot < 11; slot++) {
                if (phoneDigits[slot] != -1) {
                    graphics.setClip(27 + slot * 11, 90, 11, 15);
                    // Glyphs are 11 pixels wide after a 15-pixel lead-in, so digit 3 in slot 0
                    // clips at x 27 and draws the strip at 27 - 15 - 33 = -21.
                    graphics.drawImage(numberImage, 27 + slot * 11 - 15 - phoneDigits[slot] * 11, 90, Graphics.TOP | Graphics.LEFT);
                }
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
            // The blue cursor box covers slots 2 to 10 as digitCount goes from 0 to 8; at 9 or more
            // the box is replaced by the green confirm label.
            if (digitCount < 9) {
                graphics.setColor(255);
                graphics.drawRect(27 + (2 + digitCount) * 11, 90, 11, 15);
            } else {
                graphics.setColor(65280);
                graphics.drawString("确定", screenWidth / 2, screenHeight - 18, Graphics.TOP | Graphics.HCENTER);
            }

            for (int digit = 0; digit < 10; digit++) {
                graphics.setColor(16777215);
                if (digit == menuIndex) {
                    graphics.setColor(16711680);
                }

                // Keypad of digits 0 to 9 in two rows of five at a 20-pixel pitch; the digit equal
                // to menuIndex is drawn in red.
                graphics.drawString(digit + "", 47 + digit % 5 * 20, 130 + digit / 5 * 20, Graphics.TOP | Graphics.LEFT);
            }

            graphics.setColor(16777215);
            graphics.drawString("取消", 2, screenHeight - 18, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("删除", screenWidth - 2, screenHeight - 18, Graphics.TOP | Graphics.RIGHT);
        } else {
            graphics.setColor(16777215);
            graphics.drawString("号码已发送", screenWidth / 2, screenHeight / 2 - 18, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("请静候佳音", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("确定", 2, screenHeight - 18, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void fillColorRect(Graphics graphics, int color, int x, int y, int width, int height) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Returns the full-bar value for an enemy kind, scaled by difficulty; kind 3 at difficulty 2
     * gives 100. drawHud divides by this, so difficulty must be nonzero for the listed kinds. The
     * default of 1 covers any other kind.
     */
    private int getFullHealth(int kind) {
        switch (kind) {
            case 7:
                return 200 * difficulty;
            case 6:
                return 500 * difficulty;
            case 8:
                return 20 * difficulty;
            case 3:
                return 50 * difficulty;
            case 11:
                return 100 * difficulty;
            default:
                return 1;
        }
    }

    private void drawHud(Graphics graphics) {
        // Both bars treat 30 as full: health of 15 shows 34 of 68 pixels, and magic of 15 shows 23 of
        // 47.
        graphics.setClip(47, 7, 68 * units[playerIndex].health / 30, 4);
        graphics.drawImage(hudImages[1], 47, 7, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(49, 22, 47 * units[playerIndex].magic / 30, 4);
        graphics.drawImage(hudImages[2], 49, 22, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (units[playerIndex].kind != 12) {
            graphics.drawImage(headImages[0], 21, 7, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(headImages[1], 21, 7, Graphics.TOP | Graphics.LEFT);
        }

        graphics.drawImage(hudImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(skillBallImages[0], 5, 5, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(skillBallImages[1], 5, 22, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(skillBallImages[2], 16, 35, Graphics.TOP | Graphics.LEFT);
        if (skillTimer > 0) {
            int barX = 0;
            int barY = 0;
            // For skillTimer 23, the tens digit 2 puts the badge at (0, 18), frame 6 + 3/3 = 7 is
            // drawn, and the centre image is skillBallImages[4]. Counting 24, 25, 26 then drops back
            // to 20, so the last two frames repeat.
            if (skillTimer / 10 == 1) {
                barX = 0;
                barY = 0;
            } else if (skillTimer / 10 == 2) {
                barX = 0;
                barY = 18;
            } else if (skillTimer / 10 == 3) {
                barX = 11;
                barY = 31;
            }

            graphics.drawImage(skillBallImages[6 + skillTimer % 10 / 3], barX, barY, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(skillBallImages[2 + skillTimer / 10], barX + 10, barY + 10, Graphics.HCENTER | Graphics.VCENTER);
            skillTimer++;
            if (skillTimer % 10 >= 6) {
                skillTimer -= skillTimer % 10;
            }
        }

        if (comboCount > 0) {
            // Countdown uses the same 11-pixel digit strip as the entry screen; the tens digit is
            // skipped below 10. The third window shows the strip's first 15 pixels.
            if (comboCount / 10 > 0) {
                graphics.setClip(10, 50, 11, 15);
                graphics.drawImage(numberImage, 10 - comboCount / 10 * 11 - 15, 50, Graphics.TOP | Graphics.LEFT);
            }

            graphics.setClip(26, 50, 11, 15);
            graphics.drawImage(numberImage, 26 - comboCount % 10 * 11 - 15, 50, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(41, 50, 15, 15);
            graphics.drawImage(numberImage, 41, 50, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        byte tile;
        // The tile the player last targeted, indexed by targetRow and targetCol, decides
        // whether an enemy health bar is shown.
        if (units[playerIndex].targetCol != -1 && (tile = map[0][units[playerIndex].targetRow][units[playerIndex].targetCol]) >= 45) {
            graphics.setColor(16711680);
            // The bar sits 15 pixels left of and 40 above the enemy's pixelX and pixelY
            // values, in screen space. An enemy of kind 3 with health 50 and a full value of 100
            // gets a 15-of-30-pixel fill, and the outline is always 30 wide.
            graphics.fillRect(enemies[tile - 45].pixelX - 15 - cameraX, enemies[tile - 45].pixelY - 40 - cameraY, 30 * enemies[tile - 45].health / getFullHealth(enemies[tile - 45].kind), 3);
            graphics.setColor(0);
            graphics.drawRect(enemies[tile - 45].pixelX - 15 - cameraX, enemies[tile - 45].pixelY - 40 - cameraY, 30, 3);
        }

        // staffPhase 1 to 14 bobs the love image by 2 pixels on odd values. staffPhase -1 to -3
        // slides the no image right, to centre plus 20 at -3.
        if (staffPhase > 0 && staffPhase <= 14) {
            graphics.drawImage(loveImage, screenWidth / 2, 40 + -2 * (staffPhase % 2), Graphics.TOP | Graphics.HCENTER);
        } else if (staffPhase < 0 && staffPhase >= -3) {
            graphics.drawImage(noImage, screenWidth / 2 - 10 - 10 * staffPhase, 50, Graphics.TOP | Graphics.HCENTER);
        }

        animTick++;
    }

    /**
     * Loads the dialog sprite on first use, then draws a white panel 49 pixels tall along the
     * bottom edge. It has three nested borders and a 44-pixel left box, and the sprite is placed
     * at the box corners, turned for each.
     */
    private void drawDialogBox(Graphics graphics) {
        try {
            if (dialogSprite == null) {
                dialogSprite = new Sprite(Image.createImage("/dialog.png"));
            }
        } catch (Exception exception) {
        }

        graphics.setColor(16777215);
        graphics.fillRect(2, screenHeight - 50, screenWidth - 4, 49);
        graphics.setColor(10577664);
        graphics.drawRect(2, screenHeight - 50, screenWidth - 4, 48);
        graphics.drawRect(2, screenHeight - 50, 44, 48);
        graphics.setColor(16621824);
        graphics.drawRect(3, screenHeight - 49, screenWidth - 6, 46);
        graphics.drawRect(3, screenHeight - 49, 42, 46);
        graphics.setColor(10577664);
        graphics.drawRect(4, screenHeight - 48, screenWidth - 8, 44);
        graphics.drawRect(4, screenHeight - 48, 40, 44);
        drawSprite(graphics, dialogSprite, 8, screenHeight - 52 + 16, Sprite.TRANS_NONE);
        drawSprite(graphics, dialogSprite, screenWidth - 16 + 8, screenHeight - 52 + 16, Sprite.TRANS_MIRROR);
        drawSprite(graphics, dialogSprite, 8, screenHeight, Sprite.TRANS_MIRROR_ROT180);
        drawSprite(graphics, dialogSprite, 40, screenHeight - 52 + 16, Sprite.TRANS_MIRROR);
        drawSprite(graphics, dialogSprite, 40, screenHeight, Sprite.TRANS_ROT180);
        drawSprite(graphics, dialogSprite, screenWidth - 16 + 8, screenHeight, Sprite.TRANS_ROT180);
    }

	/*
	 * A MIDP Canvas that runs the game loop on its own thread. Each pass repaints and waits for the
	 * paint to finish, then advances game logic, aiming for one frame every 40 ms. The drawing helpers
	 * render a framed dialog, a yes/no prompt, a sliding main menu and the end-of-round screen.
	 * Counters such as menuSlide and resultTick go up once per drawn frame and drive those animations.
	 * updatePlayer moves the lead unit sideways, keeps the map layers in step with its cell, reacts to
	 * door areas and recentres the camera. Songs are loaded only when first needed, and currentSong
	 * tracks the one playing.
	 */



    /**
     * Loads the corner image the first time only; if loading fails, dialogSprite stays null and
     * the load is tried again on the next call.
     */
    private void drawDialog(Graphics g, int x, int y, int width,
            int height){

        //画背景
        try{
            if(dialogSprite == null){
                Image img =
                Image.createImage("/dialog.png");
                dialogSprite = new Sprite(img);
            }
        }catch(Exception e){
        }

        // A white fill, then three nested one-pixel rectangles in dark, light and dark orange,
        // form the border.
        g.setColor(0x00ffffff);
        g.fillRect(x,y,width,height);

        g.setColor(0x00a16700);
        g.drawRect(x + 1,y + 0,width - 2,height - 1);

        g.setColor(0x00fda100);
        g.drawRect(x + 2,y + 1,width - 4,height - 3);

        g.setColor(0x00a16700);
        g.drawRect(x + 3,y + 2,width - 6,height - 5);


        // The corner sprite is turned for each of the four corners; the left ones sit 8 pixels in
        // from x and the right ones 8 pixels in from the right edge.
        drawSprite(g,dialogSprite,x + 8,y - 1 + 16,Sprite.TRANS_NONE);
        drawSprite(g,dialogSprite,x + width - 16 + 8,y - 1 + 16,Sprite.TRANS_MIRROR);
        drawSprite(g,dialogSprite,x + 8,y + height,Sprite.TRANS_MIRROR_ROT180);
        drawSprite(g,dialogSprite,x + width - 16 + 8,y + height,Sprite.TRANS_ROT180);
    }


    /**
     * Needs choices to be non-null: the question from choices[0] is centred at the top, with the
     * "no" label at the left and "yes" at the right.
     */
    private void drawConfirm(Graphics pGraphics) {


        drawDialog(pGraphics,3,screenHeight/2 - 25,screenWidth  - 6,51);

        pGraphics.setColor(0x00000000);

        pGraphics.drawString(choices[0],screenWidth / 2,screenHeight / 2 - 22,Graphics.TOP|Graphics.HCENTER);
        pGraphics.drawString("否",23,screenHeight / 2,Graphics.TOP|Graphics.LEFT);
        pGraphics.drawString("是",screenWidth - 23,screenHeight / 2,Graphics.TOP|Graphics.RIGHT);
    }


    /**
     * Draws the text eight times in the edge colour, offset by one pixel in every direction, then
     * once in the inside colour on top, which gives a one-pixel outline.
     */
    private static void drawOutlinedText(Graphics pGraphics,String pString,int pX,int pY,int pEdgeColor,int pInsideColor) {
        pGraphics.setColor(pEdgeColor);

        pGraphics.drawString(pString,pX - 1,pY - 1,Graphics.TOP | Graphics.HCENTER);
        pGraphics.drawString(pString,pX - 1,pY + 1,Graphics.TOP | Graphics.HCENTER);
        pGraphics.drawString(pString,pX + 1,pY - 1,Graphics.TOP | Graphics.HCENTER);
        pGraphics.drawString(pString,pX  +1,pY + 1,Graphics.TOP | Graphics.HCENTER);
        pGraphics.drawString(pString,pX - 1,pY,Graphics.TOP | Graphics.HCENTER);
        pGraphics.drawString(pString,pX + 1,pY,Graphics.TOP | Graphics.HCENTER);
        pGraphics.drawString(pString,pX,pY - 1,Graphics.TOP | Graphics.HCENTER);
        pGraphics.drawString(pString,pX,pY + 1,Graphics.TOP | Graphics.HCENTER);
        pGraphics.setColor(pInsideColor);
        pGraphics.drawString(pString,pX,pY,Graphics.TOP | Graphics.HCENTER);
    }


    /**
     * The full menu is drawn only once menuSlide has reached 9. drawMenuSlide is still called on
     * every frame, and menuSlide goes up by one each time, so each call moves the animation one
     * step.
     */
    private void drawMenu(Graphics pGraphics) {
        pGraphics.setColor(0xffffff);
        if(menuSlide >= 9){

            // stateCode 99 shows the menu list and 6 shows the confirm dialog. The other rows are
            // parked at x -117 so that only their right edge shows, and the selected row is drawn
            // fully at x 0.
            if(stateCode==99){
                for(int i=0;i<5;i++){
                    if(i!=menuIndex)
                    pGraphics.drawImage(menuBar,-117,50 + i * 25,Graphics.TOP|Graphics.LEFT);
                }
                pGraphics.drawImage(menuBar,0,50 + menuIndex * 25,Graphics.TOP|Graphics.LEFT);

                // Maps menu row to image. Row 3 uses image 3 with sound on and image 4 with sound
                // off, and row 4 always uses image 5.
                int []rowImages ={0,1,2,3,5};
                if(!soundOn){
                    rowImages[3] = 4;
                }

                pGraphics.drawImage(menuImages[rowImages[menuIndex]],25,45 + menuIndex * 25,Graphics.TOP|Graphics.LEFT);
            }
            else if(stateCode==6){

                 drawDialog(pGraphics,3,screenHeight/2 - 25,screenWidth  - 6,50);

        pGraphics.setColor(0x00000000);

        pGraphics.drawString(choices[0],screenWidth / 2,screenHeight / 2 - 20,Graphics.TOP|Graphics.HCENTER);
        pGraphics.drawString("否",23,screenHeight / 2,Graphics.TOP|Graphics.LEFT);
        pGraphics.drawString("是",screenWidth - 23,screenHeight / 2,Graphics.TOP|Graphics.RIGHT);
            }
        }

        drawMenuSlide(pGraphics);
        menuSlide ++;

    }
    /**
     * Moves only the selected bar, 117 pixels over 8 frames. Sliding in, x is -117 +
     * menuSlide*117/8; at menuSlide 1 that is -103, and at 8 it is 0, where drawMenu takes over.
     */
    private void drawMenuSlide(Graphics pGraphics) {


        if(menuSlide <= 0 && menuSlide > -9){
            for(int i=0;i<5;i++){
                if(i!=menuIndex)
                    pGraphics.drawImage(menuBar,-117,50 + i * 25,Graphics.TOP|Graphics.LEFT);
            }


            // Sliding out runs the other way. At menuSlide -8, x is 0; at -4, x is -117 - (-58) =
            // -59; at 0 the bar is back at -117.
            pGraphics.drawImage(menuBar,-117 - menuSlide*117/8,50 + menuIndex * 25,Graphics.TOP|Graphics.LEFT);
            System.out.println("ask menu 3"+menuSlide);
            // Reaching 0 ends the slide-out. It clears the menu's prompt and choices and then
            // enters play.
            if(menuSlide == 0){
                menuSlide = 0;
                prompt = null;
                choices = null;
                enterPlay();
                stateCode = 0;
            }
        }
        else if(menuSlide >= 1 && menuSlide < 9){

            for(int i=0;i<5;i++){
                if(i!=menuIndex)
                    pGraphics.drawImage(menuBar,-117,50 + i * 25,Graphics.TOP|Graphics.LEFT);
            }
            pGraphics.drawImage(menuBar,  -117 + menuSlide*117/8,50 + menuIndex * 25,Graphics.TOP|Graphics.LEFT);
            // Passing -1 to loadImages decodes every entry of the menu file.
            if(menuImages==null){
                menuImages= loadImages("menu.bin",-1);
            }
            int []rowImages ={0,1,2,3,5};
            if(!soundOn){
                rowImages[3] = 4;
            }
            // The label starts at -92 and so keeps 25 pixels to the right of its bar; at menuSlide
            // 8 it lands at x 25, where drawMenu draws it.
            pGraphics.drawImage(menuImages[rowImages[menuIndex]], -92 + menuSlide*117/8,45 + menuIndex * 25,Graphics.TOP|Graphics.LEFT);

        }
    }


    /**
     * Called once per frame. The two bars close in by 2 pixels per frame. At resultTick 50 the state
     * changes, and after that the yes/no prompt is drawn.
     */
    private void drawResult(Graphics pGraphics) {
        if(outcome==1){  /*任务胜利   */
            drawOutlinedText(pGraphics,"任务胜利",screenWidth / 2,screenHeight / 2 - 10,0x00000000,0x00ff0000);
        }
        else if(outcome==2){ 
             /*游戏结束*/
        drawOutlinedText(pGraphics,"游戏结束", (screenWidth / 2)  ,screenHeight / 2 - 10,0x00000000,0x00ff0000);
        }

        try {
            if(gameOverImage==null){
                gameOverImage=Image.createImage("/gameover.png");
            }
        }
        catch(Exception e) {
        }
        if(resultTick>0){
            // The top bar's y is -40 + 2*(resultTick - 11) and the bottom bar's is screenHeight -
            // 2*(resultTick - 11). At 40 these give 18 and 146 when screenHeight is 204.
            pGraphics.drawImage(gameOverImage,0,-40+2*(resultTick-11),Graphics.TOP|Graphics.LEFT);
            pGraphics.drawImage(gameOverImage,0,screenHeight-2*(resultTick-11),Graphics.TOP|Graphics.LEFT);

        }
        resultTick++;
        if(resultTick==50){
            changeState(11,0);
        }
        else if(resultTick>50){
            drawConfirm(pGraphics);
        }


    }


    /**
     * Drops every cached image and sprite reference so the garbage collector can reclaim them.
     * actorSprites must have at least 15 slots. Images are loaded again when they are next needed.
     */
    private void releaseImages() {
        for(int i = 0;i < 15;i++){
            actorSprites[i] = null;
        }
        mapSprites = null;
        thingSprites = null;
        map = null;
        tileMap = null;
        headImages = null;
        menuImages = null;
        strikeImages = null;



        dialogSprite = null;
        loveImage = null;
        noImage = null;
        activateImages = null;
        knockImages = null;
        hornImage = null;
        talkImage = null;
        swatterSprites = null;
        pickupImage = null;
        numberImage = null;
        hudImages = null;
        menuBar = null;
        headImages = null;
        skillBallImages = null;

        System.gc();
    }

    /**
     * The resource holds an int count, then for each entry a 16-bit length and that many bytes of
     * encoded image. With index set to -1 every entry is decoded; otherwise only that entry is, and the
     * others stay null in an array of full length. Any exception returns null.
     */
    private Image[] loadImages(String path, int index) {

      try{
          Image [] allImages= null;
        DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream(path));
        int iCount =  datainputstream.readInt();
        allImages= new Image[iCount];

        for(int entry = 0; entry < iCount ;entry++)
        {
            int iLength = datainputstream.readShort();
            if(index!=-1){
                if(entry != index){
                    datainputstream.skipBytes(iLength);
                    continue;
                }  else
                if(entry != index)  {
                    continue;
                }
            }

            byte b[] = new byte[iLength];
            datainputstream.readFully(b);
            allImages[entry] = Image.createImage(b, 0, b.length);

        }
        datainputstream.close();
       return allImages;
      }
      catch (Exception e)  {

          return null;
      }
    }






    /**
     * run keeps looping until running becomes false.
     */
    public final void run()
    {
        while(running) {
            long curTime = System.currentTimeMillis();
            repaint();
            serviceRepaints();

            // Game logic runs only in gameState 3, with no message, no menu prompt, not paused
            // and no result showing.
            if(gameState == 3 && message == null && prompt == null && !paused&& outcome == 0){
                if(tutorialOn){
                    advanceTutorial();
                }

                //人物移动
                if(mode==5||mode==6){
                    updatePlayer();
                }
                else{
                     updatePeople();

                }




                //怪物动作业
                updateMonsters();

                //战技计数
                tickSkill();

                // Called every frame, but playMusic returns at once while song 2 is already the
                // current song.
                playMusic(2);

            }
            else if(outcome != 0)
            {
                // On the result screen the die song starts on its first frame, and all music stops
                // at frame 40.
                if(resultTick == 1)
                {
                    playMusic(4);
                }
                if(resultTick == 40)
                {
                    stopMusic();
                }
            }else
            if(gameState == 10 || (gameState == 3 && (message != null || prompt != null) ))
            {
                stopMusic();
            }


            // If a pass takes 15 ms, the thread sleeps 25 ms. A pass of 40 ms or more does not
            // sleep at all.
            passTime = System.currentTimeMillis() - curTime;
            if(passTime < 40L)
            {
                try{
                    Thread.sleep(40L - passTime);
                }
                catch (InterruptedException interruptedexception){ }
            }



        }
    }


    /**
     * The starting cell is recorded before the move, so the change of cell can be detected. Facing
     * 3 moves the unit 6 pixels left and facing 4 moves it 6 pixels right. If isBlocked reports a
     * wall in that direction, outcome becomes 2 and the game-over screen starts.
     */
    private void updatePlayer() {
        int originX= units[0].pixelX / 15;
        int originY=units[0].pixelY / 8;

         switch(units[0].facing)
        {
        case 3: //left
        {
                if(isBlocked(units[0],3))
                {
                    outcome = 2;

                }
                else
                {
                    units[0].pixelX -= 6; 

                }
                break;
            
        }
  

        case 4: //right
        {

                if(isBlocked(units[0],4))
                {
                    outcome = 2;

                }
                else
                {
                    units[0].pixelX += 6;

                }

                break;
            
        }

        }

        // For example, pixelX 89 is column 5; after moving 6 pixels right it is 95, which is
        // column 6, so the cell has changed.
        units[playerIndex].cols = units[playerIndex].pixelX / 15;
        units[playerIndex].rows = units[playerIndex].pixelY / 8;

        int newX=units[playerIndex].cols; //横向
         int newY=units[playerIndex].rows; //纵向
          // Layers are updated only when the cell changes. Layer 1 moves a +4 from the old cell to
          // the new one, and layer 0 marks the new cell 41 and clears the old one.
          if(newX != originX || originY != newY){
              //重设人物位置
                map[1][newY][newX] += 4;
                map[1][originY][originX] -= 4;

                map[0][newY][newX] = 41;
                map[0][originY][originX] = 0;
                //如果碰到门
               for(int i=0;i<5;i++){
                   // Each door covers two columns (bossX and bossX+1) and five rows (bossY-1 to
                   // bossY+3). Mode 5 checks only entries 0 and 1.
                   if(mode!=5||i<2){
                   if(newX == bossX[i] || newX == bossX[i]+ 1)
                   if(newY >= bossY[i] - 1 && newY <= bossY[i] + 3)
                   {
                       //如果是过场门
                       if(mode==5&&i==1){
                           //过场景1
                           initCarton(4);
                            return ;

                       }
                       if(mode==6&&i==4){
                           //过场景2
                           initCarton(5);
                           return;
                       }
                       
                       // Any other door reverses direction between facings 3 and 4. The return
                       // means the camera and map are not updated on this frame.
                       if(units[playerIndex].facing == 4){
                           units[playerIndex].facing = 3;
                       }
                       else{
                            units[playerIndex].facing = 4;
                       }
                       return;
                       
                   }
                   }
               }

          }

          
         // Keeps the unit centred, with x clamped to the range 30 to mapCols*15 - screenWidth -
         // 30. For mapCols 40 the top of that range is 600 - 176 - 30 = 394.
         if(units[playerIndex].pixelX < cameraX + screenWidth / 2)
        {
            cameraX = units[playerIndex].pixelX - screenWidth / 2;
            if(cameraX < 30)
                cameraX = 30;
            if(cameraX > mapCols * 15 - screenWidth - 30)
                cameraX = mapCols * 15 - screenWidth - 30 ;
        }
         if(units[playerIndex].pixelX > cameraX + screenWidth / 2)
        {
            cameraX = units[playerIndex].pixelX - screenWidth / 2;
             if(cameraX < 30)
                cameraX = 30;
            if(cameraX > mapCols * 15 -screenWidth - 30)
                cameraX = mapCols*15 -screenWidth - 30 ;
        }
        // The same is done vertically, with a 16-pixel margin and 8-pixel rows.
        if(units[playerIndex].pixelY < cameraY + screenHeight / 2)
        {
            cameraY = units[playerIndex].pixelY - screenHeight / 2;
            if(cameraY < 16)
                cameraY = 16;
            if(cameraY > mapRows * 8 - screenHeight - 16)
               cameraY = mapRows * 8 - screenHeight - 16 ;
        }
        if(units[playerIndex].pixelY > cameraY + screenHeight / 2)
        {
            cameraY = units[playerIndex].pixelY - screenHeight / 2;
             if(cameraY < 16)
                cameraY = 16;
            if(cameraY > mapRows * 8 -screenHeight - 16)
                cameraY = mapRows*8 -screenHeight - 16 ;
        }

         paintMap(bufferGraphics);
         // Shows a hint once, when the unit is 75 to 90 pixels from door 0. The test compares
         // squared distances, 5625 to 8100, so no square root is needed.
         if(hintReady){
               int doorDistance = distanceSquared(
                 units[playerIndex].pixelX,
                 units[playerIndex].pixelY,
                 15 * bossX[0] ,
                 8 * bossY[0]);

               if(doorDistance <= 90 * 90 && doorDistance >= 75 * 75){
                   if(mode==5)
                   setText("撞击弯角处的光圈能使飞艇转向180度");
                   else if(mode==6){
                       setText("这次的弯角有很多哦，南天门可不是那么好去的");
                   }
                    hintReady = false;
                    action = 9;
                    heldKey = 9;
               }

            }

    }

    /**
     * While a combo window is open, the window counter rises by one per logic frame. Once it
     * passes 7 frames, both counters reset to idle.
     */
    private void tickSkill() {
        if(comboWindow  == 0){
            return;
        }
        comboWindow ++;
        if(comboWindow > 7){
            comboWindow = 0;
             comboCount = 0;
        }
    }
    /**
     * A press inside the window adds to comboCount and restarts the window at 1. A press while idle
     * opens a window with comboCount 1. Values outside 0..7 leave both counters unchanged.
     */
    private void countSkill() {
        System.out.println("pass_skill_count "+comboWindow);
        if(comboWindow > 0 && comboWindow <= 7){
            comboCount  ++;
            comboWindow = 1;
        }
        else {
            if(comboWindow != 0){
                return ;
            }
            comboWindow = 1;
            comboCount = 1 ;
        }
    }

    /**
     * Stops and releases any other song before switching. Each slot is loaded only if it is empty.
     */
    private void playMusic(int i) {
        if(i == currentSong){
            return;
        }
        if(currentSong != -1 && i != currentSong){
            stopMusic();
        }
        if(songs[i] == null) switch(i){
        default:
            break;

        case 0:
            songs[0] = loadSong("/happy.mid");
            break;

        case 1:
            songs[1] = loadSong("/sad.mid");
            break;

        case 2:
            songs[2] = loadSong("/fight.mid");
            break;

        case 3:
            songs[3] = loadSong("/quite.mid");

            // fall through

        case 4:
            songs[4] = loadSong("/die.mid");
            break;
        }
        // With sound off, the request is only remembered in queuedSong, and currentSong stays as
        // it was.
        if(!soundOn){
            queuedSong = i;
            return;
        }
        try{
        if(i == currentSong){
        songs[currentSong].stop();
        }

            currentSong = i;
            System.out.println("old_snd "+currentSong);
            // A loop count of -1 makes the Player repeat with no end until it is stopped. Any
            // exception from starting it is printed and then ignored.
            songs[currentSong].setLoopCount(-1);
        songs[currentSong].start();
        }
        catch(Exception e){
            System.out.println(e);
        }
    }


   /**
    * Closes the player and empties its slot, so the next playMusic loads that song again from its
    * resource.
    */
   public final void stopMusic()
   {
       if(currentSong != -1){
          try{
           songs[currentSong].stop();
           songs[currentSong].close();
           songs[currentSong] = null;
        }catch(Exception e){
        }
        currentSong = -1;
       }
   }




    /**
     * Only "/bomb.wav" is opened as WAV; every other name is handed to the Player as MIDI. Returns
     * null if the player cannot be created.
     */
    private Player loadSong(String path)
    {
        Player mp;

       try{
           InputStream sourceStream;
           String type;
           sourceStream = getClass().getResourceAsStream(path);


           if(path.equals("/bomb.wav")){
               type = "audio/x-wav";
           System.out.println("play wav");
           }
           else{
               type = "audio/midi";
           }
           mp = Manager.createPlayer(sourceStream,type);
         return mp;
       }
            catch(Exception Err){
             System.out.println(Err);
            }
            return null;
        }


   /**
    * PlayerListener callback with an empty body, so Player events have no effect.
    */
   public final void playerUpdate(Player mp,String s, Object o)
   {
   }
}
