/*
 * Runs a tile-based action game on a MIDP canvas by turning the pending key code in action into
 * hero moves, attacks, skills or menu changes. handleAction serves play and handleMenuInput serves
 * menus; both return early or set action to 9 so a key is used once. Movement goes moveHero →
 * moveUnit: moveUnit checks passability in map layer 1 and applies pickups found in layer 0, then
 * the hero's cell codes move and the camera is clamped and repainted. Attacks go hitEnemy →
 * killEnemy, which clears the enemy's cells, may drop a pickup and, in some modes, calls
 * initCarton. Saved progress is read from a record store into deadTimer.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
  extends Canvas
  implements Runnable, PlayerListener
{

	public long startTime;
	public WuKong game;
	public Graphics bufferGraphics;
	/**
	 * Four actor slots; playerIndex picks the hero, and handlers read its origin, stage, health
	 * and maxY.
	 */
	public Actor[] units=new Actor[4];
	public Actor[] enemies;
	/**
	 * Screen size in pixels, used to centre and clamp the camera in moveHero.
	 */
	public int screenWidth=176;
	public int screenHeight=204;
	public int playerIndex=0;
	public int cursorX=0;
	public int actionFlag=0;
	public int loadStep=0;
	public int subState;
	public int timer;
	public int energy;
	public int mode;
	public int cameraX;
	public int cameraY;
	public Image bannerImage;
	public String message;
	public int menuMoved;
	public int score;
	public int bonus;
	public int cellSize;
	public int attempts;
	public Random random;
	public int deadTimer;
	/**
	 * Indexed map[layer][row][col] with 15-pixel-wide, 8-pixel-tall cells: layer 0 holds occupant
	 * codes (37 to 39 pickups, 45 and up enemies), and layer 1 holds passability values that the
	 * hero raises by 4 and enemies by 3.
	 */
	public byte[][][] map;
	public int mapRows;
	public int mapCols;
	public int mapHeight;
	public int tileHeight;
	public int combo;
	public boolean musicChanged;
	public int[] actionCounts;
	public int menuIndex;
	public int menuSize;
	public String dataUrl;
	public boolean gameOver;
	public boolean soundOn;
	public int gameState;
	public int stateCode;
	public int action;
	public int fadeOut;
	public int attackStep;
	public int attackMode;
	private String[] levelNames;
	private boolean paused2;
	private int damageTimer;
	private int bagActive;
	private int bossTimer;
	private int listScroll;
	/**
	 * Only element 0 of each array is read, as the centre of a 3x3 trigger area.
	 */
	private int[] bossX;
	private int[] bossY;
	public boolean paused;
	public boolean backRequested;
	
	/**
	 * Sets deadTimer to 1 when the store has no records, else to the first byte of record 1. If
	 * opening or reading fails, the exception is printed and deadTimer keeps its value.
	 */
	private void loadProgress(){
		RecordStore db;
		int numRecords;
		try
		{
			db=RecordStore.openRecordStore("DaHua",false);
			numRecords=db.getNumRecords();
			if (numRecords==0){
				deadTimer=1;
				db.closeRecordStore();
				return;
			}
			System.out.println("records num = "+numRecords);
			byte[] data=db.getRecord(1);							
			ByteArrayInputStream bais=new ByteArrayInputStream(data);
			DataInputStream fis=new DataInputStream(bais);
			// DataInputStream.read returns -1 when record 1 is empty.
			deadTimer=fis.read();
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
				fis.read(b);
				s[i]=new Sprite(Image.createImage(b,0,b.length));
			}else if(i==index){
				if(i==index){
					byte[] b=new byte[length];
					fis.read(b);
					s[i]=new Sprite(Image.createImage(b,0,b.length));
							}	  
			}else{
				// Skipping the unused image keeps the stream aligned on the next length prefix.
				fis.skip(length);
			}
			}
			return s;
		}catch(Exception ex){}
		return null;
	}
	/**
	 * Returns at once while a message or dataUrl is pending or attempts is non-zero. attempts is
	 * set to 2 when a grid move is blocked.
	 */
	private void handleAction(){
		if (message!=null||dataUrl!=null) return;
				if(attempts!=0){
					return;
					  }
				// 非方向键只在 fadeOut 为 9 时处理
				if(action!=2&&action!=3&&action!=0&&action!=1)
						{
					if(fadeOut!=9) return;
					// Storing the key in fadeOut makes later non-direction keys return early until
					// fadeOut is 9 again.
					fadeOut=action;
						}
					if(musicChanged){
						actionCounts[action]++;
					}
						// && binds tighter than ||, so this reads (attackStep<0 && origin==3) ||
						// origin==2. Input is locked during the finishing blow and whenever origin
						// is 2.
						if(attackStep<0&&units[playerIndex].origin==3||units[playerIndex].origin==2){
							return;
						}
						
						// Modes 5 and 6 use the 4-pixel grid movement in the else branch; all
						// other modes use the full action set below.
						if(mode!=5&&mode!=6){
							switch(action){
							  case 0:
								 
									// stage 1 to 4 matches moveHero's directions. origin and tick
									// reset only on entering the walk, so holding a direction does
									// not restart the walk animation.
									units[playerIndex].stage=1;
									if(units[playerIndex].origin!=1){
									units[playerIndex].origin=1;
									units[playerIndex].tick=0;
									}
									moveHero(1);  
									 return;
							 case 1:
								units[playerIndex].stage=2;
									if(units[playerIndex].origin!=1){
								units[playerIndex].origin=1;
								units[playerIndex].tick=0;
									}
								moveHero(2);   
								 return;
							 case 2:
								  
								 units[playerIndex].stage=3;
								if(units[playerIndex].origin!=1){
								units[playerIndex].origin=1;
							units[playerIndex].tick=0;
							}
						moveHero(3);   
								 return;
							 case 3:
							
								 units[playerIndex].stage=4;
									 if(units[playerIndex].origin!=1){
								units[playerIndex].origin=1;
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
								if( units[playerIndex].origin==3||units[playerIndex].origin==7){
									units[playerIndex].origin=0;
									units[playerIndex].tick=0;				
								}
								break;
									case 5:
									 soundOn = !soundOn;
					                     if (!soundOn&&dataUrl==null) {
					                       setText("音效关闭");
					                       return;
					                    }
					                     if (soundOn&&dataUrl==null) {
					                       setText("音效打开");
					                       return;
					                     }
					                     break;
					               case 4:
					   					paused2 = false;
					   					bossTimer=0;
					   					damageTimer=0;
					   					// The first press starts the combo: origin 3, attackMode
					   					// 1, a 2-point hit (4 with bagActive) and attackStep 0.
					   					if(units[playerIndex].origin!=3){
					   							units[playerIndex].origin=3;
					   							units[playerIndex].tick=0;	
					   							attackMode=0;
					   								attackMode++;
					   								hitEnemy(bagActive>0?4:2);				
					   								attackStep=0;
					   							return;
					   					}
					   					// Later presses act only while attackStep is positive.
					   					// Each nudges the hero one pixel. The fourth (attackMode
					   					// 4) hits for 4, or 8 with bagActive, and sets attackStep
					   					// to -10, which the check above uses to lock input.
					   					if(attackStep>0){
					   						attackMode++;
					   						moveHero(units[playerIndex].stage);
					   							if (attackMode == 4){
					   								attackStep = -10;
					   								hitEnemy(bagActive>0?8:4);
					   							}else{
					   								attackStep = 0;
					   								hitEnemy(bagActive>0?4:2);				
					   							}
					   							return;
					   					  }
					   					break;
							   case 6:
							                	// Turning bagActive on costs 5 maxY and needs more
							                	// than 5. A second press turns it off by setting -1.
							                	// With 5 or less and bagActive off, nothing happens.
							                	if(units[playerIndex].maxY>5&&bagActive<=0){
							                		units[playerIndex].maxY-=5;
							                		bagActive=1;
							                		return;
							                	}else if(bagActive>0){
							                		bagActive=-1;
							                		return;
							                	}
							                	break;
					            case 11:paused2 = false;
					            bossTimer=0;
					            damageTimer=0;
					                					useSkill(3);
					                                   		return;
					                                   		case 12:paused2 = false;
					                        					damageTimer=0;bossTimer=0;
					                					useSkill(2);
					                                   		return;
				 // Skill 1 sets paused2, so this key cannot start it again until keys 4, 11 or 12
				 // clear paused2.
				 case 13:  if(paused2==false)useSkill(1);
				 				break;
					               case 9:
					            	// Idle returns the hero to origin 0 only when it is not in one
					            	// of these busy origins.
					            	if(units[playerIndex].origin!=7&&units[playerIndex].origin!=2&&units[playerIndex].origin!=3&&units[playerIndex].origin!=5&&units[playerIndex].origin!=8&&units[playerIndex].origin!=6){
					            		units[playerIndex].origin=0;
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
							int cx=units[0].pixelWidth/15;
							int cy=units[0].pixelHeight/8;
							switch(action){
							case 0:
								// A blocked move sets attempts to 2, which makes handleAction
								// ignore input until attempts is 0 again.
								if (isBlocked(units[0],1)){attempts=2;break;}
								   units[playerIndex].pixelHeight-=4;
								break;
							case 1:
								if (isBlocked(units[0],2)){attempts=2;break;}
								units[playerIndex].pixelHeight+=4;
								break;
								  
							case 2: 
								if (isBlocked(units[0],3)){attempts=2;break;}
								units[playerIndex].pixelWidth-=4;
									break;
							case 3:
							if (isBlocked(units[0],4)){attempts=2;break;}
								units[playerIndex].pixelWidth+=4;
								break;
							case 5:
							   soundOn = !soundOn;
								if (!soundOn){
									if(dataUrl==null)setText("音效关闭");
								}else{
									if(dataUrl==null)setText("音效打开");	 
								}
								break;
						}
							int nx=units[playerIndex].cols=units[playerIndex].pixelWidth/15;
							int ny=units[playerIndex].rows=units[playerIndex].pixelHeight/8;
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
	private void hitEnemy(int hits){
		   int mt=0;
		      int frame=0;
		   // 攻击的敌人，地图上 45 及以上的值为敌人
			if(units[playerIndex].lastTarget!=-1&&(mt=map[0][units[playerIndex].lastDirection][units[playerIndex].lastTarget])>=45){
				// 所受伤害
				frame=hits;
				// 剩余血量
				enemies[mt - 45].health -= frame;
		enemies[mt - 45].lastHit = frame;
		countSkill();
		if(enemies[mt - 45].health <=0){ 
			killEnemy(mt);
		}
		enemies[mt - 45].dying=true;
		enemies[mt - 45].ammo=0;
			}
	}
	private void moveHero(int move){
		// Six pixels per step, or one while attacking (origin 3); the attack combo uses this to
		// nudge the hero.
		int step=6;
		if (units[playerIndex].origin==3){
			step=1;
		}
		
		//当前位置
		int col=units[playerIndex].pixelWidth/15;
		int row=units[playerIndex].pixelHeight/8;
		// 移动
		switch (move){
			case 1://向北
				// The pixel position changes only when moveUnit reports the target cell passable.
				if(moveUnit(units[playerIndex],1)){
				units[playerIndex].pixelHeight-=step;}
			 break;
			case 2://向南
				if(moveUnit(units[playerIndex],2)){
					units[playerIndex].pixelHeight+=step;}
			break;
			case 3://向西
				if(moveUnit(units[playerIndex],3))
				units[playerIndex].pixelWidth-=step;
				break;
			case 4://向东
				if(moveUnit(units[playerIndex],4)){
					units[playerIndex].pixelWidth+=step;}
				break;
				default:
		}
		// 地图单元
		int nx=units[playerIndex].cols=units[playerIndex].pixelWidth/15;
		int ny=units[playerIndex].rows=units[playerIndex].pixelHeight/8;
		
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
	         // initCarton. Mode 11 also needs bonus of at least 9; otherwise it shows a message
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
	     			if(bonus>=9){
	  				initCarton(9);
	     			return;
	     			}
	     			setText("尽可能多的打倒天兵");
	     		}
			
		}
		boolean isSet=false;;
		// 确定地图视点
         if(units[playerIndex].pixelWidth<cameraX+this.screenWidth/2){
		cameraX=units[playerIndex].pixelWidth-this.screenWidth/2;
		isSet=true;
		if (this.cameraX < 3*10) this.cameraX = 3*10;
		if (this.cameraX > this.mapCols*15 - this.screenWidth - 3*10) this.cameraX = this.mapCols*15 - this.screenWidth-3*10;
		}
         if(units[playerIndex].pixelWidth>cameraX+this.screenWidth/2){
        	    this.cameraX = units[playerIndex].pixelWidth - this.screenWidth/2;
        	    isSet=true;
        	    if (this.cameraX < 3*10) this.cameraX = 3*10;
					if (this.cameraX > this.mapCols*15 - this.screenWidth - 3*10) this.cameraX = this.mapCols*15 - this.screenWidth-3*10;
		}
         if( units[playerIndex].pixelHeight<cameraY+this.screenHeight/2){
			cameraY=units[playerIndex].pixelHeight-this.screenHeight/2;
		
			isSet=true;
			if (cameraY < 2*8) cameraY = 2*8;
			// Vertical uses the same rule with a 16-pixel (two-row) margin.
			if (cameraY > this.mapRows*8 - this.screenHeight-2*8) cameraY = this.mapRows*8 - this.screenHeight-2*8;
         }
         if(units[playerIndex].pixelHeight>cameraY+this.screenHeight/2){
			cameraY=units[playerIndex].pixelHeight-this.screenHeight/2;
		
			isSet=true;
			if (cameraY < 2*8) cameraY = 2*8;
			if (cameraY > this.mapRows*8 - this.screenHeight-2*8) cameraY = this.mapRows*8 - this.screenHeight-2*8;
         }
//         显示屏绘图
         if(isSet)
        	 paintMap(this.bufferGraphics);
	}
	
	//使用技能
	private void useSkill(int direction)
	{
		  System.out.println("skill " + direction);
		switch (direction)
		{
		case 2:
			if(units[playerIndex].maxY>=12)
				bossTimer=20;
			else
				return;
			units[playerIndex].maxY-=12;
			break;
		case 1:
			if (units[playerIndex].maxY>=25){
				paused2=true;
				damageTimer=0;
				units[playerIndex].maxY-=25;
				bossTimer=10;
			}
			return;
		case 3:
			if(units[playerIndex].maxY>=12)
				bossTimer=30;
			else
				return;
			units[playerIndex].maxY-=12;
			break;
		}
	
	}
	
	//让敌机死
	private void killEnemy(int coord){
		 System.out.println("kill enemy " + coord);
		//取消敌人动作和状态
		enemies[coord-45].dying=false;
		enemies[coord-45].lastTarget=-1;
		enemies[coord-45].lastDirection=-1;
		//更新地图，去除敌人标记
		map[0][enemies[coord-45].rows][enemies[coord-45].cols]=0;
		map[1][enemies[coord-45].rows][enemies[coord -45].cols]-=3;
		if (mode!=5){
		 // A roll of 0 to 9 picks the drop: 0-1 type 2, 2-5 type 1, 6-8 type 0, and 9 type 3,
		 // which drops nothing.
		 int couponNum = Math.abs(random.nextInt()) % 10;
		 byte couponType=0;
		 if (couponNum >= 0 && couponNum <= 1)
		   { couponType = 2;}
		 if (couponNum >= 2 && couponNum <= 5)
		   { couponType = 1;}
		 if (couponNum >= 6 && couponNum <= 8)
		   { couponType = 0;}
		 if (couponNum == 9)
		   { couponType = 3;}
		 bonus++;
		 // Mode 3 with musicChanged runs a fixed sequence by kill count. The first kill forces
		 // type 0. The second needs bagActive on and the third needs it off; otherwise a message
		 // is shown and the bonus count is undone. combo is set to 2, 6 or 12.
		 if(mode==3&&musicChanged){
			 
			 	if(bonus==1){
			 		couponType=0;
				 combo=2;}
			 	if(bonus==2){
			 		if(bagActive>0){
			 		couponType=1;
			 		combo=6;
			 		}else{setText("请将金箍棒激活后再杀妖");
			 		bonus--;}}
			 	if(bonus==3){	 
			 		if(bagActive<=0){
				 		couponType=2;
					 		  combo=12;}else{
				              setText("请将金箍棒睡眠后再杀妖");
				              bonus--;}}
				             
		 }else if(mode==4){
			// In mode 4 the first kill calls initCarton and returns, skipping the drop and the
			// moving flag.
			initCarton(3);

			return;
		 }else if(mode==10){
			if(enemies[coord-45].kind==6){
				initCarton(8);
			
				return;}
		 }
		 if(couponType!=3)
		 map[0][enemies[coord- 45].rows][enemies[coord - 45].cols] = (byte)(36+couponType+1);
		}
	
		enemies[coord - 45].moving = true;
		// In mode 7 the second kill calls initCarton(6).
		if (mode==7&&bonus==2){
		    initCarton(6);
		}
		   System.out.println("killnum " + bonus);
	}
	//移动单位
private boolean moveUnit(Actor unit, int direction)
  {
    int nx = unit.pixelWidth / 15;
    int ny = unit.pixelHeight / 8;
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
		 // maxY, 39 gives 30 of each. Both values are then capped at 30.
		 units[playerIndex].health+=10;
	 }else if(map[0][ny + yp][nx + xp] ==38){
		 units[playerIndex].maxY+=10;
	 }else if (map[0][ny + yp][nx + xp] ==39){
		 units[playerIndex].health+=30;
		units[playerIndex].maxY+=30;
	 }
if (units[playerIndex].health>=30)
	units[playerIndex].health=30;
if (units[playerIndex].maxY>=30)
	units[playerIndex].maxY=30;
	// In the mode 3 sequence, a pickup moves combo on from 3, 7 or 13 to the next value.
	if((map[0][ny + yp][nx + xp] ==37||map[0][ny + yp][nx + xp] ==38||map[0][ny + yp][nx + xp]==39)&&mode==3&&musicChanged){
		if(combo==3)
			combo=4;
		else if(combo==7)
			combo=8;
		else if (combo==13)
			combo=14;
	}
	map[0][ny + yp][nx + xp] = 0;
      return true;
  }
private boolean isBlocked(Actor unit, int direction)
 {
   int nx = unit.pixelWidth / 15;
   int ny = unit.pixelHeight / 8;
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
	// For stateCode 99 or 2, input is swallowed until menuMoved becomes positive.
	if((stateCode == 99 || stateCode == 2)&&menuMoved<=0){
		action = 9;
		return;
	}
	if(this.backRequested && this.action != 9)
  	{			
		menuMoved=0;
		message=null;
		backRequested=false;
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
		// gameOver is set.
		actionCounts[action]++;
		if(this.actionCounts[13]>=1&&this.actionCounts[12]>=1&&this.actionCounts[11]>=1)
			this.gameOver = true;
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
						menuMoved=1;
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
						// message once the scroll passes the last entry of levelNames.
						listScroll+=2;
					if (listScroll > levelNames.length - 1)
						{						menuMoved=0;
							message=null;
						}
					break;
					}
					if(message==null&&gameState!=6&&stateCode!=6){
						menuIndex++;
						  menuMoved=1;
						if (menuIndex>=menuSize)
							menuIndex=0;								
					}
					if(gameState==6){
						// In gameState 6 each press lowers timer by 57, but not below 11. Example:
						// 100 becomes 43, then 11. After that, presses add 3 to subState.
						if(timer>11){
							timer-=57;
							if(timer<=11)timer=11;
						}else
							subState+=3;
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
						menuMoved=1;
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
                       if(dataUrl==null&&gameState==3)
                       setText("音效关闭");
                    }else if(dataUrl==null&&gameState==3) {
                       setText("音效打开");
                     }
                    break;
				
				case 4: 
					// Confirm sets actionFlag. With a dataUrl pending it calls changeState instead
					// and clears actionFlag.
					actionFlag=1;
					if(dataUrl!=null)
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
	
}
