/*
 * Drives the game as one state machine on a MIDP Canvas, switching on gameState. keyPressed and
 * keyReleased only record the latest key as an action code (9 means none). Each paint first turns
 * the soft-key codes 8 and 7 into handleSelectKey or handleConfirmKey, then draws the screen for
 * the current state. Menus run through handleMenuInput; when it sets actionFlag to 1, paint clears
 * the flag and calls processState, which moves between title, info, number-entry, save and play
 * states. State 10 plays an 80-frame loading animation and loads resources, then hands over to
 * state 9, which runs scripted scene lines one frame at a time.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * Scratch counter whose meaning depends on the state: in the scrolling list of scene state 7
     * it is the index of the first visible line.
     */
    public int subState;
    /**
     * Also the y position of the first line in the scrolling list of scene state 7, and set to 100
     * whenever the info screen opens.
     */
    public int timer;
    /**
     * Selects what the info screen (gameState 6) shows and where it returns: 0 when opened from
     * title item 2, 1 from title item 4 or a cancelled number entry, 2 returns to play.
     */
    public int energy;
    public boolean running;
    public int mode;
    public int cameraX;
    public int cameraY;
    public Image backBuffer;
    public Graphics bufferGraphics;
    public Image bannerImage;
    public String message;
    /**
     * When positive, soft keys are handled even while stateCode is 99 or 2; both soft-key handlers
     * reset it to 0 when they dismiss a message.
     */
    public int cellSize;
    public int score;
    public int bonus;
    public int animTick;
    public int cursorX2;
    /**
     * Fixed screen size used for all layout; the title backdrop copies are also spaced by 176.
     */
    public int screenWidth = 176;
    public int attempts;
    public boolean showHint;
    public int deadTimer;
    public int screenHeight = 204;
    public int mapRows;
    public int mapCols;
    public Sprite[] mapSprites;
    public Sprite[] thingSprites;
    public int[] actionCounts;
    public Image[] menuImages;
    public Image[] logoImages;
    public int menuIndex;
    public int menuSize;
    public int animTimer;
    public String dataUrl;
    /**
     * -1 means no song; while sound is off, the song that was stopped waits in queuedSong until
     * sound is turned on again or the pause ends.
     */
    public int currentSong;
    public int queuedSong;
    public boolean soundOn;
    public Image[] headImages;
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
    public Font font;
    public int fadeOut;
    public Sprite[][] actorSprites;
    public byte[][] frameTable;
    public WuKong game;
    /**
     * Script lines of the current scene; cartonIndex is the next line to run, and cartonState -1
     * means the next paint runs it, while other values keep a scene step running.
     */
    private String[] cartonLines;
    private int cartonIndex;
    private int cartonState;
    private int cartonIndex2;
    private Actor[] bossEntities;
    private int messageIndex;
    private String dialogText;
    private int stepCounter;
    private int effectUnitIndex;
    /**
     * Character offset of the dialog page being shown; each page shows 14 characters.
     */
    private int shakeX;
    /**
     * Used both as the lines of the message box and as the lines of the scrolling list in scene
     * state 7.
     */
    private String[] levelNames;
    private Image barImage;
    private Sprite dialogSprite;
    private int listScroll;
    private Image notifyImage;
    public boolean paused;
    public boolean backRequested;
    public Actor[] units = new Actor[4];
    public int playerIndex = 0;
    public int cursorX = 0;
    public Actor[] enemies;
    /**
     * Set to 1 when a menu choice or resume is confirmed; paint reads it and resets it to 0 before
     * it acts, so each confirm is handled once.
     */
    public int actionFlag = 0;
    /**
     * Frame counter of the loading screen, running from 0 to 79.
     */
    public int loadStep = 0;
    /**
     * Eleven digits of the number being entered; the first two are preset and -1 marks an empty
     * slot.
     */
    public int[] nameDigits;
    /**
     * Count of digits entered so far; the next digit goes to nameDigits[coinCount + 2].
     */
    public int coinCount;
    /**
     * Set while a submission is in progress or has succeeded, so further confirms and deletions in
     * number entry do nothing; a failed request clears it.
     */
    public boolean exitRequested;
    public boolean confirmContinue;
    public Image[] effectImages;
    public long startTime;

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
                        // Opens the save menu; its size comes from deadTimer, which is read after
                        // prepareSaveMenu runs.
                        gameState = 8;
                        prepareSaveMenu();
                        menuIndex = 0;
                        menuSize = deadTimer;
                        break;
                    case 2:
                        gameState = 6;
                        energy = 0;
                        timer = 100;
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
                        energy = 1;
                        timer = 100;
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
                if (energy != 2) {
                    subState = 0;
                    gameState = 1;
                    if (energy == 0) {
                        menuIndex = 2;
                    } else if (energy == 1) {
                        menuIndex = 4;
                    }
                    menuSize = 6;
                    return;
                }
                subState = 0;
                changeState(99, 0);
                menuIndex = 2;
                gameState = 3;
                return;
            case 7:
                if (exitRequested) {
                    return;
                }
                // Nine entered digits fill slots 2 to 10, so the tenth confirm submits instead of
                // storing; for example, after nine confirms coinCount is 9 and the whole array is
                // joined into an 11-character string.
                if (coinCount >= 9) {
                    String number = "";
                    for (int i = 0; i < 11; i++) {
                        number = number + nameDigits[i];
                    }
                    // Set before the request so a repeated confirm returns at once; fetchUrl
                    // clears it again on failure so the user can retry.
                    exitRequested = true;
                    fetchUrl(graphics,
                            "http://10.0.0.172:80/portal/f/game.aspx?number=" + number + "&ua=E398&name=DaSheng");
                    return;
                }
                // menuIndex is the digit chosen, 0 to 9, because number entry sets menuSize to 10.
                nameDigits[coinCount + 2] = menuIndex;
                coinCount++;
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
            graphics.drawString("网络连接失败", screenWidth / 2, screenHeight / 2 - 10, 17);
            exitRequested = false;
        }
        System.gc();
        return data;
    }

    /**
     * Ignored on the intro and loading screens, where action stays 9.
     */
    private void pressLeft() {
        if (gameState != 0 && gameState != 2) {
            action = 8;
        }
    }

    private void pressRight() {
        if (gameState != 0 && gameState != 2) {
            action = 7;
        }
    }

    /**
     * Handles the soft key coded 8; while stateCode is 99 or 2 and cellSize is 0 or less, it only
     * resets action.
     */
    private void handleSelectKey() {
        if (stateCode != 99 && stateCode != 2 || cellSize > 0) {
            // While paused, any soft key resumes: paint sees actionFlag and unpauses.
            if (paused) {
                actionFlag = 1;
                action = 9;
                return;
            }
            // A message box open in the title or play state is closed by either soft key before
            // anything else.
            if (backRequested) {
                cellSize = 0;
                message = null;
                backRequested = false;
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
                    if (dataUrl == null && message == null) {
                        stateCode = 99;
                        changeState(stateCode, 0);
                        action = 9;
                        break;
                    }
                    if (dataUrl != null && message == null) {
                        // A pending confirmation gets answer 1 from this key; the other soft key
                        // answers 2.
                        changeState(stateCode, 1);
                    }
                    break;
                case 6:
                    if (energy == 1) {
                        subState = 0;
                        gameState = 7;
                        // Opening number entry presets the first two digits, so only nine remain
                        // to be chosen.
                        nameDigits = new int[]{1, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1};
                        coinCount = 0;
                        menuSize = 10;
                        menuIndex = 0;
                    }
                    break;
                case 7:
                    if (!exitRequested) {
                        // remove the last entered digit
                        coinCount--;
                        // Keeps the index at or above slot 2; with nothing entered, the delete
                        // just clears slot 2 again.
                        if (coinCount < 0) {
                            coinCount = 0;
                        }
                        nameDigits[coinCount + 2] = -1;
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
     * Handles the soft key coded 7, behind the same stateCode and cellSize guard as
     * handleSelectKey.
     */
    private void handleConfirmKey() {
        if (stateCode != 99 && stateCode != 2 || cellSize > 0) {
            if (paused) {
                actionFlag = 1;
                action = 9;
                return;
            }
            if (backRequested) {
                cellSize = 0;
                message = null;
                backRequested = false;
                action = 9;
                return;
            }
            switch (gameState) {
                case 3:
                    if (message != null) {
                        cellSize = 0;
                        message = null;
                        break;
                    }
                    if (dataUrl != null && message == null) {
                        changeState(stateCode, 2);
                        break;
                    }
                    // With no message or confirmation pending, this key resets the player's unit,
                    // but only when its origin is 3 or 7.
                    if (units[playerIndex].origin != 3 && units[playerIndex].origin != 7) {
                        break;
                    }
                    units[playerIndex].origin = 0;
                    units[playerIndex].tick = 0;
                    break;
                case 6:
                    actionFlag = 1;
                    break;
                case 7:
                    // Without confirmContinue, leaving number entry returns to the info screen in
                    // mode 1; with it, the title opens with a notice that a new game raises the
                    // difficulty.
                    if (!confirmContinue) {
                        gameState = 6;
                        actionCounts[13] = 0;
                        actionCounts[12] = 0;
                        actionCounts[11] = 0;
                        energy = 1;
                        timer = 100;
                        exitRequested = false;
                        break;
                    }
                    gameState = 1;
                    animTimer = 0;
                    menuIndex = 0;
                    menuSize = 6;
                    backRequested = true;
                    confirmContinue = false;
                    exitRequested = false;
                    showMessage("继续新游戏，游戏难度将提升");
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
                        subState = 0;
                        break;
                    }
                    // skip to the last line of the current scene
                    shakeX = 0;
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
     * cursorX to 119.
     */
    public final void keyPressed(int key) {
        action = 9;
        if (gameState == 0 && !paused) {
            cursorX = 119;
            return;
        }
        switch (key) {
            case -22: // soft key
            case 22:
                pressLeft();
                return;
            case -21: // soft key
            case 21:
                pressRight();
                return;
            case 49: // 1: toggles music in story scenes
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
            case 53: // 5
                action = 4;
                return;
            case 48: // 0
                action = 12;
                return;
            case 51: // 3
                action = 6;
                return;
            case 35: // #
                action = 13;
                break;
            case 42: // *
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
            case 1: // up
                action = 0;
                break;
            case 5: // right
                action = 3;
                break;
            case 8: // fire
                action = 4;
                break;
            case 6: // down
                action = 1;
                break;
            case 2: // left
                action = 2;
                break;
            default:
                break;
        }
    }

    public final void keyReleased(int key) {
        action = 9;
        fadeOut = 9;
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
            handleConfirmKey();
        }

        if (paused) {
            graphics.setColor(4839419);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawDialog(graphics, 0, screenHeight / 2 - 30, screenWidth, 60);
            graphics.setColor(0);
            graphics.drawString("游戏暂停", screenWidth / 2, screenHeight / 2 - 18, 17);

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
            graphics.drawString("按任意键继续", screenWidth / 2, screenHeight - 30, 17);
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
                // Two copies of the backdrop 176 pixels apart, shifted by animTimer * 3, so the
                // strip can scroll without a gap.
                graphics.drawImage(logoImages[1], animTimer * 3, 80, 20);
                graphics.drawImage(logoImages[1], animTimer * 3 + 176, 80, 20);
                graphics.drawImage(logoImages[0], 0, 0, 20);
                // While a notice is shown, input only scrolls or closes it and menu choices are
                // not processed.
                if (backRequested) {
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
                // A nonzero attempts count shows the result screen instead of the play field.
                if (attempts != 0) {
                    drawResult(graphics);
                    return;
                }
                handleAction();
                graphics.drawImage(backBuffer, 0, 0, 20);
                paintWorld(graphics);

                // In modes 5 and 6, moving enemies are drawn over the world; the frame row is
                // (stage - 1) * 3 + origin, so stage 2 with origin 1 uses row 4.
                if (mode == 5 || mode == 6) {
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i] != null && enemies[i].moving) {
                            // Stage 4 reuses stage 3's rows 6 to 8, drawn with transform 2, which
                            // is Sprite.TRANS_MIRROR.
                            if (enemies[i].stage == 4) {
                                drawSprite(graphics, actorSprites[enemies[i].kind][frameTable[6 + enemies[i].origin][enemies[i].tick]],
                                        enemies[i].pixelWidth - cameraX, 10 + (enemies[i].pixelHeight - cameraY), 2);
                            } else {
                                drawSprite(graphics, actorSprites[enemies[i].kind][frameTable[(enemies[i].stage - 1) * 3 + enemies[i].origin][enemies[i].tick]],
                                        enemies[i].pixelWidth - cameraX, 10 + (enemies[i].pixelHeight - cameraY), 0);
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
                    } else if (dataUrl != null) {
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
                            // Walks the moving unit toward its target cell, cooldown pixels per
                            // frame; directionTo picks 1 up, 2 down, 3 left or 4 right by the
                            // branches below.
                            case 4:
                                bossEntities[effectUnitIndex].stage = directionTo(
                                        bossEntities[effectUnitIndex].pixelWidth, bossEntities[effectUnitIndex].pixelHeight,
                                        bossEntities[effectUnitIndex].cellX * 15, bossEntities[effectUnitIndex].cellY * 8);
                                switch (bossEntities[effectUnitIndex].stage) {
                                    case 1:
                                        bossEntities[effectUnitIndex].pixelHeight -= bossEntities[effectUnitIndex].cooldown;
                                        break;
                                    case 2:
                                        bossEntities[effectUnitIndex].pixelHeight += bossEntities[effectUnitIndex].cooldown;
                                        break;
                                    case 3:
                                        bossEntities[effectUnitIndex].pixelWidth -= bossEntities[effectUnitIndex].cooldown;
                                        break;
                                    case 4:
                                        bossEntities[effectUnitIndex].pixelWidth += bossEntities[effectUnitIndex].cooldown;
                                        break;
                                    default:
                                        break;
                                }
                                // Arrival is tested after integer division, so any pixel inside
                                // the cell counts: for cellY 5, pixelHeight from 40 to 47 matches.
                                if (bossEntities[effectUnitIndex].pixelHeight / 8 == bossEntities[effectUnitIndex].cellY
                                        && bossEntities[effectUnitIndex].pixelWidth / 15 == bossEntities[effectUnitIndex].cellX) {
                                    cartonState = -1;
                                    bossEntities[effectUnitIndex].origin = 0;
                                    bossEntities[effectUnitIndex].tick = 0;
                                }
                                graphics.drawImage(backBuffer, 0, 0, 20);
                                paintCartons(graphics);
                                break;
                            case 5:
                                graphics.drawImage(backBuffer, 0, 0, 20);
                                paintCartons(graphics);
                                break;
                            case 6:
                                graphics.drawImage(backBuffer, 0, 0, 20);
                                paintCartons(graphics);
                                drawSpeechPanel(graphics);
                                graphics.drawImage(headImages[messageIndex], 12, screenHeight - 39, 20);
                                graphics.setColor(0);
                                // two lines of seven characters per page
                                for (int i = 0; i < 2; i++) {
                                    if (shakeX + i * 7 + 7 < dialogText.length()) {
                                        graphics.drawString(dialogText.substring(shakeX + i * 7, shakeX + i * 7 + 7), 52,
                                                screenHeight - 52 + 8 + i * 20, 20);
                                    } else {
                                        graphics.drawString(dialogText.substring(shakeX + i * 7, dialogText.length()), 52,
                                                screenHeight - 52 + 8 + i * 20, 20);
                                        if (i == 0) {
                                            break;
                                        }
                                    }
                                }
                                handleMenuInput();
                                if (actionFlag == 1) {
                                    // Confirm turns the page while 14 more characters fit; for
                                    // length 20 the offset goes 0, 14, then the dialog ends.
                                    if (shakeX + 14 < dialogText.length()) {
                                        shakeX += 14;
                                    } else {
                                        shakeX = 0;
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
                                    int first = subState;
                                    for (int row = 0; row < 11 && first + row < levelNames.length; row++) {
                                        graphics.drawString(levelNames[first + row], 15, timer + row * 19, 20);
                                    }
                                    // scroll up; after one line height move on to the next line
                                    timer--;
                                    // Resetting from -8 to 11 moves the list by 19 pixels, one
                                    // row, while the first index moves down one, so the text seems
                                    // to keep scrolling smoothly.
                                    if (timer <= -8) {
                                        timer = 11;
                                        subState++;
                                        // The list ends once the first index passes the last line,
                                        // after every line has scrolled off.
                                        if (subState > levelNames.length) {
                                            cartonState = -1;
                                            subState = 0;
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
                drawCredits(graphics, energy);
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
        if (levelNames.length == 1) {
            graphics.drawString(levelNames[0], screenWidth / 2, screenHeight / 2 - 8, 17);
        } else {
            for (int i = 0; i < 2; i++) {
                if (i + listScroll < levelNames.length) {
                    graphics.drawString(levelNames[i + listScroll], screenWidth / 2, screenHeight / 2 - 22 + i * 20, 17);
                }
            }
        }
        // more lines follow
        if (listScroll < levelNames.length - 2) {
            graphics.drawImage(notifyImage, screenWidth / 2 - 3, screenHeight / 2 + 22, 20);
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
            cartonLines = loadCartonStrings(cartonIndex2);
            try {
                if (mapSprites == null) {
                    mapSprites = loadSprites("/mapImage.bin", -1);
                }
                if (barImage == null) {
                    barImage = Image.createImage("/shuo.png");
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
                graphics.drawImage(effectImages[0], screenWidth / 2, screenHeight / 2, 3);
            }
            // {image, x, start y, speed}
            int[][] falling = {{1, -3, -173, 10}, {0, 30, -200, 8}, {1, 50, -180, 15}, {0, 80, -210, 5}, {1, 107, -160, 12},
                    {0, 150, -190, 20}};
            int[][] rising = {{1, 20, 208, 15}, {0, 60, 230, 17}, {1, 90, 200, 10}, {0, 124, 210, 20}, {1, 150, 197, 6},
                    {0, 170, 200, 10}};
            for (int i = 0; i < 6; i++) {
                graphics.drawImage(effectImages[falling[i][0] + 1], falling[i][1], falling[i][2] + loadStep * falling[i][3], 20);
                graphics.drawImage(effectImages[rising[i][0] + 1], rising[i][1], rising[i][2] - loadStep * rising[i][3], 20);
            }
        }

        if (loadStep >= 60) {
            graphics.setColor(16777215);
            graphics.drawString("加载中", screenWidth / 2, screenHeight / 2 - 10, 17);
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
}
