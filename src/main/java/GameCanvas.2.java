/*
 * Runs one frame's worth of game logic on a tile grid whose cells are 15 pixels wide and 8 pixels
 * tall. updatePeople first advances the player's timers and then looks for a target ahead of the
 * player. updateMonsters then moves, aims and resolves damage for every enemy, reading the
 * player's position from units[playerIndex]. Layer 0 of map holds occupant codes: 41 plus a unit
 * index for a unit, 45 plus an enemy index for an enemy, and -1 for an empty cell. Layer 1 holds a
 * weight that changes by 3 as an enemy enters or leaves a cell. advanceTutorial steps a message
 * sequence through setText, and saveRecord stores one value in a record store.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * All game state lives in public fields so that the rendering, input and update code can share it;
 * the methods below only read and change these fields.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    public long startTime;
    public Image backBuffer;
    public Graphics bufferGraphics;
    /**
     * Four unit slots; a map occupant code c from 41 up selects units[c - 41].
     */
    public Actor[] units = new Actor[4];
    /**
     * Enemy j appears in the map as occupant code 45 + j, and killEnemy is passed that same code.
     */
    public Actor[] enemies;
    /**
     * The screen size and the camera position bound the area in which an enemy may notice the
     * player: it must be inside the view plus a 30-pixel margin on each side.
     */
    public int screenWidth = 176;
    public int screenHeight = 204;
    public int playerIndex = 0;
    public int mapWidth = 0;
    public int mapHeight = 0;
    public int tileWidth = 0;
    public int tileHeight;
    public int timer;
    public int subState;
    public int mode;
    public int cameraX;
    public int cameraY;
    public Image bannerImage;
    public String message;
    public int cellSize;
    public int score;
    public int bonus;
    public int cursorX;
    public int cursorY;
    public int attempts;
    public int deadTimer;
    // [layer][row][col]: layer 0 holds occupants, layer 1 holds cell weights
    public byte[][][] map;
    public int animTick;
    public int loadStep;
    public int offsetX;
    public int offsetY;
    public int combo;
    public boolean musicChanged;
    /**
     * Only index 11 is read here, as part of the condition that ends step 15 of the message
     * sequence.
     */
    public int[] actionCounts;
    public boolean gameOver;
    public int action;
    public int fadeOut;
    private String[] levelNames;
    /**
     * While true, damageTimer counts frames and clears this flag after 100 of them; updateMonsters
     * damages nearby enemies only while it is set.
     */
    private boolean paused2;
    private int damageTimer;
    /**
     * The sign gives the phase of the player's maxY cycle: positive drains it, zero is idle,
     * negative refills it.
     */
    private int bagActive;
    /**
     * updatePeople resets this when the paused2 window ends; updateMonsters strikes enemies only
     * on a frame when it is exactly 33.
     */
    private int bossTimer;
    private int listScroll;
    
    /**
     * combo is the step number of the message sequence. Each even step shows its message once and
     * moves to the next odd number, and odd steps wait there. This method moves on from an odd
     * step only at 9; at 15 it shows the closing message when its condition holds. Steps 1, 3, 5,
     * 7, 11 and 13 must be advanced by whatever else writes combo, so calling this every frame is
     * harmless.
     */
    private void advanceTutorial() {
        switch (combo) {
            case 0:
            case 1: {
                if (combo == 0) {
                    setText("\u6b22\u8fce\u8fdb\u5165\u6e38\u620f\u6559\u7a0b\uff0c\u901a\u8fc7\u6b64\u6559\u7a0b\u80fd\u8ba9\u4f60\u8f7b\u677e\u4e0a\u624b\u3002\u4eba\u7269\u653b\u51fb\u5206\u4e3a\u666e\u901a\u8fde\u7eed\u6280\u653b\u51fb\u548c\u9b54\u6cd5\u6280\u80fd\u653b\u51fb\u3002\u63a7\u5236\u4e09\u85cf\u8d70\u5230\u5996\u602a\u65c1\u8fb9\uff0c\u5f53\u602a\u7269\u5934\u4e0a\u51fa\u73b0\u8840\u6761\u63d0\u793a\u65f6\uff0c\u5c31\u53ef\u4ee5\u4e0d\u65ad\u63095\u952e\u6216\u786e\u5b9a\u952e\u8fdb\u884c\u8fde\u7eed\u6280\u653b\u51fb\u3002\u5996\u602a\u6765\u8ffd\u4f60\u5566\uff0c\u5148\u8bd5\u8bd5\u5427\uff01");
                    combo = 1;
                    break;
                }
                break;
            }
            case 2:
            case 3: {
                if (combo == 2) {
                    setText("\u602a\u7269\u6b7b\u540e\u4f1a\u968f\u673a\u6389\u51fa\u9b42\u9b44\uff0c\u7ea2\u8272\u9b42\u9b44\u53ef\u8865\u7ed9\u4e09\u5206\u4e4b\u4e00\u7684\u751f\u547d\uff0c\u8e29\u5230\u9b42\u9b44\u4e0a\u4f1a\u81ea\u52a8\u5438\u53d6\u3002\u8fd8\u4e0d\u5feb\u53bb\u5438\u9b42\uff01");
                    combo = 3;
                    break;
                }
                break;
            }
            case 4:
            case 5: {
                if (combo == 4) {
                    setText("\u73b0\u5728\u8ba9\u6211\u4eec\u6765\u4ecb\u7ecd\u4e00\u4e0b\u4e09\u85cf\u66b4\u8d70\u6a21\u5f0f\uff0c\u63093\u952e\uff0c\u4e09\u85cf\u4f1a\u5927\u558a\u7231\u4f60\u4e00\u4e07\u5e74\uff0c\u91d1\u7b8d\u68d2\u88ab\u6fc0\u6d3b\uff0c\u6b64\u65f6\u4e09\u85cf\u7684\u666e\u901a\u653b\u51fb\u4f24\u5bb3\u503c\u7ffb\u500d\uff0c\u4e0d\u8fc7\u9b54\u6cd5\u4f1a\u4e0d\u65ad\u51cf\u5c11\uff0c\u5f53\u9b54\u6cd5\u8017\u5c3d\u7684\u65f6\u5019\u91d1\u7b8d\u68d2\u7761\u7720\uff0c\u5feb\u6fc0\u6d3b\u91d1\u7b8d\u68d2\u53bb\u6740\u4e2a\u5996\u602a\u8bd5\u8bd5\u770b\uff01");
                    combo = 5;
                    break;
                }
                break;
            }
            case 6:
            case 7: {
                if (combo == 6) {
                    setText("\u84dd\u8272\u9b42\u9b44\u53ef\u4ee5\u8865\u7ed9\u4e09\u5206\u4e4b\u4e00\u9b54\u6cd5\uff0c\u5403\u4e86\u5b83\u5427\uff01");
                    combo = 7;
                    break;
                }
                break;
            }
            case 8:
            case 9: {
                if (combo == 8) {
                    setText("\u518d\u6b21\u63093\u952e\u80fd\u624b\u52a8\u5c06\u91d1\u7b8d\u68d2\u5207\u6362\u56de\u7761\u7720\u72b6\u6001\uff0c\u8fd8\u6709\u4e2a\u5c0f\u79d8\u5bc6\u8981\u544a\u8bc9\u4f60\uff0c\u5f53\u91d1\u7b8d\u68d2\u7761\u7720\u4e4b\u540e\uff0c\u4f60\u7684\u9b54\u6cd5\u503c\u4f1a\u6162\u6162\u589e\u52a0\u54e6\uff0c\u597d\u5566\uff0c\u5feb\u7167\u505a\uff01");
                    combo = 9;
                    break;
                }
                // Step 9 ends once the drain phase is over, that is when bagActive has fallen back
                // to zero or below, and step 10 then shows its message on the next call.
                if (bagActive <= 0) {
                    combo = 10;
                    break;
                }
                break;
            }
            case 10:
            case 11: {
                if (combo == 10) {
                    setText("\u4e00\u5171\u6709\u4e24\u4e2a\u9b54\u6cd5\u6280\u80fd\u4f9b\u4f60\u4f7f\u7528\uff0c\u4e00\u4e2a\u662f\u82cd\u8747\u62cd\uff0c\u6309\u6570\u5b570\u952e\u4f7f\u7528\uff0c\u6b64\u4e3a\u5355\u4f53\u653b\u51fb\u6280\u80fd\uff0c\u53ef\u4ee5\u5728\u77ed\u65f6\u95f4\u5185\u8fdb\u884c\u8fde\u7eed\u4e09\u6b2115\u70b9\u4f24\u5bb3\u7684\u62cd\u6253\uff0c\u5e76\u4e14\u6d88\u801712\u9b54\u6cd5\u503c\uff0c\u5feb\u8d81\u73b0\u5728\u6709\u9b54\u6cd5\uff0c\u627e\u4e2a\u5996\u602a\u8bd5\u8bd5\u5427\uff01");
                    combo = 11;
                    break;
                }
                break;
            }
            case 12:
            case 13: {
                if (combo == 12) {
                    setText("\u7d2b\u8272\u9b42\u9b44\u53ef\u5c06\u6240\u6709\u5c5e\u6027\u8865\u6ee1\uff0c\u597d\u4e1c\u897f\u54e6\uff01");
                    combo = 13;
                    break;
                }
                break;
            }
            case 14:
            case 15: {
                if (combo == 14) {
                    setText("\u53e6\u5916\u4e00\u4e2a\u6280\u80fd\u662f\u5927\u5587\u53ed\u6280\u80fd\uff0c\u5c5e\u4e8e\u58f0\u6ce2\u653b\u51fb\uff0c\u6309*\u952e\u4f7f\u7528\uff0c\u5b83\u53ef\u4ee5\u7ed9\u4e00\u5b9a\u8303\u56f4\u5185\u7684\u6240\u6709\u5996\u602a\u9020\u621020\u70b9\u4f24\u5bb3\uff0c\u5e76\u4e14\u6d88\u801712\u9b54\u6cd5\u503c\uff0c\u8bd5\u8bd5\u7528\u5b83\u6740\u4e00\u4e2a\u867e\u5175\u5427\uff01");
                    combo = 15;
                    break;
                }
                // The sequence finishes when actionCounts[11] is at least 1 and bonus is at least
                // 4. combo stays 15, and clearing musicChanged is the only change made besides the
                // message.
                if (actionCounts[11] >= 1 && bonus >= 4) {
                    setText("\u606d\u559c\u4f60\u987a\u5229\u5b8c\u6210\u4e86\u6e38\u620f\u6559\u7a0b\uff0c\u518d\u89c1\uff01");
                    musicChanged = false;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Updates the player's timed states and then searches the cells in front of the player for the
     * first one isBlocked reports. It leaves that cell in lastTarget (column) and lastDirection
     * (row), or -1 in both if none is found. Any exception is caught and printed so the frame can
     * continue.
     */
    private void updatePeople() {
        try {
            // The target is cleared each frame, so a stale target never survives once nothing is
            // in front of the player.
            this.units[this.playerIndex].lastTarget = -1;
            this.units[this.playerIndex].lastDirection = -1;
            int mapCol = 0;
            int mapRow = 0;
            // The paused2 window lasts 100 calls. Ending it also zeroes bossTimer, so a strike
            // timed by bossTimer starts over.
            if (this.paused2) {
                ++this.damageTimer;
                if (this.damageTimer >= 100) {
                    this.paused2 = false;
                    this.damageTimer = 0;
                    this.bossTimer = 0;
                }
            }
            // Drain phase: maxY drops by 1 whenever the counter is a multiple of 14. For example,
            // counter 14 costs one point and 15 through 27 cost none. When maxY reaches 0 the
            // refill phase starts at -1.
            if (this.bagActive > 0) {
                if (this.bagActive % 14 == 0) {
                    --this.units[this.playerIndex].maxY;
                }
                ++this.bagActive;
                if (this.units[this.playerIndex].maxY <= 0) {
                    this.bagActive = -1;
                }
            }
            else if (this.bagActive == 0) {
                // Idle phase: any shortfall below the cap of 30 starts a refill at -5.
                if (this.units[this.playerIndex].maxY < 30) {
                    this.bagActive = -5;
                }
            }
            else if (this.bagActive < 0) {
                // Refill phase: the counter moves away from zero and maxY gains 1 at each multiple
                // of 16. Starting at -5, the first gain comes at -16, eleven calls later. Once
                // maxY reaches 30 it is capped there and the phase returns to idle.
                --this.bagActive;
                if (this.bagActive % 16 == 0) {
                    ++this.units[this.playerIndex].maxY;
                }
                if (this.units[this.playerIndex].maxY >= 30) {
                    this.units[this.playerIndex].maxY = 30;
                    this.bagActive = 0;
                }
            }
            // search up to two cells ahead in the facing direction for a target
            final int x1 = 2;
            // Ring j is the row (or column) j cells ahead, with a sideways offset k from -j to j.
            // That gives 3 cells at distance 1 and then 5 at distance 2. stage selects the facing:
            // 1 is up (negative rows), 2 is down, 3 is left (negative columns) and 4 is right.
            for (int i = x1, j = 1; j <= i; ++j) {
                for (int k = -j; k <= j; ++k) {
                    if (this.units[this.playerIndex].stage == 1) {
                        mapCol = k;
                        mapRow = -1 * j;
                    }
                    else if (this.units[this.playerIndex].stage == 2) {
                        mapCol = k;
                        mapRow = j;
                    }
                    else if (this.units[this.playerIndex].stage == 3) {
                        mapCol = -1 * j;
                        mapRow = k;
                    }
                    else if (this.units[this.playerIndex].stage == 4) {
                        mapCol = j;
                        mapRow = k;
                    }
                    // The first blocked cell wins. The break leaves only the sideways loop, so the
                    // check below stops the distance-2 ring from overwriting a nearer hit.
                    if (this.isBlocked(this.units[this.playerIndex].cols + mapCol, this.units[this.playerIndex].rows + mapRow)) {
                        this.units[this.playerIndex].lastTarget = this.units[this.playerIndex].cols + mapCol;
                        this.units[this.playerIndex].lastDirection = this.units[this.playerIndex].rows + mapRow;
                        break;
                    }
                }
                if (this.units[this.playerIndex].lastTarget != -1) {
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
        final int offset = 0;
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
                // In modes 5 and 6 a launched enemy rises 15 pixels per frame while stage cycles 1
                // to 4, which turns its facing through all four directions.
                if ((this.mode == 5 || this.mode == 6) && this.enemies[j] != null && this.enemies[j].moving) {
                    final Actor actor = this.enemies[j];
                    actor.pixelHeight -= 15;
                    final Actor actor2 = this.enemies[j];
                    ++actor2.stage;
                    if (this.enemies[j].stage > 4) {
                        this.enemies[j].stage = 1;
                    }
                }
                // Distances are measured between pixel positions, where pixelWidth and pixelHeight
                // act as the x and y coordinates.
                if (this.enemies[j] != null && !this.enemies[j].moving) {
                    final int distanceSquared = distanceSquared(this.units[this.playerIndex].pixelWidth, this.units[this.playerIndex].pixelHeight, this.enemies[j].pixelWidth, this.enemies[j].pixelHeight);
                    if (this.mode != 5 && this.mode != 6) {
                        this.enemies[j].flipped = false;
                        // Damage from paused2 needs 85 consecutive frames within 45 pixels,
                        // because leaving the range or the window resets hits to 0. When it lands
                        // it removes 200 of maxX. The enemy then staggers and skips the rest of
                        // this frame.
                        if (this.paused2 && distanceSquared <= 2025) {
                            final Actor actor3 = this.enemies[j];
                            ++actor3.hits;
                            if (this.enemies[j].hits >= 85) {
                                this.enemies[j].maxX -= 200;
                                this.enemies[j].bonus = 99;
                                this.enemies[j].hits = 0;
                                if (this.enemies[j].maxX <= 0) {
                                    this.killEnemy(j + 45);
                                }
                                this.enemies[j].dying = true;
                                this.enemies[j].ammo = 0;
                                continue;
                            }
                        }
                        else {
                            this.enemies[j].hits = 0;
                        }
                        // This strike lands only on a frame where bossTimer is exactly 33 and the
                        // enemy is within 60 pixels. It removes 20 of maxX, reports through
                        // onSkillHit and staggers the enemy.
                        if (this.bossTimer == 33 && distanceSquared <= 3600) {
                            this.enemies[j].maxX -= 20;
                            this.enemies[j].bonus = 30;
                            this.onSkillHit();
                            if (this.enemies[j].maxX <= 0) {
                                this.killEnemy(j + 45);
                            }
                            this.enemies[j].dying = true;
                            this.enemies[j].ammo = 0;
                        }
                        // A kind-11 enemy with shots of at least 1 is partway through an attack.
                        // It keeps counting even when out of range, and it hits the occupant of
                        // its target cell (row lastDirection, column lastTarget) once every
                        // stepDelay frames. The hit lands only if that cell holds a unit code, 41
                        // or higher.
                        if (this.enemies[j].kind == 11 && this.enemies[j].shots >= 1) {
                            if (this.enemies[j].dying) {
                                final Actor actor4 = this.enemies[j];
                                ++actor4.ammo;
                                if (this.enemies[j].ammo >= 6) {
                                    this.enemies[j].ammo = 0;
                                    this.enemies[j].dying = false;
                                }
                            }
                            this.enemies[j].tick = 1;
                            this.enemies[j].frames = 2;
                            final Actor actor5 = this.enemies[j];
                            ++actor5.shots;
                            // For example, with stepDelay 8 the hit falls on the frame where shots
                            // reaches 8. Resetting shots to 0 then ends the attack until it is
                            // started again.
                            if (this.enemies[j].shots % this.enemies[j].stepDelay == 0) {
                                this.enemies[j].tick = 0;
                                // A unit loses 2 of maxX per hit, and attempts becomes 2 once that
                                // unit's maxX reaches 0.
                                if (!this.gameOver && this.map[0][this.enemies[j].lastDirection][this.enemies[j].lastTarget] >= 41) {
                                    this.units[this.map[0][this.enemies[j].lastDirection][this.enemies[j].lastTarget] - 41].frames = 2;
                                    this.units[this.map[0][this.enemies[j].lastDirection][this.enemies[j].lastTarget] - 41].tick = 0;
                                    final Actor actor6 = this.units[this.map[0][this.enemies[j].lastDirection][this.enemies[j].lastTarget] - 41];
                                    actor6.maxX -= 2;
                                    if (this.units[this.map[0][this.enemies[j].lastDirection][this.enemies[j].lastTarget] - 41].maxX <= 0) {
                                        this.attempts = 2;
                                    }
                                }
                                this.enemies[j].shots = 0;
                                this.enemies[j].frames = 1;
                            }
                        }
                        else {
                            // Chasing needs the enemy to be awake, close to the visible area and
                            // within speed × 15 pixels of the player. For example, speed 3 gives a
                            // 45-pixel radius, compared as 2025. The chase target is the player's
                            // current cell.
                            if (!this.enemies[j].dying && this.enemies[j].pixelWidth > this.cameraX - 30 && this.enemies[j].pixelWidth < this.cameraX + this.screenWidth + 30 && this.enemies[j].pixelHeight > this.cameraY - 30 && this.enemies[j].pixelHeight < this.cameraY + this.screenHeight + 30 && distanceSquared <= this.enemies[j].speed * 15 * (this.enemies[j].speed * 15)) {
                                this.enemies[j].flipped = true;
                                this.enemies[j].lastTarget = this.units[this.playerIndex].cols;
                                this.enemies[j].lastDirection = this.units[this.playerIndex].rows;
                            }
                            // dying is a six-frame stagger counted in ammo. During it the enemy
                            // neither attacks nor chases, although the movement steps below still
                            // run.
                            if (this.enemies[j].dying) {
                                final Actor actor7 = this.enemies[j];
                                ++actor7.ammo;
                                if (this.enemies[j].ammo >= 6) {
                                    this.enemies[j].ammo = 0;
                                    this.enemies[j].dying = false;
                                }
                            }
                            else if (distanceSquared <= this.enemies[j].attackRange * 15 * (this.enemies[j].attackRange * 15)) {
                                // Inside attackRange × 15 pixels, the enemy attacks only when it
                                // is lined up with the player within 6 pixels on either axis.
                                // Otherwise it steps to line up.
                                final int dx = this.units[this.playerIndex].pixelWidth - this.enemies[j].pixelWidth;
                                final int dy = this.units[this.playerIndex].pixelHeight - this.enemies[j].pixelHeight;
                                // The first aligned frame turns the enemy toward its target cell
                                // and starts the attack with shots = 1. A kind-11 enemy then
                                // returns, and the branch above finishes the attack on later
                                // frames.
                                if (Math.abs(dx) <= 6 || Math.abs(dy) <= 6) {
                                    if (this.enemies[j].frames != 2) {
                                        this.enemies[j].stage = directionTo(this.enemies[j].cols, this.enemies[j].rows, this.enemies[j].lastTarget, this.enemies[j].lastDirection);
                                        this.enemies[j].tick = 0;
                                        this.enemies[j].frames = 2;
                                        this.enemies[j].shots = 1;
                                        if (this.enemies[j].kind == 11) {
                                            this.enemies[j].tick = 1;
                                            continue;
                                        }
                                    }
                                    // Unlike the kind-11 branch, this hit does not check that the
                                    // target cell holds a unit code. It subtracts 41 from whatever
                                    // occupant is stored there.
                                    if (this.enemies[j].shots % this.enemies[j].stepDelay == 0) {
                                        this.enemies[j].tick = 1;
                                        if (!this.gameOver) {
                                            this.units[this.map[0][this.enemies[j].lastDirection][this.enemies[j].lastTarget] - 41].frames = 2;
                                            this.units[this.map[0][this.enemies[j].lastDirection][this.enemies[j].lastTarget] - 41].tick = 0;
                                            final Actor actor8 = this.units[this.map[0][this.enemies[j].lastDirection][this.enemies[j].lastTarget] - 41];
                                            actor8.maxX -= 2;
                                            if (this.units[this.map[0][this.enemies[j].lastDirection][this.enemies[j].lastTarget] - 41].maxX <= 0) {
                                                this.attempts = 2;
                                            }
                                        }
                                    }
                                    final Actor actor9 = this.enemies[j];
                                    ++actor9.shots;
                                    continue;
                                }
                                // The enemy moves along the axis with the smaller gap so it lines
                                // up quickly. For example, dx = 10 and dy = -30 picks 4 (right),
                                // which closes the 10-pixel gap first.
                                if (Math.abs(dx) < Math.abs(dy)) {
                                    if (dx > 0) {
                                        this.enemies[j].frames = 1;
                                        this.enemies[j].target = 4;
                                    }
                                    else {
                                        this.enemies[j].frames = 1;
                                        this.enemies[j].target = 3;
                                    }
                                }
                                else if (dy > 0) {
                                    this.enemies[j].frames = 1;
                                    this.enemies[j].target = 2;
                                }
                                else {
                                    this.enemies[j].frames = 1;
                                    this.enemies[j].target = 1;
                                }
                            }
                            else if (this.enemies[j].flipped) {
                                // A chase gives up, clearing its target and the flipped flag, as
                                // soon as canMove refuses the step toward the player.
                                this.enemies[j].frames = 1;
                                this.enemies[j].target = directionTo(this.enemies[j].cols, this.enemies[j].rows, this.enemies[j].lastTarget, this.enemies[j].lastDirection);
                                if (!this.canMove(this.enemies[j], this.enemies[j].target)) {
                                    final Actor actor10 = this.enemies[j];
                                    this.enemies[j].lastTarget = -1;
                                    actor10.lastDirection = -1;
                                    this.enemies[j].flipped = false;
                                }
                            }
                            else if (this.enemies[j].lastTarget != -1 && this.enemies[j].lastDirection != -1) {
                                // An enemy that is not chasing but still holds a target is sent
                                // back to its current waypoint, because grid[state] holds the
                                // column and row.
                                this.enemies[j].lastTarget = this.enemies[j].grid[this.enemies[j].state][0];
                                this.enemies[j].lastDirection = this.enemies[j].grid[this.enemies[j].state][1];
                                this.enemies[j].target = directionTo(this.enemies[j].cols, this.enemies[j].rows, this.enemies[j].lastTarget, this.enemies[j].lastDirection);
                            }
                            // An enemy with no target that stands off its waypoint heads back to
                            // it.
                            if (this.enemies[j].lastTarget == -1 && this.enemies[j].lastDirection == -1 && (this.enemies[j].cols != this.enemies[j].grid[this.enemies[j].state][0] || this.enemies[j].rows != this.enemies[j].grid[this.enemies[j].state][1])) {
                                this.enemies[j].lastTarget = this.enemies[j].grid[this.enemies[j].state][0];
                                this.enemies[j].lastDirection = this.enemies[j].grid[this.enemies[j].state][1];
                                this.enemies[j].target = directionTo(this.enemies[j].cols, this.enemies[j].rows, this.enemies[j].lastTarget, this.enemies[j].lastDirection);
                            }
                            // Enemies with at least two waypoints patrol between them, and the
                            // alive flag marks the direction of travel.
                            if (this.enemies[j].lastTarget == -1 && this.enemies[j].lastDirection == -1 && this.enemies[j].cols == this.enemies[j].grid[this.enemies[j].state][0] && this.enemies[j].rows == this.enemies[j].grid[this.enemies[j].state][1] && this.enemies[j].grid.length != 1) {
                                // patrol back and forth along the waypoint list
                                if (this.enemies[j].alive) {
                                    final Actor actor11 = this.enemies[j];
                                    ++actor11.state;
                                    // The index turns back at either end of the list. For example,
                                    // with 3 waypoints it visits 0, 1, 2, 1, 0, 1, and so on.
                                    if (this.enemies[j].state >= this.enemies[j].grid.length - 1) {
                                        this.enemies[j].alive = !this.enemies[j].alive;
                                    }
                                }
                                else {
                                    final Actor actor12 = this.enemies[j];
                                    --actor12.state;
                                    if (this.enemies[j].state <= 0) {
                                        this.enemies[j].alive = !this.enemies[j].alive;
                                    }
                                }
                                this.enemies[j].lastTarget = this.enemies[j].grid[this.enemies[j].state][0];
                                this.enemies[j].lastDirection = this.enemies[j].grid[this.enemies[j].state][1];
                                this.enemies[j].target = directionTo(this.enemies[j].cols, this.enemies[j].rows, this.enemies[j].lastTarget, this.enemies[j].lastDirection);
                            }
                            // An enemy with a single waypoint stands idle, with frames 0, unless
                            // it is attacking.
                            if (this.enemies[j].grid.length == 1 && this.enemies[j].frames != 2) {
                                this.enemies[j].frames = 0;
                            }
                            // Movement is 4 pixels per frame in the direction of target, and only
                            // when canMove allows that step. An attacking enemy, with frames 2,
                            // does not move.
                            if (this.enemies[j].lastTarget != -1 && this.enemies[j].lastDirection != -1 && this.enemies[j].frames != 2) {
                                final int target = this.enemies[j].target;
                                this.enemies[j].stage = target;
                                this.enemies[j].frames = 1;
                                if (target == 1 && this.canMove(this.enemies[j], 1)) {
                                    this.enemies[j].pixelHeight -= 4;
                                }
                                if (target == 2 && this.canMove(this.enemies[j], 2)) {
                                    this.enemies[j].pixelHeight += 4;
                                }
                                if (target == 3 && this.canMove(this.enemies[j], 3)) {
                                    this.enemies[j].pixelWidth -= 4;
                                }
                                if (target == 4 && this.canMove(this.enemies[j], 4)) {
                                    this.enemies[j].pixelWidth += 4;
                                }
                                // The cell is derived from pixels as column = pixelWidth / 15 and
                                // row = pixelHeight / 8. For example, pixel position (62, 35) is
                                // column 4, row 4. The map is updated only when that cell changes.
                                if (this.enemies[j].cols != this.enemies[j].pixelWidth / 15 || this.enemies[j].rows != this.enemies[j].pixelHeight / 8) {
                                    // The enemy clears its old cell and writes 45 + j into the new
                                    // one, and the layer-1 weight moves by 3 with it. These steps
                                    // must stay paired so that the occupant codes and weights
                                    // match enemy positions.
                                    this.map[0][this.enemies[j].rows][this.enemies[j].cols] = -1;
                                    final byte[] array = this.map[1][this.enemies[j].rows];
                                    final int cols = this.enemies[j].cols;
                                    array[cols] -= 3;
                                    final Actor actor13 = this.enemies[j];
                                    ++actor13.timer;
                                    this.enemies[j].cols = this.enemies[j].pixelWidth / 15;
                                    this.enemies[j].rows = this.enemies[j].pixelHeight / 8;
                                    this.map[0][this.enemies[j].rows][this.enemies[j].cols] = (byte)(45 + j);
                                    final byte[] array2 = this.map[1][this.enemies[j].rows];
                                    final int cols2 = this.enemies[j].cols;
                                    array2[cols2] += 3;
                                    // Arriving at the target cell clears the target, so the next
                                    // frame picks a new waypoint or chase.
                                    if (this.enemies[j].cols == this.enemies[j].lastTarget && this.enemies[j].rows == this.enemies[j].lastDirection) {
                                        final Actor actor14 = this.enemies[j];
                                        this.enemies[j].lastTarget = -1;
                                        actor14.lastDirection = -1;
                                    }
                                }
                            }
                        }
                    }
                    else if (distanceSquared <= 2025) {
                        // In modes 5 and 6, an enemy within 45 pixels is marked as moving, which
                        // starts the upward launch above, and killEnemy is called with its
                        // occupant code.
                        this.enemies[j].moving = true;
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
        // action and fadeOut are both set to 9, and listScroll is rewound so the new text is shown
        // from its first line.
        this.action = 9;
        this.fadeOut = 9;
        this.message = message;
        // The line count is the length divided by 9, rounded up. For example, 20 characters give 3
        // lines of 9, 9 and 2, and an empty message gives no lines. A null message throws.
        if (this.message.length() % 9 == 0) {
            this.levelNames = new String[this.message.length() / 9];
        }
        else {
            this.levelNames = new String[this.message.length() / 9 + 1];
        }
        for (int i = 0; i < this.levelNames.length; ++i) {
            if (i != this.levelNames.length - 1) {
                this.levelNames[i] = this.message.substring(i * 9, i * 9 + 9);
            }
            else {
                this.levelNames[i] = this.message.substring(i * 9, this.message.length());
            }
        }
        this.listScroll = 0;
        this.cellSize = 9;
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
     * Calls loadProgress and then writes value only if it is larger than deadTimer. It uses the
     * first record of the named record store, adding that record when the store is empty and
     * overwriting record 1 otherwise.
     */
    private void saveRecord(final int value) {
        this.loadProgress();
        if (this.deadTimer < value) {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            try {
                // DataOutputStream.write(int) writes only the low eight bits, so the record holds
                // a single byte.
                dataOutputStream.write(value);
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                final RecordStore open;
                final int numRecords;
                // Passing true creates the store if it does not exist. Any record-store or stream
                // failure is caught and printed, and the earlier value is then left in place.
                if ((numRecords = (open = RecordStore.openRecordStore("DaHua", true)).getNumRecords()) == 0) {
                    open.addRecord(byteArray, 0, byteArray.length);
                }
                else {
                    open.setRecord(1, byteArray, 0, byteArray.length);
                }
                open.closeRecordStore();
            }
            catch (Exception ex) {
                System.out.println("error in save " + ex);
            }
        }
    }
}
