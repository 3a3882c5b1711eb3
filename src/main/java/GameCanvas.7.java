/*
 * Draws the screens of a mobile game canvas: the title menu, a staged loading screen, scrolling
 * credits, a digit-entry screen, the in-game HUD and the dialog frame. Each draw method also
 * advances its own frame counter field (loadStep, animTimer, timer and subState, bossTimer,
 * animTick), so one call is one animation frame. These methods are meant to run once per repaint.
 * When a screen finishes, it writes gameState and menuIndex to hand control to the next screen.
 * Digits are drawn from horizontal image strips by clipping a small window and shifting the strip
 * left by the digit times the glyph width. Several images are loaded on first use and then kept in
 * fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public long startTime;
    public Graphics bufferGraphics;
    public Image[] effectImages;
    public Actor[] units = new Actor[4];
    public Actor[] enemies;
    /**
     * Default logical screen size; every full-screen clip reset and every centred position derives
     * from these two values.
     */
    public int screenWidth = 176;
    public int screenHeight = 204;
    public int playerIndex = 0;
    public int cursorX = 0;
    public int actionFlag = 0;
    public int loadStep = 0;
    public int subState;
    public int timer;
    public int energy;
    public int mode;
    public int cameraX;
    public int cameraY;
    public Image background;
    public Image bannerImage;
    public String message;
    public int cellSize;
    public int animTick;
    public int cursorX2;
    public int attempts;
    public boolean showHint;
    public int deadTimer;
    /**
     * Tile layers; drawHud reads layer 0, where a value of 45 or more means the enemy at index
     * value minus 45.
     */
    public byte[][][] map;
    public Sprite[] mapSprites;
    public Sprite[] thingSprites;
    public Image[] menuImages;
    public Image[] logoImages;
    public int menuIndex;
    public int menuSize;
    /**
     * Title animation counter; it counts down from 0 and wraps back to 0 at -59.
     */
    public int animTimer;
    public String dataUrl;
    public boolean soundOn;
    public Image[] hudImages;
    public Image[] headImages;
    public Image[] comboImages;
    public int gameState;
    public int stateCode;
    public int action;
    public int fadeOut;
    public Sprite[] coinSprites;
    private Image bannerImage2;
    private int countdown;
    private int bagActive;
    private Image barImage;
    private Sprite[] bubbleSprites;
    private Image bannerImage3;
    private Sprite dialogSprite;
    /**
     * Tens digit selects the combo badge position and image (1 to 3), units digit is the animation
     * frame, reset to 0 once it reaches 6.
     */
    private int bossTimer;
    private Image gameImage;
    private Image alertImage;
    private Image[] activateSprites;
    private Image[] bubbleImages;
    public int difficulty;
    /**
     * One entry per entry slot (11 are drawn); -1 marks an empty slot.
     */
    public int[] nameDigits;
    public int coinCount;
    public boolean exitRequested;

    /**
     * Draws value as two digits from a strip of 5-pixel glyphs, so it assumes 0 to 99; for 47 the
     * strip is drawn at x-20 under the first window and at x+6-35 under the second.
     */
    private void drawNumber(Graphics graphics, int value, int x, int y) {
        int tens = value / 10;
        int ones = value % 10;
        graphics.setClip(x, y, 5, 5);
        graphics.drawImage(bannerImage, x - tens * 5, y, 20);
        graphics.setClip(x + 6, y, 5, 5);
        graphics.drawImage(bannerImage, x + 6 - ones * 5, y, 20);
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
        graphics.drawImage(menuImages[frames[menuIndex]], screenWidth / 2, 120, 3);
        graphics.drawImage(logoImages[1], screenWidth / 2 - 50 - 1 * (animTimer % 2), 120, 3);
        graphics.drawImage(logoImages[2], screenWidth / 2 + 50 + 1 * (animTimer % 2), 120, 3);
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
                // It restarts from the level held in deadTimer when menuIndex is 0. Otherwise it
                // reloads the current mode. showHint is set true at step 80, so the first two
                // cases apply only to the first load after it is cleared.
                resetLevel();
                if (!showHint && menuIndex == 1) {
                    loadProgress();
                } else if (!showHint && menuIndex == 0) {
                    mode = deadTimer;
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

                if (activateSprites == null) {
                    activateSprites = loadImages("/jihuo.bin", -1);
                }

                if (bubbleImages == null) {
                    bubbleImages = loadImages("/knock.bin", -1);
                }
                break;
            case 72:
                try {
                    if (coinSprites == null) {
                        coinSprites = loadSprites("/tang1.bin", -1);
                    }

                    if (bannerImage2 == null) {
                        bannerImage2 = Image.createImage("/medicine.png");
                    }

                    if (barImage == null) {
                        barImage = Image.createImage("/shuo.png");
                    }

                    if (bubbleSprites == null) {
                        bubbleSprites = loadSprites("/pai.bin", -1);
                    }

                    if (bannerImage3 == null) {
                        bannerImage3 = Image.createImage("/ba.png");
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
                graphics.drawImage(effectImages[0], screenWidth / 2, screenHeight / 2, 3);
            }

            int[][] leftSpecs = {{1, -3, -173, 10}, {0, 30, -200, 8}, {1, 50, -180, 15}, {0, 80, -210, 5}, {1, 107, -160, 12},
                    {0, 150, -190, 20}};
            int[][] rightSpecs = {{1, 20, 208, 15}, {0, 60, 230, 17}, {1, 90, 200, 10}, {0, 124, 210, 20}, {1, 150, 197, 6},
                    {0, 170, 200, 10}};
            for (int i = 0; i < 6; i++) {
                graphics.drawImage(effectImages[leftSpecs[i][0] + 1], leftSpecs[i][1], leftSpecs[i][2] + loadStep * leftSpecs[i][3], 20);
                graphics.drawImage(effectImages[rightSpecs[i][0] + 1], rightSpecs[i][1], rightSpecs[i][2] - loadStep * rightSpecs[i][3], 20);
            }
        }

        if (loadStep >= 60) {
            graphics.setColor(16777215);
            graphics.drawString("加载中", screenWidth / 2, screenHeight / 2 - 10, 17);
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
            dataUrl = null;
            message = null;
            stateCode = 0;
            cellSize = 0;
            // showHint still holds its value from before this load here, so state 50 is entered
            // only when mode 3 is reloaded after the first load.
            if (mode == 3 && showHint) {
                changeState(50, 0);
            } else if (mode == 4) {
                setText("按#键，可发动三藏特殊技“说死你”，此技能是范围攻击并且持续燃烧魔法值25点，在攻击范围内的妖怪头上会出现一根蓝色时间槽，当时间槽耗尽时，将造成200点伤害，此技能发动后不能进行任何攻击行为，否则此技能将自动关闭，请合理使用它哦");
            }

            showHint = true;
            action = 9;
            fadeOut = 9;
        }
    }

    private void drawCredits(Graphics graphics, int page) {
        fillColorRect(graphics, 0, 0, 0, screenWidth, screenHeight);
        String[] ss = {"首页关于页面中按右", "软键并且输入手机号", "码，就有机会获得范", "冰冰的签名照片", "",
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
        int start = subState;
        if (page == 1) {
            start = subState + 35;
        }

        for (int row = 0; row < 11; row++) {
            if (start + row < ss.length && (page != 0 || start + row < 35)) {
                graphics.drawString(ss[start + row], 15, timer + row * 19, 20);
            }
        }

        timer--;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (page == 1) {
            graphics.drawString("抽奖", screenWidth - 2, screenHeight - 18, 24);
        }

        // Resetting timer from -8 to 11 moves it back 19 pixels, exactly one row pitch, while
        // subState moves on one line, so the scroll looks continuous.
        if (timer <= -8) {
            timer = 11;
            subState++;
            // Pages 0 and 1 return to the menu and place the cursor by energy. Page 2 instead
            // continues into play state 3 with state 99.
            if (page == 0 && subState > 35 || page == 1 && subState > 27) {
                subState = 0;
                gameState = 1;
                if (energy == 0) {
                    menuIndex = 2;
                } else if (energy == 1) {
                    menuIndex = 4;
                }

                menuSize = 6;
            }

            if (page == 2 && subState > 62) {
                gameState = 3;
                subState = 0;
                changeState(99, 0);
                menuIndex = 2;
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the 11-slot digit entry screen, or a confirmation text once exitRequested is set. The
     * digit strip goes into the background field, and drawHud also uses that field for its
     * countdown.
     */
    private void drawPhoneInput(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (!exitRequested) {
            try {
                if (background == null && background == null) {
                    background = Image.createImage("/num.png");
                }
            } catch (Exception exception) {
            }

            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            graphics.drawString("输入手机号码就有机会", screenWidth / 2, 2, 17);
            graphics.drawString("获得青石互动赠送的范", screenWidth / 2, 20, 17);
            graphics.drawString("冰冰签名剧照，将记忆", screenWidth / 2, 38, 17);
            graphics.drawString("尘封在一纸靓影中，让", screenWidth / 2, 56, 17);
            graphics.drawString("岁月抚平曾经的心痛。", screenWidth / 2, 72, 17);

            for (int slot = 0; slot < 11; slot++) {
                if (nameDigits[slot] != -1) {
                    graphics.setClip(27 + slot * 11, 90, 11, 15);
                    // Glyphs are 11 pixels wide after a 15-pixel lead-in, so digit 3 in slot 0
                    // clips at x 27 and draws the strip at 27 - 15 - 33 = -21.
                    graphics.drawImage(background, 27 + slot * 11 - 15 - nameDigits[slot] * 11, 90, 20);
                }
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
            // The blue cursor box covers slots 2 to 10 as coinCount goes from 0 to 8; at 9 or more
            // the box is replaced by the green confirm label.
            if (coinCount < 9) {
                graphics.setColor(255);
                graphics.drawRect(27 + (2 + coinCount) * 11, 90, 11, 15);
            } else {
                graphics.setColor(65280);
                graphics.drawString("确定", screenWidth / 2, screenHeight - 18, 17);
            }

            for (int digit = 0; digit < 10; digit++) {
                graphics.setColor(16777215);
                if (digit == menuIndex) {
                    graphics.setColor(16711680);
                }

                // Keypad of digits 0 to 9 in two rows of five at a 20-pixel pitch; the digit equal
                // to menuIndex is drawn in red.
                graphics.drawString(digit + "", 47 + digit % 5 * 20, 130 + digit / 5 * 20, 20);
            }

            graphics.setColor(16777215);
            graphics.drawString("取消", 2, screenHeight - 18, 20);
            graphics.drawString("删除", screenWidth - 2, screenHeight - 18, 24);
        } else {
            graphics.setColor(16777215);
            graphics.drawString("号码已发送", screenWidth / 2, screenHeight / 2 - 18, 17);
            graphics.drawString("请静候佳音", screenWidth / 2, screenHeight / 2, 17);
            graphics.drawString("确定", 2, screenHeight - 18, 20);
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
    private int getSkillCost(int skill) {
        switch (skill) {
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
        // Both bars treat 30 as full: maxX of 15 shows 34 of 68 pixels, and maxY of 15 shows 23 of
        // 47.
        graphics.setClip(47, 7, 68 * units[playerIndex].maxX / 30, 4);
        graphics.drawImage(hudImages[1], 47, 7, 20);
        graphics.setClip(49, 22, 47 * units[playerIndex].maxY / 30, 4);
        graphics.drawImage(hudImages[2], 49, 22, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (units[playerIndex].kind != 12) {
            graphics.drawImage(headImages[0], 21, 7, 20);
        } else {
            graphics.drawImage(headImages[1], 21, 7, 20);
        }

        graphics.drawImage(hudImages[0], 0, 0, 20);
        graphics.drawImage(comboImages[0], 5, 5, 20);
        graphics.drawImage(comboImages[1], 5, 22, 20);
        graphics.drawImage(comboImages[2], 16, 35, 20);
        if (bossTimer > 0) {
            int barX = 0;
            int barY = 0;
            // For bossTimer 23, the tens digit 2 puts the badge at (0, 18), frame 6 + 3/3 = 7 is
            // drawn, and the centre image is comboImages[4]. Counting 24, 25, 26 then drops back
            // to 20, so the last two frames repeat.
            if (bossTimer / 10 == 1) {
                barX = 0;
                barY = 0;
            } else if (bossTimer / 10 == 2) {
                barX = 0;
                barY = 18;
            } else if (bossTimer / 10 == 3) {
                barX = 11;
                barY = 31;
            }

            graphics.drawImage(comboImages[6 + bossTimer % 10 / 3], barX, barY, 20);
            graphics.drawImage(comboImages[2 + bossTimer / 10], barX + 10, barY + 10, 3);
            bossTimer++;
            if (bossTimer % 10 >= 6) {
                bossTimer -= bossTimer % 10;
            }
        }

        if (countdown > 0) {
            // Countdown uses the same 11-pixel digit strip as the entry screen; the tens digit is
            // skipped below 10. The third window shows the strip's first 15 pixels.
            if (countdown / 10 > 0) {
                graphics.setClip(10, 50, 11, 15);
                graphics.drawImage(background, 10 - countdown / 10 * 11 - 15, 50, 20);
            }

            graphics.setClip(26, 50, 11, 15);
            graphics.drawImage(background, 26 - countdown % 10 * 11 - 15, 50, 20);
            graphics.setClip(41, 50, 15, 15);
            graphics.drawImage(background, 41, 50, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        byte tile;
        // The tile the player last targeted, indexed by lastDirection and lastTarget, decides
        // whether an enemy health bar is shown.
        if (units[playerIndex].lastTarget != -1 && (tile = map[0][units[playerIndex].lastDirection][units[playerIndex].lastTarget]) >= 45) {
            graphics.setColor(16711680);
            // The bar sits 15 pixels left of and 40 above the enemy's pixelWidth and pixelHeight
            // values, in screen space. An enemy of kind 3 with maxX 50 and a full value of 100
            // gets a 15-of-30-pixel fill, and the outline is always 30 wide.
            graphics.fillRect(enemies[tile - 45].pixelWidth - 15 - cameraX, enemies[tile - 45].pixelHeight - 40 - cameraY, 30 * enemies[tile - 45].maxX / getSkillCost(enemies[tile - 45].kind), 3);
            graphics.setColor(0);
            graphics.drawRect(enemies[tile - 45].pixelWidth - 15 - cameraX, enemies[tile - 45].pixelHeight - 40 - cameraY, 30, 3);
        }

        // bagActive 1 to 14 bobs the alert image by 2 pixels on odd values. bagActive -1 to -3
        // slides the other image right, to centre plus 20 at -3.
        if (bagActive > 0 && bagActive <= 14) {
            graphics.drawImage(alertImage, screenWidth / 2, 40 + -2 * (bagActive % 2), 17);
        } else if (bagActive < 0 && bagActive >= -3) {
            graphics.drawImage(gameImage, screenWidth / 2 - 10 - 10 * bagActive, 50, 17);
        }

        animTick++;
    }

    /**
     * Loads the dialog sprite on first use, then draws a white panel 49 pixels tall along the
     * bottom edge. It has three nested borders and a 44-pixel left box, and the sprite is placed
     * at the box corners with arguments 0 to 3.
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
        drawSprite(graphics, dialogSprite, 8, screenHeight - 52 + 16, 0);
        drawSprite(graphics, dialogSprite, screenWidth - 16 + 8, screenHeight - 52 + 16, 2);
        drawSprite(graphics, dialogSprite, 8, screenHeight, 1);
        drawSprite(graphics, dialogSprite, 40, screenHeight - 52 + 16, 2);
        drawSprite(graphics, dialogSprite, 40, screenHeight, 3);
        drawSprite(graphics, dialogSprite, screenWidth - 16 + 8, screenHeight, 3);
    }
}
