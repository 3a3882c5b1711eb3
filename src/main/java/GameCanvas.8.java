/*
 * A MIDP Canvas that runs the game loop on its own thread. Each pass repaints and waits for the
 * paint to finish, then advances game logic, aiming for one frame every 40 ms. The drawing helpers
 * render a framed dialog, a yes/no prompt, a sliding main menu and the end-of-round screen.
 * Counters such as cellSize and cursorX2 go up once per drawn frame and drive those animations.
 * updatePlayer moves the lead unit sideways, keeps the map layers in step with its cell, reacts to
 * door areas and recentres the camera. Songs are loaded only when first needed, and currentSong
 * tracks the one playing.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable,PlayerListener{
    /**
     * Despite the name, holds how many milliseconds the last loop pass took, which run uses to
     * size its sleep.
     */
    public long startTime;
    public Graphics bufferGraphics;
    /**
     * updatePlayer moves units[0], but uses units[playerIndex] for the cell, door and camera work,
     * so the two must refer to the same unit in modes 5 and 6.
     */
    public Actor [] units = new Actor[4];
    public Actor [] enemies;
    public int screenWidth = 176;
    public int screenHeight = 204;

    public int playerIndex = 0;
    public int cursorX = 0;
    public int actionFlag = 0;

    public Font font;
    public int subState;
    public int timer;
    public int energy;
    public boolean running;
    public int mode;
    public int cameraX;
    public int cameraY;
    public Image background;
    public String message;
    /**
     * Frame counter for the menu slide: -8..0 slides the selected bar out, 1..8 slides it in, and
     * 9 or more shows the finished menu.
     */
    public int cellSize;
    public int score;
    public int bonus;
    public int animTick;
    /**
     * Frame counter for the result screen, advanced once per drawResult call.
     */
    public int cursorX2;
    /**
     * 0 while playing; 1 shows the win text and 2 the game-over text, and any non-zero value stops
     * the normal logic in run.
     */
    public int attempts;
    public int deadTimer;
    public byte[][] tileMap;
    /**
     * Two layers indexed [layer][row][column]; cells are 15 pixels wide and 8 high.
     */
    public byte[][][] map;
    public int mapRows;
    public int mapCols;
    public Sprite[] mapSprites;
    public Sprite[] thingSprites;
    public int tileWidth;
    public int tileHeight;
    public boolean musicChanged;
    public Image[] menuImages;
    public int menuIndex;
    public String dataUrl;
    public String[] choices;
    /**
     * -1 means no song is playing.
     */
    public int currentSong;
    public int queuedSong;
    /**
     * Indexed by song number 0..4, so it needs at least five slots.
     */
    public Player[] songs;
    public boolean soundOn;
    public  Image[] hudImages;
    public Image menuBackground;
    public Image[] headImages;
    public Image[] comboImages;
    public int gameState;
    public  int stateCode;
    public int action;
    public int fadeOut;

    public Sprite[][] actorSprites;

    private Image bannerImage2;
    /**
     * passSkillCount is the frame count inside the current combo window (0 when idle); countdown
     * counts presses made inside that window.
     */
    private int passSkillCount,countdown;
    private Image barImage;
    private Sprite[] bubbleSprites;
    private Image bannerImage3;
    private Sprite dialogSprite;
    private Image gameImage;
    private Image alertImage;
    private Image[] activateSprites;
    private Image[] bubbleImages;
    public boolean bonusReady;

    /**
     * Cell coordinates of the door areas checked by updatePlayer: entries 0..1 in mode 5 and 0..4
     * in mode 6.
     */
    private int[] bossX;
    private int[] bossY;
    public Image[] effectImages2;
    public boolean paused;
    public  Image buttonImage;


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


        // drawSprite gets the values 0 to 3 for the four corners; the left ones sit 8 pixels in
        // from x and the right ones 8 pixels in from the right edge.
        drawSprite(g,dialogSprite,x + 8,y - 1 + 16,0);
        drawSprite(g,dialogSprite,x + width - 16 + 8,y - 1 + 16,2);
        drawSprite(g,dialogSprite,x + 8,y + height,1);
        drawSprite(g,dialogSprite,x + width - 16 + 8,y + height,3);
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
     * once in the inside colour on top, which gives a one-pixel outline. Anchor 17 is TOP|HCENTER.
     */
    private static void drawOutlinedText(Graphics pGraphics,String pString,int pX,int pY,int pEdgeColor,int pInsideColor) {
        pGraphics.setColor(pEdgeColor);

        pGraphics.drawString(pString,pX - 1,pY - 1,17);
        pGraphics.drawString(pString,pX - 1,pY + 1,17);
        pGraphics.drawString(pString,pX + 1,pY - 1,17);
        pGraphics.drawString(pString,pX  +1,pY + 1,17);
        pGraphics.drawString(pString,pX - 1,pY,17);
        pGraphics.drawString(pString,pX + 1,pY,17);
        pGraphics.drawString(pString,pX,pY - 1,17);
        pGraphics.drawString(pString,pX,pY + 1,17);
        pGraphics.setColor(pInsideColor);
        pGraphics.drawString(pString,pX,pY,17);
    }


    /**
     * The full menu is drawn only once cellSize has reached 9. drawMenuSlide is still called on
     * every frame, and cellSize goes up by one each time, so each call moves the animation one
     * step.
     */
    private void drawMenu(Graphics pGraphics) {
        pGraphics.setColor(0xffffff);
        if(cellSize >= 9){

            // stateCode 99 shows the menu list and 6 shows the confirm dialog. The other rows are
            // parked at x -117 so that only their right edge shows, and the selected row is drawn
            // fully at x 0.
            if(stateCode==99){
                for(int i=0;i<5;i++){
                    if(i!=menuIndex)
                    pGraphics.drawImage(menuBackground,-117,50 + i * 25,Graphics.TOP|Graphics.LEFT);
                }
                pGraphics.drawImage(menuBackground,0,50 + menuIndex * 25,Graphics.TOP|Graphics.LEFT);

                // Maps menu row to image. Row 3 uses image 3 with sound on and image 4 with sound
                // off, and row 4 always uses image 5.
                int []menuIndex2 ={0,1,2,3,5};
                if(!soundOn){
                    menuIndex2[3] = 4;
                }

                pGraphics.drawImage(menuImages[menuIndex2[menuIndex]],25,45 + menuIndex * 25,Graphics.TOP|Graphics.LEFT);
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
        cellSize ++;

    }
    /**
     * Moves only the selected bar, 117 pixels over 8 frames. Sliding in, x is -117 +
     * cellSize*117/8; at cellSize 1 that is -103, and at 8 it is 0, where drawMenu takes over.
     */
    private void drawMenuSlide(Graphics pGraphics) {


        if(cellSize <= 0 && cellSize > -9){
            for(int i=0;i<5;i++){
                if(i!=menuIndex)
                    pGraphics.drawImage(menuBackground,-117,50 + i * 25,Graphics.TOP|Graphics.LEFT);
            }


            // Sliding out runs the other way. At cellSize -8, x is 0; at -4, x is -117 - (-58) =
            // -59; at 0 the bar is back at -117.
            pGraphics.drawImage(menuBackground,-117 - cellSize*117/8,50 + menuIndex * 25,Graphics.TOP|Graphics.LEFT);
            System.out.println("ask menu 3"+cellSize);
            // Reaching 0 ends the slide-out. It clears the menu's dataUrl and choices and then
            // enters play.
            if(cellSize == 0){
                cellSize = 0;
                dataUrl = null;
                choices = null;
                enterPlay();
                stateCode = 0;
            }
        }
        else if(cellSize >= 1 && cellSize < 9){

            for(int i=0;i<5;i++){
                if(i!=menuIndex)
                    pGraphics.drawImage(menuBackground,-117,50 + i * 25,Graphics.TOP|Graphics.LEFT);
            }
            pGraphics.drawImage(menuBackground,  -117 + cellSize*117/8,50 + menuIndex * 25,Graphics.TOP|Graphics.LEFT);
            // Passing -1 to loadImages decodes every entry of the menu file.
            if(menuImages==null){
                menuImages= loadImages("menu.bin",-1);
            }
            int []menuIndex2 ={0,1,2,3,5};
            if(!soundOn){
                menuIndex2[3] = 4;
            }
            // The label starts at -92 and so keeps 25 pixels to the right of its bar; at cellSize
            // 8 it lands at x 25, where drawMenu draws it.
            pGraphics.drawImage(menuImages[menuIndex2[menuIndex]], -92 + cellSize*117/8,45 + menuIndex * 25,Graphics.TOP|Graphics.LEFT);

        }
    }


    /**
     * Called once per frame. The two bars close in by 2 pixels per frame. At cursorX2 50 the state
     * changes, and after that the yes/no prompt is drawn.
     */
    private void drawResult(Graphics pGraphics) {
        if(attempts==1){  /*任务胜利   */
            drawOutlinedText(pGraphics,"任务胜利",screenWidth / 2,screenHeight / 2 - 10,0x00000000,0x00ff0000);
        }
        else if(attempts==2){ 
             /*游戏结束*/
        drawOutlinedText(pGraphics,"游戏结束", (screenWidth / 2)  ,screenHeight / 2 - 10,0x00000000,0x00ff0000);
        }

        try {
            if(buttonImage==null){
                buttonImage=Image.createImage("/gameover.png");
            }
        }
        catch(Exception e) {
        }
        if(cursorX2>0){
            // The top bar's y is -40 + 2*(cursorX2 - 11) and the bottom bar's is screenHeight -
            // 2*(cursorX2 - 11). At 40 these give 18 and 146 when screenHeight is 204.
            pGraphics.drawImage(buttonImage,0,-40+2*(cursorX2-11),Graphics.TOP|Graphics.LEFT);
            pGraphics.drawImage(buttonImage,0,screenHeight-2*(cursorX2-11),Graphics.TOP|Graphics.LEFT);

        }
        cursorX2++;
        if(cursorX2==50){
            changeState(11,0);
        }
        else if(cursorX2>50){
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
        effectImages2 = null;



        dialogSprite = null;
        alertImage = null;
        gameImage = null;
        activateSprites = null;
        bubbleImages = null;
        bannerImage3 = null;
        barImage = null;
        bubbleSprites = null;
        bannerImage2 = null;
        background = null;
        hudImages = null;
        menuBackground = null;
        headImages = null;
        comboImages = null;

        System.gc();
    }

    /**
     * The resource holds an int count, then for each entry a 16-bit length and that many bytes of
     * encoded image. With i set to -1 every entry is decoded; otherwise only entry i is, and the
     * others stay null in an array of full length. Any exception returns null.
     */
    private Image[] loadImages(String s, int i) {

      try{
          Image [] allImages= null;
        DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream(s));
        int iCount =  datainputstream.readInt();
        allImages= new Image[iCount];

        for(int i1 = 0; i1 < iCount ;i1++)
        {
            int iLength = datainputstream.readShort();
            if(i!=-1){
                if(i1 != i){
                    datainputstream.skip(iLength);
                    continue;
                }  else
                if(i1 != i)  {
                    continue;
                }
            }

            byte b[] = new byte[iLength];
            datainputstream.read(b);
            allImages[i1] = Image.createImage(b, 0, b.length);

        }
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

            // Game logic runs only in gameState 3, with no message, no menu dataUrl, not paused
            // and no result showing.
            if(gameState == 3 && message == null && dataUrl == null && !paused&& attempts == 0){
                if(musicChanged){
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
            else if(attempts != 0)
            {
                // On the result screen the die song starts on its first frame, and all music stops
                // at frame 40.
                if(cursorX2 == 1)
                {
                    playMusic(4);
                }
                if(cursorX2 == 40)
                {
                    stopMusic();
                }
            }else
            if(gameState == 10 || (gameState == 3 && (message != null || dataUrl != null) ))
            {
                stopMusic();
            }


            // If a pass takes 15 ms, the thread sleeps 25 ms. A pass of 40 ms or more does not
            // sleep at all.
            startTime = System.currentTimeMillis() - curTime;
            if(startTime < 40L)
            {
                try{
                    Thread.sleep(40L - startTime);
                }
                catch (InterruptedException interruptedexception){ }
            }



        }
    }


    /**
     * The starting cell is recorded before the move, so the change of cell can be detected. Stage
     * 3 moves the unit 6 pixels left and stage 4 moves it 6 pixels right. If isBlocked reports a
     * wall in that direction, attempts becomes 2 and the game-over screen starts.
     */
    private void updatePlayer() {
        int originX= units[0].pixelWidth / 15;
        int originY=units[0].pixelHeight / 8;

         switch(units[0].stage)
        {
        case 3: //left
        {
                if(isBlocked(units[0],3))
                {
                    attempts = 2;

                }
                else
                {
                    units[0].pixelWidth -= 6; 

                }
                break;
            
        }
  

        case 4: //right
        {

                if(isBlocked(units[0],4))
                {
                    attempts = 2;

                }
                else
                {
                    units[0].pixelWidth += 6;

                }

                break;
            
        }

        }

        int changeX=0,changeY=0;

        // For example, pixelWidth 89 is column 5; after moving 6 pixels right it is 95, which is
        // column 6, so the cell has changed.
        units[playerIndex].cols = units[playerIndex].pixelWidth / 15;
        units[playerIndex].rows = units[playerIndex].pixelHeight / 8;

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
                       
                       // Any other door reverses direction between stages 3 and 4. The return
                       // means the camera and map are not updated on this frame.
                       if(units[playerIndex].stage == 4){
                           units[playerIndex].stage = 3;
                       }
                       else{
                            units[playerIndex].stage = 4;
                       }
                       return;
                       
                   }
                   }
               }

          }

          
         // Keeps the unit centred, with x clamped to the range 30 to mapCols*15 - screenWidth -
         // 30. For mapCols 40 the top of that range is 600 - 176 - 30 = 394.
         if(units[playerIndex].pixelWidth < cameraX + screenWidth / 2)
        {
            cameraX = units[playerIndex].pixelWidth - screenWidth / 2;
            if(cameraX < 30)
                cameraX = 30;
            if(cameraX > mapCols * 15 - screenWidth - 30)
                cameraX = mapCols * 15 - screenWidth - 30 ;
        }
         if(units[playerIndex].pixelWidth > cameraX + screenWidth / 2)
        {
            cameraX = units[playerIndex].pixelWidth - screenWidth / 2;
             if(cameraX < 30)
                cameraX = 30;
            if(cameraX > mapCols * 15 -screenWidth - 30)
                cameraX = mapCols*15 -screenWidth - 30 ;
        }
        // The same is done vertically, with a 16-pixel margin and 8-pixel rows.
        if(units[playerIndex].pixelHeight < cameraY + screenHeight / 2)
        {
            cameraY = units[playerIndex].pixelHeight - screenHeight / 2;
            if(cameraY < 16)
                cameraY = 16;
            if(cameraY > mapRows * 8 - screenHeight - 16)
               cameraY = mapRows * 8 - screenHeight - 16 ;
        }
        if(units[playerIndex].pixelHeight > cameraY + screenHeight / 2)
        {
            cameraY = units[playerIndex].pixelHeight - screenHeight / 2;
             if(cameraY < 16)
                cameraY = 16;
            if(cameraY > mapRows * 8 -screenHeight - 16)
                cameraY = mapRows*8 -screenHeight - 16 ;
        }

         paintMap(bufferGraphics);
         // Shows a hint once, when the unit is 75 to 90 pixels from door 0. The test compares
         // squared distances, 5625 to 8100, so no square root is needed.
         if(bonusReady){
               int bossMinDistance = distanceSquared(
                 units[playerIndex].pixelWidth,
                 units[playerIndex].pixelHeight,
                 15 * bossX[0] ,
                 8 * bossY[0]);

               if(bossMinDistance <= 90 * 90 && bossMinDistance >= 75 * 75){
                   if(mode==5)
                   setText("撞击弯角处的光圈能使飞艇转向180度");
                   else if(mode==6){
                       setText("这次的弯角有很多哦，南天门可不是那么好去的");
                   }
                    bonusReady = false;
                    action = 9;
                    fadeOut = 9;
               }

            }

    }

    /**
     * While a combo window is open, the window counter rises by one per logic frame. Once it
     * passes 7 frames, both counters reset to idle.
     */
    private void tickSkill() {
        if(passSkillCount  == 0){
            return;
        }
        passSkillCount ++;
        if(passSkillCount > 7){
            passSkillCount = 0;
             countdown = 0;
        }
    }
    /**
     * A press inside the window adds to countdown and restarts the window at 1. A press while idle
     * opens a window with countdown 1. Values outside 0..7 leave both counters unchanged.
     */
    private void countSkill() {
        System.out.println("pass_skill_count "+passSkillCount);
        if(passSkillCount > 0 && passSkillCount <= 7){
            countdown  ++;
            passSkillCount = 1;
        }
        else {
            if(passSkillCount != 0){
                return ;
            }
            passSkillCount = 1;
            countdown = 1 ;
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
    private Player loadSong(String s)
    {
        Player mp;

       try{
           InputStream sourceStream;
           String type;
           sourceStream = getClass().getResourceAsStream(s);


           if(s.equals("/bomb.wav")){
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
