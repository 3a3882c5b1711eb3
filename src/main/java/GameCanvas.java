/*
 * A full-screen game canvas that keeps all game state in public fields and draws into a fixed
 * 176x204 offscreen image. loadMap reads a level resource into a rectangular tile grid
 * (mapdate_tile) and a rotated diamond grid (mapdate). The diamond grid has two layers: layer 0
 * holds tile and actor ids, and layer 1 holds occupancy codes. resetLevel clears that grid and the
 * actors, so it must run before loadMap rebuilds them. Image sets load lazily and only once, and
 * changeState moves between menu, dialog and play through stateCode, gameState, menuIndex and
 * selectRect.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

	public long startTime;
	public WuKong midlet;
	public Image backBuffer;
	public Graphics bufferGraphics;
	public Image[] menuBackground;
	public Actor[] player = new Actor[4];//主角
	public Actor npc[];//小怪
	public int screenWidth = 176;
	public int screenHeight = 204;
	public int playerIndex = 0;
	public int frameCounter = 0;
	public int levelTick = 0;
	public int loadStep = 0;
	private Font fnt_content;
	public int menuTick;
	public int timer;
	public int substate;
	public boolean firstPaint;
	public int mode;
	public int cameraX;
	public int cameraY;
	public Image srcNumber;
	public Image tmpNumber;
	public String message;
	public int menuIndex;
	public int score;
	public int hitCount;
	public int lives;
	public int cursorX2;
	public int attempts;
	public boolean showHint;
	public Random random;
	public int savedLevel;
	public byte[][] mapdate_tile;
	public byte[][][] mapdate;
	public int mapRows;
	public int mapCols;
	public Sprite[] effectSprites;
	public Sprite[] itemSprites;
	public int tileWidth;
	public int tileHeight;
	public int mapWidth;
	public int mapHeight;
	public byte[] tileCodes;
	public int[] actionCodes;
	public int combo;
	public boolean musicChanged;
	public int[] actionCounts;
	public Image[] menuImages;
	public Image[] logoImages;
	public int selectRect;
	public int menuSize;
	public int animTimer;
	public String dataUrl;
	public String[] choices;
	public boolean paused;
	public int currentSong;
	public int nextSong;
	public Player[] musicPlayers;
	public boolean soundOn;
	public Image[] bannerImage;
	public Image[] imageCd;
	public Image mainMenu;
	public Image[] imageHead;
	public Image[] grassTiles;
	public int gameState;
	public int stateCode;
	public int action;
	public int fadeOut;
	public Sprite[][] thingSprites;
	public Sprite[] uiSprites;
	public int[] playerOnMap;
	public byte[][] heroFrames;
	public byte[][] heroAttackFrames;
	public byte[][] enemyFrames;
	public byte[][] bossFrames;
	public int skillFrame;
	public int skillTimer;
	public byte[][] skillFrames;
	public byte[][] npcFrames;
	private String[] helpText;
	private int loadIndex;
	private int lastLevel;
	private int level_num;
	private Actor[] actorPool;
	private int cartonIndex;
	private String cartonText;
	private int cartonLine;
	private int cartonTimer;
	private String[] resourcePaths;
	private int hintTimer;
	private String[] storyLines;
	private Image storyImage;
	private int effectTimer;
	private int countdown;
	private boolean paused2;
	private int bonusCount;
	private int bagActive;
	private Image backgroundImage;
	private Sprite[] fxSprites;
	private Image shadowImage;
	private Sprite cursorSprite;
	private int levelTimer;
	private Image hint;
	private Image hpheart;
	private Image[] iconImages;
	private Image[] effectImages;
	private int notifyTimer;
	private Image knockoutpng;
	private Image dead;
	public boolean bonusReady;
	private int[] bossX;
	private int[] bossY;
	public Image[] skillUi;
	public boolean skillActive;
	public Image skillImage;
	public boolean gameOver;
	public int currentLevel;
	public int[] stageScores;
	public int stageIndex;
	public boolean victory;
	public boolean defeat;

	public GameCanvas(WuKong midlet) {
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		fnt_content = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		menuTick = 0;
		timer = 0;
		substate = 0;
		firstPaint = true;
		mode = 1;
		cameraX = 0;
		cameraY = 0;
		message = null;
		menuIndex = 0;
		score = 0;
		hitCount = 0;
		lives = 2;
		cursorX2 = 0;
		attempts = 0;
		showHint = true;
		random = new Random();
		savedLevel = 1;
		mapRows = 0;
		mapCols = 0;
		tileWidth = 30;
		tileHeight = 16;
		mapWidth = 0;
		mapHeight = 0;
		tileCodes = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, -10, -11, -12};
		actionCodes = new int[]{0, 1, 2, 3, 4, 5, 6, -6, -106, -206, 7, -7, -107, -207, 8, -108, 9, -109, 10, -10, 11, -111,
				12, -12, 13, -13, -113, -213};
		combo = 0;
		musicChanged = false;
		actionCounts = new int[15];
		selectRect = 0;
		menuSize = 0;
		animTimer = 0;
		dataUrl = null;
		paused = false;
		currentSong = -1;
		nextSong = -1;
		musicPlayers = new Player[5];
		soundOn = true;
		gameState = 0;
		stateCode = 0;
		action = 9;
		fadeOut = 9;
		thingSprites = new Sprite[15][];
		playerOnMap = new int[]{0, 0, 0, 0};
		// Each inner array is a sequence of frame indices, and rows of length one hold a single
		// still frame.
		heroFrames = new byte[][]{{0}, {1, 0, 1, 0}, {2, 2, 2}, {3}, {4, 3, 4, 3}, {5, 5, 5}, {6}, {7, 6, 7, 6}, {8, 8, 8},
				{6}, {7, 6, 7, 6}, {8, 8, 8}};
		heroAttackFrames = new byte[][]{{0}, {1, 0, 2, 0}, {3, 3, 4, 4}, {5}, {6, 5, 7, 5}, {6, 6, 8, 8}, {10}, {11, 10, 12, 10},
				{13, 13, 14, 14}, {15}, {16, 15, 17, 15}, {18, 18, 19, 19}};
		enemyFrames = new byte[][]{{0}, {1, 0, 1, 0}, {2}, {3}, {4, 3, 4, 3}, {5}, {6}, {7, 6, 7, 6}, {8}, {6}, {7, 6, 7, 6},
				{8}};
		bossFrames = new byte[][]{{0}, {1, 0, 2, 0}, {3}, {4, 3, 5, 3}, {6}, {7, 6, 8, 6}, {6}, {7, 6, 8, 6}};
		skillFrame = 0;
		skillTimer = 0;
		skillFrames = new byte[][]{{0, 1, 2, 3, 3}, {4, 5, 6, 7, 7}, {8, 9, 10, 11, 11}, {8, 9, 10, 11, 11}};
		byte[][] spareFrames = {{0}, {1, 1, 2, 2, 3, 3}, {4}, {5, 5, 6, 6, 7, 7}, {8}, {9, 9, 10, 10, 11, 11}, {8},
				{9, 9, 10, 10, 11, 11}};
		npcFrames = new byte[][]{{0}, {1, 1, 0, 0, 1, 1, 0, 0}, {1, 2, 2}, {3}, {4, 4, 3, 3, 4, 4, 3, 3}, {4, 5, 5}, {6},
				{7, 7, 6, 6, 7, 7, 6, 6}, {7, 8, 8}, {6}, {7, 7, 6, 6, 7, 7, 6, 6}, {7, 8, 8}};
		loadIndex = 0;
		lastLevel = -1;
		level_num = 0;
		actorPool = new Actor[15];
		cartonLine = 0;
		cartonTimer = 0;
		resourcePaths = new String[]{"/tang.bin", "/beauty.bin", "/king.bin", "/bugs.bin", "/egg.bin", "/beautyMum.bin",
				"/chongshou.bin", "/gui.bin", "/xia.bin", "/ting.bin", "/fei.bin", "/tian.bin", "/bingbing.bin",
				"/rulai.bin"};
		hintTimer = 0;
		effectTimer = 0;
		countdown = 0;
		paused2 = false;
		bonusCount = 0;
		bagActive = 0;
		levelTimer = 0;
		notifyTimer = 0;
		bonusReady = true;
		bossX = new int[5];
		bossY = new int[5];
		skillActive = false;
		gameOver = false;
		currentLevel = 1;
		stageScores = new int[]{1, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1};
		stageIndex = 0;
		victory = false;
		defeat = false;
		setFullScreenMode(true);
		this.midlet=midlet;
		// The back buffer takes its size from the preset screenWidth and screenHeight fields, not
		// from the real canvas size.
		backBuffer = Image.createImage(screenWidth, screenHeight);
		bufferGraphics = backBuffer.getGraphics();
	}

	public void showNotify() {
	}
	public void hideNotify() {
	}


	private void loadActorSprites(int actor) {
 
			try {
				// 角色加载
				if (thingSprites[actor] == null) {
					// A slot is loaded only while it is null, so a failed load is retried on the
					// next call. An index past the 14 resource paths also throws inside the try
					// and is swallowed.
					thingSprites[actor] = loadSprites(resourcePaths[actor], -1);
				}
			} catch (Exception e) {
			}
	}

	private void loadLogo() {
		if (bannerImage == null)// 加载logo信息
			bannerImage = loadImages("logo.bin", -1);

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
		level_num = level;
		loadStep = 0;
		saveRecord(level);
		try {
			// 加载过度动画图片
			if (menuBackground == null)
				menuBackground = loadImages("/load.bin", -1);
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
			return s;
		} catch (Exception e) {
		}

		return null;
	}
 
	private void loadMap(int level) {
		try {

			DataInputStream trr = new DataInputStream(this.getClass().getResourceAsStream("/map"+level+".dat"));
			// The resource holds two ints, then that many ints of packed tiles, then the player,
			// then the NPCs, then the boss points, all read in this order.
			int col=trr.readInt();
			int row=trr.readInt();
			int[][] tmap=new int[col][row];
			for(int y=0;y<col;y++){
				for(int x=0;x<row;x++){
					tmap[y][x]=trr.readInt();
				}
			}		 
				this.mapWidth=col;
				this.mapHeight=row;
				// Each tile covers two diamond cells per axis, because 30/15 and 16/8 are both 2.
				// A 10x10 map gives mapCols = mapRows = 20 and a 2x21x21 mapdate, one row and
				// column larger than the loops fill.
				this.mapCols=mapWidth*tileWidth/15;
				this.mapRows=mapHeight*tileHeight/8;
				mapdate_tile = new byte[mapHeight][mapWidth];
				mapdate = new byte[2][mapRows+1][mapCols+1];
				//地图背用透明块填充，如果角色的宽度和高度大幅的偏差，无法角色无法正确的移动碰撞检测
				for(int y=0;y<mapRows;y++)
				{
					for(int x=0;x<mapCols;x++)
					{
						mapdate[0][y][x]=-1;
						mapdate[1][y][x]=0;
					}
					//地图背斜角的处理，利于角度平移的处理
					if(y<mapRows/2)
					{
						for(int x2=0;x2<=mapCols/2-(y+1);x2++)
						{
							mapdate[0][y][x2]=-2;
							mapdate[0][y][mapCols-x2]=-2;
						}
					}
					else if(y>mapRows/2)
					{
						for(int x2=0;x2<=y-mapCols/2-1;x2++)
						{
							mapdate[0][y][x2]=-2;
							mapdate[0][y][mapCols-x2]=-2;
						}
					}
				}
			
				for(int y=0;y<this.mapHeight;y++)
				{
					for(int x=0;x<this.mapWidth;x++)
					{
						// The low 5 bits give the background tile id (0-31), and bits 5-9 below
						// give the foreground id.
						mapdate_tile[y][x]=(byte)((tmap[y][x])&0x001f);
						if(isTrapTile(mapdate_tile[y][x]))
						{
							// A tile at (x,y) maps to diamond row mapRows/2-x+y and column y+x+1.
							// With mapRows 20, x=3 and y=5 map to row 12, column 9. A trap marks
							// that cell and its four neighbours with 6 in layer 1.
							mapdate[1][mapRows/2-x+y][y+x+1]=6;
							mapdate[1][mapRows/2-x+y+1][y+x+1]=6;
							mapdate[1][mapRows/2-x+y-1][y+x+1]=6;
							mapdate[1][mapRows/2-x+y][y+x+1+1]=6;
							mapdate[1][mapRows/2-x+y][y+x+1-1]=6;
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
				// marked 41 in layer 0, which falls in the isSpecialTile range, and 4 is added to
				// layer 1.
				int actor=trr.readInt();
			
				int rows=trr.readInt();
				int cols=trr.readInt();	
				System.out.println("----------------------------palyer "+rows+" "+cols);
				player[0]=new Actor(actor,rows,cols,mapRows);
			 
				this.mapdate[0][player[0].rows][player[0].cols]=41;
				mapdate[1][player[0].rows][player[0].cols]+=4;
				playerOnMap[0]=1;
				if(mode==5||mode==6)
				{
					player[0].stage=4;
				}
				loadActorSprites(actor);//加载角色
			 
				int bad=trr.readInt();				
				 
				// Each NPC record gives an actor id, a value passed to the constructor, a point
				// count and then that many x,y pairs. The first pair is the start position.
				this.npc=new Actor[bad];
				for(int i=0;i<bad;i++)
				{
					 actor=trr.readInt();
					 int rut=trr.readInt();
					 int tlen=trr.readInt();
					int[][] t=new int[tlen][2];
					 for(int i2=0;i2<tlen;i2++)
					 {
						 t[i2][0]=trr.readInt();
						 t[i2][1]=trr.readInt();
					 }
					 
					 npc[i]=new Actor(actor,t[0][0],t[0][1],rut,mapRows,buildBounds(t));
					 // Each NPC is marked 45+i, which isBlocked reports as blocked.
					 mapdate[0][npc[i].rows][npc[i].cols]=(byte)(45+i);			
					 mapdate[1][npc[i].rows][npc[i].cols]+=3;
					 npc[i].maxX=getSkillCost(actor);
					 if(npc[i].kind==6)
					 {
						 // NPCs whose kind is 6 get 300 here in place of the value from
						 // getSkillCost.
						 npc[i].maxX=300;
					 }
					loadActorSprites(actor);

				}
		
				 int bossNums=trr.readInt();				 
				// bossX and bossY hold five entries, so a larger count throws into the outer catch
				// and the stream is left unclosed.
				for(int i=0;i<bossNums;i++)
				{
					 bossX[i]=trr.readInt();
					 bossY[i]=trr.readInt();
				 
				}
				trr.close();				 
				return;
		
		} catch (Exception e) {
			// A failure here leaves whatever was already built, such as a partly filled mapdate or
			// npc array.
			System.out.println(e);
		}
	}
 
 
	/**
	 * After this, mapdate, player[0] and npc are null until loadMap runs again, and every boss
	 * slot holds -1.
	 */
	private void resetLevel() {
		for(int i=0;i<5;i++)
		{
			bossX[i]=-1;
			bossY[i]=-1;
		}
		musicChanged=false;
		combo=0;
		message=null;
		// 重置关卡数据
		dataUrl = null;
		menuIndex = 0;
		hitCount = 0;
		cameraX = 0;
		cameraY = 0;
		playerIndex = 0;
		mapdate_tile = null;
		mapdate = null;
		bonusReady = true;
		bagActive = 0;
		paused2 = false;
		countdown = 0;
		levelTimer = 0;

		for (int i = 0; i < 4; i++)
			playerOnMap[i] = 0;

		for (int i = 0; i < 4; i++)
			player[i] = null;
		npc = null;

	}
	private void loadUiImages() {
		if (imageCd == null)
			imageCd = loadImages("/ui.bin", -1);// 字符图片
		if (imageHead == null)
			imageHead = loadImages("/head.bin", -1);// 头像

		if (grassTiles == null)
			grassTiles = loadImages("/skillball.bin", -1);// 技能球
		// An IOException on one PNG skips every later load in this block, including skillUi, until
		// the next call.
		try {
			if (srcNumber == null) {
				srcNumber = Image.createImage("/num.png");
			}
			if (tmpNumber == null) {
				tmpNumber = Image.createImage("/num1.png");
			}
			if (hint == null){
				hint = Image.createImage("/no.png");
			}
			
			if (hpheart == null){				 
				hpheart = Image.createImage("/love.png");		 
			}
			if (knockoutpng == null){				 
				knockoutpng = Image.createImage("/notify.png");		 
			}
			if (dead == null){				 
				dead = Image.createImage("/target.png");		 
			}
			if (skillUi == null)
				skillUi = loadImages("/tianmo.bin", -1);// 技能动画
 
		} catch (IOException e) {
		}
	}

	private void loadLoadingImage() {
		if (menuBackground == null)
			menuBackground = loadImages("/load.bin", -1);// 过度动画
	}

	private void enterMenu() {
		if (mainMenu==null)  {
			try {
				// The menu image is kept until enterPlay drops the reference. Both methods print
				// the used heap in kilobytes.
				mainMenu=Image.createImage("/mainmenu.png");
			} catch (IOException e) {				 
			}	
	   	        
		}	
		System.out.println("change to menu "
				+ (Runtime.getRuntime().totalMemory() - Runtime.getRuntime()
						.freeMemory()) / 1024);
	}

	private void enterPlay() {
		mainMenu=null;
		System.out.println("change to play "
				+ (Runtime.getRuntime().totalMemory() - Runtime.getRuntime()
						.freeMemory()) / 1024);
	}

	private void centerCamera() {
		// 176/30 is 5 and 204/16 is 12, so the camera is placed 5 columns left of and 12 rows
		// above the player. cameraX is not clamped.
		cameraX = (player[0].cols - screenWidth / 30) * 15;
		cameraY = (player[0].rows - screenHeight / 16) * 8;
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

	private static boolean isSpecialTile(int id) {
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
	private int[][] buildBounds(int[][] t)
	{
		 int[][] bounds=new int[t.length][2];
		 for(int i2=0;i2<t.length;i2++)
		 {			
			 bounds[i2][0]=t[i2][0]+t[i2][1]+1;
			 bounds[i2][1]=mapRows/2-t[i2][0]+t[i2][1];
		 }
		 return bounds;
	}
	private void setTile(int x, int y, byte typeId) {

	 
		// The id goes into layer 0 unchanged.
		mapdate[0][mapRows/2-x+y][y+x+1]=typeId;
		int templayerId=0;
		
		if(isTerrainTile(typeId))
		{	
			templayerId=2;
			mapdate[1][mapRows/2-x+y][y+x+1]=2;
		}
		if(isSpecialTile(typeId))
		{			
			templayerId=4;
		}
		if(typeId==0)
		{			
			templayerId=0;
		}
		
		// Layer 1 ends as 2 for ids 1-19, 4 for ids 41-44 and 0 for every other id, which clears
		// any trap marker on this cell.
		mapdate[1][mapRows/2-x+y][y+x+1]=(byte)templayerId;
	
	}
	/**
	 * x is the diamond column and y the row. Only NPC markers (45 and up) count as blocked.
	 */
	private boolean isBlocked(int x,int y)
	{
		if(this.mapdate[0][y][x]>=45)
			return true;
		return false;
	}

	private void changeState(int state,int num) {		
		
		// stateCode is set first. Cases 3 and 4 then reset it to 0.
		stateCode=state;
		switch (state) {
		case 2:
			menuIndex = -8;
			menuImages = null;
			break;
		case 3:// 游戏进度
			gameState = 8;
			loadProgress();
			selectRect = 0;
			// The length of the progress list follows the saved level that loadProgress leaves in
			// savedLevel.
			menuSize = savedLevel;
			stateCode = 0;
			dataUrl = null;
			break;
		case 4:
			gameState = 6;		
			substate=2;		
			timer=100;
			stateCode = 0;			
			actionCounts[13]=0;
			actionCounts[12]=0;
			actionCounts[11]=0;
			dataUrl = null;
			break;
		case 5:
			soundOn=!soundOn;
			// The menu is reopened with the cursor kept on entry 3, the entry that maps back to
			// this state.
			changeState(99,0);
			selectRect = 3;
			break;
		case 6:
			// For cases 6, 11 and 50, num 0 opens a question dialog (menuIndex 9 with choices),
			// num 1 confirms, and any other num cancels.
			if (num == 0) {			
				dataUrl = "询问";
				choices=new String[]{"是否返回首页？"};
				menuIndex = 9;
			} else if (num == 1) {
				gameState = 1;
				mode = 1;
				showHint=true;
				stateCode = 0;
				dataUrl = null;
				menuIndex = 0;
				animTimer = 0;// 动画计数
				selectRect = 0;
				menuSize = 6;
				clearGameData();
				levelTick = 0;
				action = 9;
				fadeOut = 9;
			} else {
				changeState(99,0);
				// Cancelling returns to the menu with the cursor on entry 4, the entry that maps
				// to state 6.
				selectRect = 4;
			}
			break;
		case 11:
			if (num == 0) {
				dataUrl = "询问";
				choices=new String[]{"是否重新开始本关"};
				menuIndex = 9;
			} else if (num == 1) {
				clearGameData();
				gameState = 2;
				cursorX2 = 0;
				attempts = 0;
				menuIndex = 0;
				dataUrl = null;
				stateCode = 0;
				levelTick = 0;
				action = 9;
				fadeOut = 9;
			} else {
				// A cancel acts only when attempts is 2: it then returns to the title and zeroes
				// the score. Otherwise nothing changes.
				if (attempts == 2) {
					gameState = 1;
					mode = 1;
					showHint=true;
					stateCode = 0;
					dataUrl = null;
					menuIndex = 0;
					animTimer = 0;// 动画计数
					selectRect = 0;
					menuSize = 6;
					clearGameData();
					attempts = 0;
					levelTick = 0;
					System.out.println("scoer1 "+score);
					score = 0;
					action = 9;
					fadeOut = 9;
					cursorX2 = 0;
					attempts = 0;
				}
			}
			break;
		case 50:// 教学
			if(num == 0)
			{			
				dataUrl = "询问";
				choices=new String[]{"是否进入教学模式？"};
				menuIndex = 9;
			}
			else
			{
				// Any num other than 1, not just a refusal, clears musicChanged.
				this.musicChanged=num==1;
				stateCode = 0;
				dataUrl = null;
				menuIndex = 0;
			}
			break;
		case 99:// 快捷键呼叫菜单加载
			if (num == 0) {
				enterMenu();
				dataUrl = "菜单";
				menuIndex = 1;
				selectRect = 0;
				menuSize=5;
				// player[playerIndex] must already be loaded, or this throws.
				player[playerIndex].state_offset=0;
				player[playerIndex].subindex=0;
			} else if (num == 1) {
				// 执行所选菜单项
				stateCode=selectRect+2;
				// Menu entries 0-4 map to states 2-6. For example, entry 3 reaches state 5, which
				// toggles the sound.
				changeState(selectRect+2,0);
				
			} else {
				menuIndex=-8;
				menuImages=null;
				System.out.println("ask menu "+menuIndex);
			}
			break;
		default:
			break;
		}
	}
 
}
