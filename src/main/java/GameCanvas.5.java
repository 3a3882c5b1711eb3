/*
 * Drives a script-controlled isometric scene on a MIDP canvas. handleCommand parses tagged command
 * strings with fixed-width numeric fields and updates the camera, the 15-slot actor table
 * bossEntities, the music and the script phase held in cartonState. loadMap2 must run before
 * commands that place actors or the camera, because it sets mapRows, which every isometric
 * coordinate formula uses. paintCartons draws each occupied slot from per-kind frame tables and
 * advances its tick; in phase 5 it counts down repeat counts and sets cartonState to -1 when one
 * runs out. paintIntro plays a timed intro and sets gameState to 1 when done, and paintMenu draws
 * the stage list.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
   
    /**
     * The default 176 by 204 screen size feeds the camera centering: half of each, 88 and 102, is
     * subtracted so the target cell lands mid-screen.
     */
    public int screenWidth = 176;
    public int screenHeight = 204;
    /**
     * The scene is painted into backBuffer through bufferGraphics by paintMap, then copied to the
     * real Graphics in one drawImage call.
     */
    public Image backBuffer;
    public Graphics bufferGraphics;
    public long startTime;
    /**
     * Used by paintIntro as a frame counter that runs from 0 to 119.
     */
    public int cursorX = 0;
    public int actionFlag = 0;
    public Image[] effectImages;
    public int loadStep = 0;
    public int subState;
    public int timer;
    public int energy;
    public int mode;
    public int cameraX;
    public int cameraY;
    public Image bannerImage;
    public int cellSize;
    public int cursorX2;
    public int attempts;
    public int deadTimer;
    /**
     * Low five bits of each map value, indexed [row][column] in map-file order, so every entry is
     * 0 to 31.
     */
    public byte[][] tileMap;
    /**
     * Two layers over the isometric grid, each sized mapRows+1 by mapCols+1: layer 0 marks cells
     * inside the diamond with -1 and cells outside with -2, and layer 1 holds markers such as 6
     * for trap tiles.
     */
    public byte[][][] map;
    /**
     * Derived in loadMap2 from the map size in 8-pixel isometric rows; mapCols uses 15-pixel
     * columns.
     */
    public int mapRows;
    public int mapCols;
    /**
     * tileWidth and tileHeight must be set before loadMap2, which divides their products with the
     * map size by 15 and 8.
     */
    public int tileWidth;
    public int tileHeight;
    public int mapWidth;
    public int mapHeight;
    public int menuIndex;
    public int menuSize;
    public String dataUrl;
    public int currentSong;
    /**
     * Three intro images, dropped to null once the intro ends.
     */
    public Image[] introImages;
    public int gameState;
    public int stateCode;
    /**
     * Sprite arrays indexed [kind][frame]; the frame tables below map an animation row and tick to
     * the frame index.
     */
    public Sprite[][] actorSprites;
    /**
     * Frame tables indexed [row][tick]: cartonFrames serves kind 0, altFrames kind 2, animFrames
     * kinds 3, 6, 7, 8 and 11, and effectFrames kinds 1 and 5.
     */
    public byte[][] cartonFrames;
    public byte[][] altFrames;
    public byte[][] animFrames;
    public byte[][] effectFrames;
    private int cartonIndex;
    /**
     * Script phase set by commands (0, 4, 5, 6, 7, 8) and reset to -1 by paintCartons when a
     * counted animation finishes.
     */
    private int cartonState;
    private int cartonIndex2;
    public Actor[] enemies;
    /**
     * Fixed table of 15 actor slots addressed by two-digit slot numbers in script commands; every
     * loop over it assumes exactly 15 entries.
     */
    private Actor bossEntities[];

    private int messageIndex;

    private String dialogText;

    private int effectUnitIndex;

    /**
     * Nine-character chunks split from a /B command.
     */
    private String[] levelNames;
    /**
     * Drawn through a 40-pixel clip that shows one of two 40-pixel halves, alternating each frame.
     */
    private Image barImage;
    public int difficulty;
    public int[] nameDigits;
    public int coinCount;
    public boolean confirmContinue;

    // Script command: a two-character tag followed by fixed-width fields
    private void handleCommand(Graphics graphics, String command) {
        // Each tag is tested in its own if, but only one can match. Any parse, index or null
        // failure is only printed, so a malformed command can leave some fields already changed,
        // for example a new map loaded by /I with the camera not yet moved.
        try {
            System.out.println(command);
            String action = null;
            String tag;
            // /B splits everything after the third character into nine-character names, with the
            // last name taking whatever is left over.
            if ((tag = command.substring(0, 2)).equals("/B")) {

                String names = command.substring(3, command.length());

                // Rounds up the count: a 20-character tail gives 3 names, [0,9), [9,18) and
                // [18,20), while 18 characters give exactly 2 and an empty tail gives none.
                if (names.length() % 9 == 0) {
                    levelNames = new String[names.length() / 9];
                } else {
                    levelNames = new String[names.length() / 9 + 1];
                }
                for (int i = 0; i < levelNames.length; i++) {
                    if (i != levelNames.length - 1) {
                        levelNames[i] = names.substring(i * 9, i * 9 + 9);
                    } else {
                        levelNames[i] = names.substring(i * 9, names.length());
                    }
                }
                // A value of -1 means no song is playing, so stopMusic is skipped.
                if (currentSong != -1) {
                    stopMusic();
                }

                timer = 100;
                cartonState = 7;

            }
            if (tag.equals("/I")) {
                // Fields are two-digit numbers at offsets 3, 6 and 9, for example "/I 01 05 07"
                // loads map 1 and centres on cell (5,7).
                int left = Integer.parseInt(command.substring(3, 5));
                this.loadMap2(left);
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
                System.out.println("carton_index " + cartonIndex2 + " gataIndex " + mode);
                // Chooses the song from cartonIndex2 and, for value 1, also from the map number.
                if (cartonIndex2 == 1) {
                    if (left == 1) {
                        this.playMusic(0);
                    } else if (left == 2) {
                        this.playMusic(3);
                    }
                } else if (cartonIndex2 == 2) {
                    this.playMusic(0);
                }else if ((cartonIndex2 >= 3) && (cartonIndex2 <= 5)) {
                    this.playMusic(3);
                } else if (cartonIndex2 == 7) {
                    this.playMusic(0);
                } else if (cartonIndex2 == 8) {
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
                    bossEntities[i] = null;
                }
                stopMusic();
                gameState = 2;

                // Mode 99 starts the next round instead: it raises difficulty, releases images,
                // resets the counters and goes to gameState 7 with a 10-entry menu.
                if (this.mode == 99) {
                    this.mode = 1;
                    this.stateCode = 0;
                    this.dataUrl = null;
                    this.cellSize = 0;
                    this.releaseImages();
                    this.attempts = 0;

                    this.difficulty++;

                    gameState = 7;
                    this.nameDigits =  new int[]{1, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1};
                    this.coinCount = 0;
                    menuSize = 10;
                    menuIndex = 0;
                    confirmContinue = true;
                }
            }
            if (command.substring(0, 2).equals("/D")) {

                // The local cartonIndex hides the field of the same name; the slot must be 0 to
                // 14.
                String tagTmp = command.substring(3, 5);
                int cartonIndex = Integer.parseInt(tagTmp);

                tagTmp = command.substring(6, 8);
                int type = Integer.parseInt(tagTmp);
                tagTmp = command.substring(9, 11);
                int cx = Integer.parseInt(tagTmp);
                tagTmp = command.substring(12, 14);
                int cy = Integer.parseInt(tagTmp);
                // The Actor gets the map's row count so it can place itself on the isometric grid.
                bossEntities[cartonIndex] = new Actor(type, cx, cy, 2, this.mapRows);

                loadActorSprites(type);
                graphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                paintCartons(graphics);

            }
            if ((command.substring(0, 2).equals("/H"))) {
                int left = Integer.parseInt(command.substring(3, 5));
                // A slot number of 15 or more clears every slot and also nulls actorSprites for
                // indexes 0 to 14, which are kinds, so all those sprite sets must be reloaded
                // before they are drawn again; a single slot clear keeps its sprites.
                if (left >= 15) {
                    for (int i = 0; i < 15; i++) {
                        bossEntities[i] = null;
                        actorSprites[i] = null;
                    }
                    System.gc();
                } else {
                    bossEntities[left] = null;
                }
            }
            if ((tag = command.substring(0, 2)).equals("/M")) {
                System.out.println("sprite /M");

                int left = Integer.parseInt(command.substring(3, 5));
                int top = Integer.parseInt(command.substring(6, 8));
                int right = Integer.parseInt(command.substring(9, 11));
                // The timeout is a single digit at offset 12.
                int timeout = Integer.parseInt(command.substring(12, 13));
                System.out.println("sprite /M");
                // Target cell converted with the same column and row formulas as the camera: top 3
                // and right 4 with mapRows 40 give column 8 and row 21.
                bossEntities[left].lastTarget = top + right + 1;
                bossEntities[left].lastDirection = mapRows / 2 - (top) + right;
                bossEntities[left].cooldown = timeout;
                bossEntities[left].origin = 1;

                effectUnitIndex = left;
                cartonState = 4;

            }
            // /A sets a slot's animation row (one digit) and a repeat count (one digit), then
            // enters phase 5, in which paintCartons counts the repeats down.
            if (command.substring(0, 2).equals("/A")) {

                int left = Integer.parseInt(command.substring(3, 5));
                int top = Integer.parseInt(command.substring(6, 7));
                int right = Integer.parseInt(command.substring(8, 9));
                // Origin selects the animation row within the actor's stage, and score is the
                // number of full loops to play.
                bossEntities[left].origin = top;
                bossEntities[left].score = right;
                graphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                paintCartons(graphics);
                cartonState = 5;
            }
            // The message text runs from offset 6 to the end of the command.
            if (command.substring(0, 2).equals("/T")) {
                this.actionFlag = 0;
                messageIndex = Integer.parseInt(command.substring(3, 5));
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
     * the camera and advances its tick. Stages 1 to 3 use frame row (stage-1)*3+origin, or *2 for
     * the effectFrames kinds, and stage 4 uses a fixed row block drawn with drawSprite's last
     * argument set to 2 instead of 0. An exception stops the rest of the slots for that frame.
     */
    private void paintCartons(Graphics graphics) {
        try {
            for (int i = 0; i < 15; i++) {
                if (bossEntities[i] != null) {
                    // Kind 0 has two paths: normal looping rows, or origin 2, which shows a still
                    // frame plus a blinking bar.
                    if (bossEntities[i].kind == 0) {
                        if (bossEntities[i].origin != 2) {
                            if (bossEntities[i].stage == 4) {
                                this.drawSprite(graphics, actorSprites[bossEntities[i].kind][cartonFrames[6 + bossEntities[i].origin][bossEntities[i].tick]], bossEntities[i].pixelWidth - this.cameraX, bossEntities[i].pixelHeight - this.cameraY, 2);
                            } else {
                                this.drawSprite(graphics, actorSprites[bossEntities[i].kind][cartonFrames[(bossEntities[i].stage - 1) * 3 + bossEntities[i].origin][bossEntities[i].tick]], bossEntities[i].pixelWidth - this.cameraX, bossEntities[i].pixelHeight - this.cameraY, 0);
                            }
                            // With origin 3 the tick only moves from 1 to 2; at 0 or 2 it stays
                            // put, so the frame holds.
                            if ((bossEntities[i].origin != 3) || (bossEntities[i].tick == 1)) {
                                bossEntities[i].tick++;
                            }
                            // At the end of a loop in phase 5, score counts down: a score of 3
                            // plays three full loops, then the actor falls back to origin 0 and
                            // the phase ends with -1.
                            if (bossEntities[i].tick >= (cartonFrames[(bossEntities[i].stage - 1) * 3 + bossEntities[i].origin].length)) {
                                bossEntities[i].tick = 0;
                                if (cartonState == 5) {
                                    bossEntities[i].score--;

                                    if (bossEntities[i].score == 0) {
                                        System.out.println("carton act time == 0");
                                        bossEntities[i].origin = 0;
                                        bossEntities[i].tick = 0;
                                        cartonState = -1;
                                    }
                                }
                            }
                        } else if (bossEntities[i].origin == 2) {
                            // Origin 2 draws the first frame of row (stage-1)*4, or row 8 at stage
                            // 4.
                            if (bossEntities[i].stage == 4) {
                                this.drawSprite(graphics, actorSprites[0][cartonFrames[8][0]], bossEntities[i].pixelWidth - this.cameraX, bossEntities[i].pixelHeight - this.cameraY, 2);
                            } else {
                                this.drawSprite(graphics, actorSprites[0][cartonFrames[(bossEntities[i].stage - 1) * 4][0]],
                                        bossEntities[i].pixelWidth - this.cameraX, bossEntities[i].pixelHeight - this.cameraY, 0);
                            }
                            // A 40 by 40 clip sits 20 pixels left of and 70 above the actor; the
                            // bar image is shifted 40 pixels on odd ticks so its halves alternate,
                            // and the clip is then restored to the full screen.
                            graphics.setClip(bossEntities[i].pixelWidth - this.cameraX - 20, bossEntities[i].pixelHeight
                                    - this.cameraY - 70, 40, 40);
                            graphics.drawImage(barImage, bossEntities[i].pixelWidth - this.cameraX - 20 - 40 * (bossEntities[i].tick % 2), bossEntities[i].pixelHeight - this.cameraY - 70, Graphics.LEFT | Graphics.TOP);
                            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                            bossEntities[i].tick++;
                            // The blink lasts score*2 frames, so score 3 shows each half three
                            // times, and then clears origin, score and the phase.
                            if (bossEntities[i].tick >= (bossEntities[i].score * 2)) {
                                bossEntities[i].origin = 0;
                                bossEntities[i].tick = 0;
                                cartonState = -1;
                                bossEntities[i].score = 0;
                            }

                        }
                    }
                    // Kinds 1 and 5 loop forever over effectFrames and never count down score.
                    if (bossEntities[i].kind == 1) {

                        if (bossEntities[i].stage == 4) {
                            this.drawSprite(graphics, actorSprites[bossEntities[i].kind][effectFrames[4 + bossEntities[i].origin][bossEntities[i].tick]], bossEntities[i].pixelWidth - this.cameraX, bossEntities[i].pixelHeight - this.cameraY, 2);
                        } else {
                            this.drawSprite(graphics, actorSprites[bossEntities[i].kind][effectFrames[(bossEntities[i].stage - 1) * 2 + bossEntities[i].origin][bossEntities[i].tick]], bossEntities[i].pixelWidth - this.cameraX, bossEntities[i].pixelHeight - this.cameraY, 0);
                        }
                        bossEntities[i].tick++;
                        if (bossEntities[i].tick >= (effectFrames[(bossEntities[i].stage - 1) * 2 + bossEntities[i].origin].length)) {
                            bossEntities[i].tick = 0;
                        }
                    }
                    // Kind 5 picks its drawn row by origin alone, at both stages.
                    if (bossEntities[i].kind == 5) {
                        if (bossEntities[i].stage == 4) {
                            this.drawSprite(graphics, actorSprites[bossEntities[i].kind][effectFrames[bossEntities[i].origin][bossEntities[i].tick]], bossEntities[i].pixelWidth - this.cameraX, bossEntities[i].pixelHeight - this.cameraY, 2);
                        } else {
                            this.drawSprite(graphics, actorSprites[bossEntities[i].kind][effectFrames[bossEntities[i].origin][bossEntities[i].tick]], bossEntities[i].pixelWidth - this.cameraX, bossEntities[i].pixelHeight - this.cameraY, 0);
                        }
                        bossEntities[i].tick++;
                        if (bossEntities[i].tick >= (effectFrames[(bossEntities[i].stage - 1) * 2 + bossEntities[i].origin].length)) {
                            bossEntities[i].tick = 0;
                        }
                    }

                    if (bossEntities[i].kind == 2) {

                        int t = 0;
                        if (bossEntities[i].stage == 1) {
                            if (bossEntities[i].origin == 2) {
                                graphics.setColor(0xff0000);
                                // Health-style bar 3 pixels high, 15 left and 57 above the actor,
                                // with width 30*(300+66*score)/500: score 0 gives 18 pixels and
                                // score 3 gives 14940/500=29.
                                graphics.fillRect(bossEntities[i].pixelWidth - this.cameraX - 15, bossEntities[i].pixelHeight - this.cameraY - 16 - 41, 30 * (300 + 66 * bossEntities[i].score) / 500, 3);
                                graphics.setColor(0x0);
                                graphics.drawRect(bossEntities[i].pixelWidth - this.cameraX - 15, bossEntities[i].pixelHeight - this.cameraY - 16 - 41, 30 * (300 + 66 * bossEntities[i].score) / 500, 3);
                                // While the bar shows, the sprite is drawn 10 pixels to the right.
                                t = 10;
                            }
                        }
                        if (bossEntities[i].stage == 4) {
                            this.drawSprite(graphics, actorSprites[bossEntities[i].kind][altFrames[6 + bossEntities[i].origin][bossEntities[i].tick]], bossEntities[i].pixelWidth - this.cameraX, bossEntities[i].pixelHeight - this.cameraY, 2);
                        } else {
                            this.drawSprite(graphics, actorSprites[bossEntities[i].kind][altFrames[(bossEntities[i].stage - 1) * 3 + bossEntities[i].origin][bossEntities[i].tick]], bossEntities[i].pixelWidth - this.cameraX + t, bossEntities[i].pixelHeight - this.cameraY, 0);
                        }

                        bossEntities[i].tick++;
                        if (bossEntities[i].tick >= altFrames[(bossEntities[i].stage - 1) * 3 + bossEntities[i].origin].length) {
                            bossEntities[i].tick = 0;
                            if (cartonState == 5) {
                                bossEntities[i].score--;

                                if (bossEntities[i].score == 0) {
                                    System.out.println("carton act time == 0");
                                    bossEntities[i].origin = 0;
                                    bossEntities[i].tick = 0;
                                    cartonState = -1;
                                }
                            }
                        }

                    }
                    // These kinds share animFrames and the same phase-5 countdown as kind 0.
                    if (bossEntities[i].kind == 3 || bossEntities[i].kind == 6 || bossEntities[i].kind == 7 || bossEntities[i].kind == 8 || bossEntities[i].kind == 11) {

                        if (bossEntities[i].stage == 4) {
                            this.drawSprite(graphics, actorSprites[bossEntities[i].kind][animFrames[6 + bossEntities[i].origin][bossEntities[i].tick]], bossEntities[i].pixelWidth - this.cameraX, bossEntities[i].pixelHeight - this.cameraY, 2);
                        } else {
                            this.drawSprite(graphics, actorSprites[bossEntities[i].kind][animFrames[(bossEntities[i].stage - 1) * 3 + bossEntities[i].origin][bossEntities[i].tick]], bossEntities[i].pixelWidth - this.cameraX, bossEntities[i].pixelHeight - this.cameraY, 0);
                        }

                        bossEntities[i].tick++;
                        if (bossEntities[i].tick >= animFrames[(bossEntities[i].stage - 1) * 3 + bossEntities[i].origin].length) {
                            bossEntities[i].tick = 0;
                            if (cartonState == 5) {
                                bossEntities[i].score--;

                                if (bossEntities[i].score == 0) {
                                    System.out.println("carton act time == 0");
                                    bossEntities[i].origin = 0;
                                    bossEntities[i].tick = 0;
                                    cartonState = -1;
                                }
                            }
                        }
                    }
                    // Static kinds always draw sprite frame 0 and keep no tick.
                    if (bossEntities[i].kind == 4 || bossEntities[i].kind == 12 || bossEntities[i].kind == 13) {
                        this.drawSprite(graphics, actorSprites[bossEntities[i].kind][0], bossEntities[i].pixelWidth - this.cameraX, bossEntities[i].pixelHeight - this.cameraY, 0);
                    }
                    // Kinds 9 and 10 alternate frames 0 and 1 of their sprite array directly,
                    // without a frame table.
                    if (bossEntities[i].kind == 9) {
                        this.drawSprite(graphics, actorSprites[9][bossEntities[i].tick], bossEntities[i].pixelWidth - this.cameraX, bossEntities[i].pixelHeight - this.cameraY, 0);
                        bossEntities[i].tick++;
                        if (bossEntities[i].tick >= 2) {
                            bossEntities[i].tick = 0;
                        }
                    }
                    if (bossEntities[i].kind == 10) {
                        this.drawSprite(graphics, actorSprites[10][bossEntities[i].tick], bossEntities[i].pixelWidth - this.cameraX, bossEntities[i].pixelHeight - this.cameraY, 0);
                        bossEntities[i].tick++;
                        if (bossEntities[i].tick >= 2) {
                            bossEntities[i].tick = 0;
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
            DataInputStream in = new DataInputStream(((Object) this).getClass().getResourceAsStream("/map" + index + ".dat"));

            // The file begins with two ints, width then height, followed by width*height ints.
            int w = in.readInt();
            int h = in.readInt();

            // All values are read before any field changes, so a read failure leaves the previous
            // map in place.
            int temp[][] = new int[w][h];
            for (int i = 0; i < w; i++) {
                for (int k = 0; k < h; k++) {
                    temp[i][k] = in.readInt();
                }
            }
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
        if (cursorX == 0) {
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.introImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        if (cursorX == 30) {
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.introImages[1], 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        if (cursorX == 90) {
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.introImages[2], 15, 37, Graphics.LEFT | Graphics.TOP);
        }
        // At 120 calls the intro ends, gameState becomes 1 with a six-entry menu, and the images
        // are released.
        cursorX++;
        if (cursorX == 120) {
            cursorX = 0;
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

        String tmp[] = new String[]{"唐三藏遇难", "说死龟丞相",
                    "飞艇闯东海", "直飞南天门", "南天门事件", "唐三藏救徒", "大战老虫妖", "大大闹天宫", "再修前世缘"};
            // The first deadTimer titles are drawn in blue and the rest in black, so deadTimer
            // must stay between 0 and 9.
            for (int j = 0; j < deadTimer; j++) {
                graphics.setColor(0xff);
                graphics.drawString(tmp[j], this.screenWidth / 2, 10 + 20 * j, Graphics.TOP
                        | Graphics.HCENTER);
            }
            for (int j = deadTimer; j < 9; j++) {
                graphics.setColor(0x0);
                graphics.drawString(tmp[j], this.screenWidth / 2, 10 + 20 * j, Graphics.TOP
                        | Graphics.HCENTER);
            }
            // The selected title is redrawn over its row in red with an outline; menuIndex must be
            // 0 to 8.
            this.drawOutlinedText(graphics, tmp[this.menuIndex], this.screenWidth / 2, 10 + 20 * this.menuIndex, 0, 0xff0000);
        
       
    }

   
}
