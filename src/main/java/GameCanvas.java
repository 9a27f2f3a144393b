/*
 * Runs a tile-scrolling action game on a 128x128 Nokia full-screen canvas. run() repaints
 * synchronously, queues itself again with Display.callSerially and then sleeps to keep about 67 ms
 * per frame; paint() then dispatches on gameMode between MenuScreen screens and play. A play frame
 * moves the player in fixed point (4096 units per tile), updates a pooled linked list of objects,
 * checks level triggers and enemy arenas, pans or follows the camera, and draws cached tiles,
 * y-sorted sprites and the HUD. Level data come from the byte resource /x and the short table /y,
 * read once in showNotify. All game state is static and shared with MenuScreen, so call order
 * matters: startLevel runs loadLevel before initTileCache, and key bits set by the key callbacks
 * are consumed inside the frame.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends the Nokia FullCanvas, so the game draws the whole screen itself and soft keys reach
 * keyPressed as negative key codes. It is also the Runnable that callSerially runs again for every
 * frame.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
    // ---- Screen layout ------------------------------------------------------
    static final int WIDTH = 128;
    static final int HEIGHT = 128;
    /**
     * Height of the playfield in screen pixels; the 24 rows below it are the status bar that
     * drawSoftKeys clears and labels.
     */
    static final int VIEW_HEIGHT = 104;
    /**
     * Tiles are 8 screen pixels. World units are 16 per tile (two per screen pixel) and fixed
     * point is 4096 per tile, so >> 8 gives world units and >> 9 gives screen pixels.
     */
    static final int CELL = 8;
    // ---- Timing -------------------------------------------------------------
    static final long TARGET_FRAME_MS = 67L;      // ~15 fps
    // ---- Game modes ---------------------------------------------------------
    static final int MODE_INTRO = 0;
    /**
     * Values for gameMode; renderFrame dispatches on them every frame.
     */
    static final int MODE_MENU = 1;
    static final int MODE_DIALOG = 2;
    static final int MODE_PLAY = 3;

    /**
     * Lower limit used by setClipRect and drawSprite culling: VIEW_HEIGHT while the playfield is
     * drawn, raised to HEIGHT only while drawHud draws the status bar icons.
     */
    private static int clipHeight;
    /**
     * In challenge mode, renderFrame adds the time since this mark to MenuScreen.startTime on
     * every non-play frame, which pauses the clock.
     */
    private static long lastTickTime;
    /**
     * Set to 50 when a held enemy is thrown; each enemy it knocks adds the bonus to score, and the
     * bonus then triples (50, 150, 450).
     */
    private static int comboBonus;
    /**
     * Number of type 6 objects loaded for the level, reduced when an explosion destroys one; the
     * challenge completion test needs it at 0.
     */
    private static int turretCount;
    /**
     * One bit per map column inside a byte of tileMaskTable, most significant first: column 10
     * uses byte 1 and bit 32.
     */
    private static final byte[] bitMask = {-128, 64, 32, 16, 8, 4, 2, 1};
    static boolean challengeMode;
    static int checkpoint;
    static boolean powered;
    private static boolean regionHintShown;
    /**
     * Id of the text banner drawn by drawHud for 30 frames.
     */
    private static int messageId; // current flashing message; -1 = none
    private static int messageTicks;
    /**
     * Facing recorded on first contact with a bit 0x40 tile; -1 when not touching one. Knockback
     * from tiles 68 and 69 uses it.
     */
    private static int stepDirection;
    static byte[] tileData; // level data (/x)
    /**
     * Entries 0-127 are the quarter wave read by lookupSin. From 128 on, each slot gives a
     * per-level offset into tileData: checkpoint records at 128, item groups at 133, spawn regions
     * at 139, triggers at 145 and spawner records at 151.
     */
    private static short[] sineTable; // sine and offset table (/y)
    private static int scriptIndex;
    private static int energyBarValue;
    static int energy;
    static int score;
    /**
     * Folds an octant 0-7 into a walk group 0-4, symmetric about 4, so octants 3 and 5 share group
     * 3 and one of them is drawn mirrored.
     */
    private static final byte[] animFrames = {0, 1, 2, 3, 4, 3, 2, 1};
    /**
     * Eight offsets from the player used by pickWaypoint as candidate enemy positions; filled by
     * initDirections.
     */
    private static int[][] directionOffsets;
    /**
     * Tile ids that findAnimatedTiles looks for, indexed by levelIndex; level 1 has none.
     */
    private static final byte[][] animatedTileTypes = {{117}, new byte[0], {69}, {69, 68}, {69, 68}};
    private static int animatedTileCount;
    /**
     * Four bytes per animated tile: column, row, layer row offset (0 or mapRows) and tile id,
     * which gives room for 30 entries.
     */
    private static final byte[] animatedTiles = new byte[120];
    /**
     * Object slots of the type 7 items in load order; a trigger's byte 11 indexes it when
     * updateCameraPan switches one off.
     */
    private static final byte[] triggerSlots = new byte[5];
    /**
     * Number the next ordered door trigger must carry; starts at 1, and reaching 5 pans the camera
     * to script 2766.
     */
    private static byte stageCounter;
    /**
     * Counts type 5 objects that hit a kind 4 trigger outside level 3; the sixth pans to script
     * 2742.
     */
    private static byte keyCount;
    /**
     * offsetY values for a lifted object: -2560 is 5 screen pixels up (>> 9) and -7168 is 14.
     */
    private static final short[] carryHeights = {-2560, -7168};
    /**
     * Player state number; updateStateAnim and movePlayer branch on it, and setState guards every
     * change.
     */
    private static int state; // player state
    private static int facing;
    /**
     * Ticks in the current state; setState sets it to -1 so that the increment in updateStateAnim
     * makes the first tick 0.
     */
    private static int stateTicks;
    /**
     * Spawned enemies currently alive; updateRegions stops spawning at 4.
     */
    private static int spawnCount;
    /**
     * Remaining script entries of the running arena, summed over its spawners; when onEnemyRemoved
     * brings it to 0, the arena ends.
     */
    private static int activeScripts;
    /**
     * Message box state: the low four bits are the box style (8 is the centred box), 0x40 means
     * sliding in and 0x80 sliding out.
     */
    private static int messageMode = 0;
    /**
     * Slide position 0-128, passed to lookupSin to animate the message box and portrait.
     */
    private static int messageSlide;
    /**
     * First wrapped text line on the current page; pages show two lines.
     */
    private static int messageLine;
    /**
     * First enemy sprite frame of each walk group; setWalkFrame adds the cycle to it.
     */
    private static final byte[] turnOffsets = {0, 2, 6, 10, 14};
    /**
     * Shared by every switch and breakable trigger; the third hit on any of them activates it.
     */
    private static byte hitCounter = 0;
    /**
     * Grab and punch candidates for this frame, each with its own reach in pendingRanges;
     * updateObjects rebuilds the list and addTarget fills it only while large.
     */
    private static final byte[] pendingTargets = new byte[8];
    private static final short[] pendingRanges = new short[8];
    /**
     * Slot of the object the player holds, or -1.
     */
    private static int lockedTarget;
    private static int pendingTargetCount;
    // ---- Object pool --------------------------------------------------------
    private static final int[] posX = new int[64];
    /**
     * Parallel arrays indexed by object slot 0-63; positions are fixed point, 4096 per tile.
     */
    private static final int[] posY = new int[64];
    /**
     * Height above the ground point, negative upwards, drawn as y + (offsetY >> 9); offsetVelocity
     * is its vertical speed.
     */
    private static final int[] offsetY = new int[64];
    private static final short[] velX = new short[64];
    private static final short[] velY = new short[64];
    private static final short[] offsetVelocity = new short[64];
    private static final byte[] objType = new byte[64];
    private static final byte[] frame = new byte[64];
    /**
     * Link to the next slot, used by both the live list (listHead) and the free list (freeHead),
     * so a slot is in exactly one of them.
     */
    private static final byte[] nextLink = new byte[64];
    private static final short[] angle = new short[64];
    /**
     * Behaviour state of the object; allocObject sets 6, enemies use 2, 7, 10, 14, 15, 17 and 23.
     */
    private static final byte[] aiState = new byte[64];
    private static final byte[] aiTimer = new byte[64];
    private static final short[] timer = new short[64];
    /**
     * Bit 1 draws the sprite mirrored, bit 2 makes it visible this frame, and bit 8 marks an armed
     * enemy that fires bullets and scores double.
     */
    private static final byte[] flags = new byte[64];
    /**
     * Meaning depends on type: start column for items, waypoint direction (-1 for none) or
     * remaining bounces for enemies, remaining drops for falling objects.
     */
    private static final short[] hp = new short[64];
    /**
     * Reused by type: start row for items, waypoint in world units for enemies, spawner index
     * while one walks out, 1 for an enemy thrown by the player, and the blast size for debris.
     */
    private static final short[] homeX = new short[64];
    private static final short[] homeY = new short[64];
    private static byte listHead;
    /**
     * freeHead holds released slots; nextFree is the first slot never used since resetObjectPool.
     */
    private static byte freeHead;
    private static byte nextFree;
    private static int lastDistance; // distance computed by the last angleBetween call
    /**
     * Trigger record whose script runs when the camera pan arrives; -1 for pans started by a
     * message.
     */
    private static int activeScriptPtr;
    /**
     * tileData offset of the level's spawner records, five bytes each.
     */
    private static int scriptBase;
    /**
     * Per spawner: a positive value points at its next script command, a negative one means its
     * enemy is still walking out, and -1 means the script is finished.
     */
    private static int[] scriptOffsets;
    /**
     * Inclusive range of spawners of the running arena; regionCursor is the next one to serve and
     * regionCount their number.
     */
    private static int firstRegion;
    private static int lastRegion;
    private static int regionCursor;
    private static int regionCount;
    /**
     * spawnCursor is the next 12-byte spawn region record that can be entered, spawnEnd the end of
     * the list.
     */
    private static int spawnCursor;
    private static int spawnEnd;
    /**
     * tileData offset of the level's 12-byte trigger records; triggerActive holds one flag for
     * each record.
     */
    private static int triggerBase;
    private static boolean[] triggerActive;
    /**
     * Flags per tile id. Bit 1 is solid; bit 2 is compared with inverted; bits 4 and 8 decide
     * drawing in front of sprites; 0x10 blocks and allows climbing; 0x20 transforms the small
     * form; 0x40 marks damage tiles; 0x80 marks hazards.
     */
    static byte[] tileFlagsTable;
    static byte[] tileMaskTable; // bit-packed horizontal flip flags per tile
    /**
     * Bytes per map row in tileMaskTable.
     */
    static int maskStride;
    /**
     * Ring buffer of 136x112 screen pixels (17x14 tiles), one column and row more than the 16x13
     * visible tiles, so an edge can be drawn before it scrolls in.
     */
    static Image offscreenImage;
    static Graphics offscreenGraphics;
    static DirectGraphics offscreenDirect;
    static int levelIndex;
    /**
     * Filled once from java.util.Random; nextRandom cycles through the 256 entries.
     */
    private static final short[] randomTable = new short[256];
    private static int randomIndex;
    /**
     * Top-left of the view in world units; the view is 256 by 208 world units.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Pan target and current smoothed position, both in world units << 8.
     */
    private static int targetCameraX;
    private static int targetCameraY;
    private static int smoothCamX;
    private static int smoothCamY;
    private static int cameraDelay;
    /**
     * 0 follows the player, 3 pans to a target, 2 holds for 1.5 s, 1 returns to the player.
     */
    private static int cameraMode;
    /**
     * Tile column and row bounds of the cache; updateCamera draws a new edge when a bound changes
     * and uses -1 to force a redraw.
     */
    private static int tileRowEnd;
    private static int tileRowStart;
    private static int tileColStart;
    private static int tileColEnd;
    /**
     * Map size in tiles. tileIds holds two layers, the second starting at row mapRows;
     * mapLayerOffset is the index offset that copyTileRect, touchesSolid and checkHazard add to
     * reach the second layer.
     */
    static int mapCols;
    static int mapRows;
    static int mapLayerOffset;
    /**
     * World bounds in world units, loaded by loadWorldBounds.
     */
    private static int minX;
    private static int maxX;
    private static int minY;
    private static int maxY;
    static long lastFrameTime = 0L;
    static byte[] tileIds;
    /**
     * heldKeys holds keys that are down; pressedKeys holds presses not yet consumed by consumeKey.
     */
    private static int heldKeys;
    private static int pressedKeys;
    static int gameMode;
    static long frameTime;
    private static long cameraStartTime;
    private static Graphics screenGraphics;
    private static DirectGraphics screenDirect;
    /**
     * False until the first showNotify has loaded the tables; paint draws nothing before then.
     */
    private boolean started = false;
    private static int lastCameraX; // last rendered camera position (tile cache)
    private static int lastCameraY;
    /**
     * Set during ledge climbs; movePlayer then ignores input.
     */
    private static boolean frozen;
    /**
     * Chooses which tiles count as passable: with inverted false tiles without bit 2, with it true
     * tiles with bit 2.
     */
    private static boolean inverted;
    /**
     * Large form; hitRadius is 12 in it and 7 otherwise, set at the end of the transformation
     * animations.
     */
    private static boolean largeForm;
    private static boolean mirrored;
    /**
     * Step for this frame in fixed units; 1024 is a quarter tile.
     */
    private static int moveDx;
    private static int moveDy;
    private static int jumpVelocity;
    private static int playerX; // fixed point, 4096 per tile
    private static int playerY;
    /**
     * Drawn height of the player, negative upwards; jumpVelocity is added to it every frame while
     * jumping or knocked back.
     */
    private static int jumpHeight;
    private static int hitRadius; // 7 small, 12 large
    /**
     * Frame index in the player's sprite sheet, set by updateStateAnim and the knockback code.
     */
    private static int animFrame;
    /**
     * Items of type 4 held; door triggers with parameter 0 spend one each.
     */
    private static byte collectedCount;
    /**
     * Arena rectangle in fixed units; the right and bottom limits lie 256 inside its edge. Origin
     * and size are in tiles.
     */
    private static int regionLeft;
    private static int regionRight;
    private static int regionTop;
    private static int regionBottom;
    private static int regionOriginX;
    private static int regionOriginY;
    private static int regionWidth;
    private static int regionHeight;
    /**
     * Per arena cell: bit 1 solid, bit 2 reserved around an enemy waypoint. Null outside an arena.
     */
    private static byte[][] regionFlags;
    /**
     * Tile where the arena's last enemy turns into a pickup; a column of 0 means none.
     */
    private static int rewardTileX;
    private static int rewardTileY;
    /**
     * Trigger record whose script runs when triggerDelay counts down to 0.
     */
    private static int pendingTrigger;
    private static short triggerDelay;
    private static boolean levelComplete;
    private static boolean inRegion;
    /**
     * One flag per message id (56); showMessageOnce shows each message only once per level.
     */
    private static boolean[] seenMessages;
    /**
     * Set while a message has moved the camera; paging waits until the camera has returned.
     */
    private static boolean cameraPanPending;
    /**
     * Set by touchesSolid from flag 0x80; updateEnemy reads it after a wall hit.
     */
    private static boolean hazardFlag;
    private static int frameTicks;
    /**
     * Message to show when the camera pan ends; -1 for none.
     */
    private static int pendingMessage;
    private static boolean shadowVisible;
    /**
     * List of (column, row) pairs that igniteTiles turned into tile 68 and extinguishTiles changes
     * back when the arena ends; -1 for none.
     */
    private static int pendingScriptPtr;
    /**
     * Turrets open only while this is set; it starts true outside challenge mode, and an arena's
     * command 4 sets it.
     */
    private static boolean turretsActive;
    /**
     * Item count last drawn in the level 2 status bar; -1 forces a redraw.
     */
    private static byte shownCoins;

    public final void run()
    {
        // Repaint followed by serviceRepaints makes paint, and with it a whole game frame, finish
        // before the next frame is queued.
        this.repaint(0, 0, Hulk.canvas.getWidth(), Hulk.canvas.getHeight());
        this.serviceRepaints();
        if (Hulk.running)
        {
            // callSerially puts this Runnable back on the event queue, so the loop keeps itself
            // alive while Hulk.running is true; once the flag is cleared the MIDlet is destroyed
            // instead.
            Display.getDisplay(Hulk.midlet).callSerially(this);
        }
        else
        {
            Hulk.midlet.notifyDestroyed();
        }
        // The sleep comes after the next run is queued; the queued run starts only after this one
        // returns.
        sleepToFrameRate();
    }

    protected final void showNotify()
    {
        // Resetting lastFrameTime on every show keeps sleepToFrameRate from counting the hidden
        // time as one long frame.
        lastFrameTime = System.currentTimeMillis();
        if (!started)
        {
            started = true;
            gameMode = MODE_INTRO;
            // fill the random table used by the game logic
            Random random = new Random(System.currentTimeMillis());
            for (int i = 0; i < randomTable.length; i++)
            {
                randomTable[i] = (short) (random.nextInt() & 0xffff);
            }
            randomIndex = 0;
            // loadResources must come before initDirections, which reads the sine table it loads.
            loadResources();
            initDirections();
            seenMessages = new boolean[56];
        }
        else if (gameMode == MODE_MENU)
        {
            // Coming back while on a menu restarts MenuScreen.stateStart from the current time.
            MenuScreen.stateStart = lastFrameTime;
        }
        // Both key masks are cleared on every show, because keys that were down while the canvas
        // was hidden may never report a release.
        resetKeys();
        Hulk.running = true;
    }

    protected final void hideNotify()
    {
        // Hiding the canvas during play opens the pause menu, so play stays stopped until the
        // player continues.
        if (gameMode == MODE_PLAY)
        {
            showPauseScreen();
            return;
        }
        if (gameMode == MODE_MENU)
        {
            // On a menu, sound is stopped and the intro menu is opened again.
            MenuScreen.stopSound(-1);
            MenuScreen.openIntroMenu();
        }
    }

    public final void paint(final Graphics g)
    {
        if (started)
        {
            try
            {
                // Any exception thrown while building a frame is dropped; that frame stays
                // incomplete and the loop goes on.
                renderFrame(g);
            }
            catch (Exception e)
            {
            }
        }
    }

    private void renderFrame(final Graphics canvasGraphics)
    {
        // The canvas Graphics is kept in static fields and given to MenuScreen, because all
        // drawing helpers in both classes draw through them.
        screenGraphics = canvasGraphics;
        MenuScreen.graphics = screenGraphics;
        screenDirect = DirectUtils.getDirectGraphics(screenGraphics);
        screenGraphics.setFont(MenuScreen.font);
        // frameTime is read once per frame and used by the camera hold timer and the challenge
        // clock.
        frameTime = System.currentTimeMillis();
        // In challenge mode the clock runs only in play: every non-play frame adds the time since
        // lastTickTime to MenuScreen.startTime, which moves the start forward by the paused time.
        if (challengeMode && gameMode != MODE_PLAY)
        {
            MenuScreen.startTime += frameTime - lastTickTime;
            lastTickTime = frameTime;
        }
        // Sprites are clipped to the 104-row playfield unless drawHud raises the limit for the
        // status bar.
        clipHeight = VIEW_HEIGHT;
        switch (gameMode)
        {
        case MODE_INTRO:
            // The intro state only initialises the menu and switches to MODE_MENU in the same
            // frame.
            MenuScreen.init();
            gameMode = MODE_MENU;
            break;
        case MODE_MENU:
            MenuScreen.update();
            break;
        case MODE_DIALOG:
            // For menus of kind below 20 the frozen level is drawn under the dialog; other kinds
            // draw only the menu.
            if (MenuScreen.menuKind < 20)
            {
                updateCamera();
                drawObjects();
                drawHud();
            }
            MenuScreen.render(canvasGraphics);
            break;
        case MODE_PLAY:
            if (challengeMode)
            {
                // The challenge is won when the player is in no arena, every spawn region has been
                // passed and no turret is left. The elapsed seconds are frozen into timeOverride
                // and 1000 points are added once, because timeOverride is no longer 0 on later
                // frames.
                if (!inRegion && MenuScreen.timeOverride == 0L && spawnCursor >= spawnEnd && turretCount == 0)
                {
                    MenuScreen.timeOverride = (frameTime - MenuScreen.startTime) / 1000L;
                    score += 1000;
                }
                else if (MenuScreen.timeOverride != 0L)
                {
                    // One frame later, with timeOverride set, the end screen with title text 33
                    // opens.
                    showEndScreen(33);
                }
            }
            // While the camera pans the player does not move; objects keep updating unless a
            // message box is open, and then only paging is handled.
            if (cameraMode != 0)
            {
                updateCameraPan();
                if (messageMode != 0)
                {
                    advanceMessagePage();
                }
                else
                {
                    updateObjects();
                }
            }
            else if (messageMode != 0)
            {
                advanceMessagePage();
            }
            else
            {
                // The player moves before objects update, so checkNearPlayer in updateObjects can
                // still undo this frame's moveDx and moveDy.
                movePlayer();
                updateObjects();
                checkRegionEntry();
                // Inside an arena, stepping into its rectangle forces the large form and shows
                // hint 35 once per arena outside challenge mode; spawners are served every frame.
                if (inRegion)
                {
                    // State 3 is the change into the large form, so toggleForm is not started
                    // again while it plays.
                    if (state != 3 && playerX >= regionLeft && playerX < regionRight && playerY >= regionTop
                            && playerY < regionBottom)
                    {
                        if (!largeForm)
                        {
                            toggleForm();
                        }
                        if (!regionHintShown && !challengeMode)
                        {
                            messageId = 35;
                            messageTicks = 0;
                            regionHintShown = true;
                        }
                    }
                    updateRegions();
                }
                checkTriggers();
                // Pressing the 2048 key (code -6 in play) while large, empty-handed and standing,
                // walking or corner-sliding starts a grab attempt (state 20) and stops movement.
                if (largeForm && consumeKey(2048) && lockedTarget == -1
                        && (state == 7 || state == 6 || state == 13))
                {
                    setState(20, facing);
                    moveDx = 0;
                    moveDy = 0;
                }
                updateCameraTarget();
            }
            // triggerDelay counts frames so that a trigger's map change appears some frames after
            // its explosion starts.
            if (triggerDelay > 0)
            {
                triggerDelay--;
                if (triggerDelay == 0)
                {
                    runScript(pendingTrigger, true);
                }
            }
            // Animated tiles are written into the tile cache before updateCamera copies it to the
            // screen, so the change shows in this frame.
            animateTiles();
            updateCamera();
            if (messageMode == 0)
            {
                // The player's animation stops while a message box is open.
                updateStateAnim();
            }
            drawObjects();
            drawHud();
            // Completion waits until no message box is open. After the last level (index 4) play
            // returns to the main menu; otherwise the next level starts at checkpoint 0 with 22016
            // energy and is saved before loading.
            if (levelComplete && messageMode == 0)
            {
                if (levelIndex == 4)
                {
                    MenuScreen.openMainMenu(0);
                    break;
                }
                levelIndex++;
                checkpoint = 0;
                MenuScreen.savedCheckpoint = 0;
                energy = 22016;
                saveCheckpoint();
                MenuScreen.startLoading();
            }
            break;
        default:
            break;
        }
        frameTicks++;
        // The 256 key (code -7) pauses; the check comes after drawing, so the frame under the
        // pause menu is complete.
        if (gameMode == MODE_PLAY && consumeKey(256))
        {
            showPauseScreen();
        }
    }

    private static void movePlayer()
    {
        // While frozen in a ledge climb, input is ignored and moveDy is cleared; the collision
        // test below still runs.
        if (frozen)
        {
            moveDy = 0;
        }
        else
        {
            // State 19 is knockback: the player slides 597 units a frame (about 0.15 tile) against
            // facing while jumpHeight follows a short arc.
            if (state == 19)
            {
                // knocked back: slide against the facing direction
                switch (facing)
                {
                case 0:
                    playerY += 597;
                    animFrame = 0;
                    break;
                case 2:
                    playerX -= 597;
                    animFrame = 1;
                    break;
                case 4:
                    playerY -= 597;
                    animFrame = 2;
                    break;
                default:
                    playerX += 597;
                    animFrame = 1;
                    break;
                }
                // Frame choice: the large form uses frames from 68, or a carrying pose when
                // holding something; the small form flickers between two frame sets on even ticks
                // when checkHazard set frame[0] to 19, and uses frames from 16 otherwise.
                if (largeForm)
                {
                    if (lockedTarget != -1)
                    {
                        animFrame = (animFrame << 3) + 26 + 7;
                    }
                    else
                    {
                        animFrame += 68;
                    }
                }
                else if (frame[0] == 19 && (frameTicks & 1) == 0)
                {
                    animFrame += 19;
                }
                else
                {
                    animFrame += 16;
                }
                // Worked arc: jumpVelocity starts at -832 and gains 384 a frame, so jumpHeight
                // runs -832, -1280, -1344, -1024, -320 and then passes 0 on the sixth frame, where
                // knockback ends in state 6.
                jumpHeight += jumpVelocity;
                if (jumpHeight >= 0)
                {
                    jumpHeight = 0;
                    setState(6, facing);
                    return;
                }
                jumpVelocity += 384;
                return;
            }
            // State 8 is a jump or drop: gravity adds 208 a frame, and landing (jumpHeight above
            // 0) returns to standing with sound 0.
            if (state == 8)
            {
                jumpHeight += jumpVelocity;
                jumpVelocity += 208;
                if (jumpHeight > 0)
                {
                    setState(6, facing);
                    MenuScreen.playSound(0);
                    jumpHeight = 0;
                    moveDx = 0;
                    moveDy = 0;
                }
            }
            else if (state == 7 || state == 6 || state == 13)
            {
                // Input moves the player only while standing, walking or corner-sliding. Keys are
                // tested in a fixed order (up, down, left, right), so only one axis moves per
                // frame, by 1024 units.
                moveDx = 0;
                moveDy = 0;
                if (isKeyHeld(64))
                {
                    // Facing is 0 for up, 2 right, 4 down and 6 left everywhere in this class.
                    setState(7, 0);
                    moveDy = -1024;
                }
                else if (isKeyHeld(128))
                {
                    setState(7, 4);
                    moveDy = 1024;
                }
                else if (isKeyHeld(16))
                {
                    setState(7, 6);
                    moveDx = -1024;
                }
                else if (isKeyHeld(32))
                {
                    setState(7, 2);
                    moveDx = 1024;
                }
                else
                {
                    setState(6, facing);
                    if (largeForm)
                    {
                        // attackKeys keeps the held 2048 and 512 bits before they are consumed, so
                        // a press that locks no target can be put back into both masks.
                        final int attackKeys = heldKeys & 0xa00;
                        // The nested consumeKey calls decide the action. Empty-handed, 512 alone
                        // starts a punch (state 10). The 2048 key, or 512 while holding something,
                        // goes to the else branch, which throws the held object (state 15) or
                        // tries to grab a candidate.
                        if (!consumeKey(2048) && (lockedTarget == -1 || !consumeKey(512)))
                        {
                            if (consumeKey(512) && lockedTarget == -1)
                            {
                                setState(10, facing);
                                if (pendingTargetCount > 0)
                                {
                                    // With candidates in reach, the punch starts one tick further
                                    // on.
                                    stateTicks++;
                                }
                            }
                        }
                        else
                        {
                            if (lockedTarget != -1)
                            {
                                setState(15, facing);
                            }
                            else if (pendingTargetCount > 0)
                            {
                                acquireTarget();
                            }
                            // When nothing was locked the key bits are restored, so the grab is
                            // tried again next frame while the key stays down.
                            if (lockedTarget == -1)
                            {
                                pressedKeys |= attackKeys;
                                heldKeys |= attackKeys;
                            }
                        }
                    }
                }
            }
        }
        // Jumping, lifting, throwing and climbing up skip collision. In every other state the step
        // is applied only if isSolidAt reports the point free, and isSolidAt may itself change
        // state, position and the move deltas.
        if (state != 8 && state != 12 && state != 15 && state != 11 && isSolidAt(playerX + moveDx, playerY + moveDy))
        {
            if (moveDy > 0)
            {
                // When blocked while moving down, playerY snaps to three quarters of its tile: the
                // mask keeps the whole tiles and 3072 is added, so 5*4096 + 3500 becomes 20480 +
                // 3072.
                playerY = (playerY & 0xffff000) + 3072;
            }
            // Corner sliding (13) and knockback (19) keep their state when blocked; every other
            // state stops.
            if (state != 13 && state != 19)
            {
                setState(6, facing);
                return;
            }
        }
        else
        {
            playerX += moveDx;
            playerY += moveDy;
        }
    }

    private static void acquireTarget()
    {
        // Locks the first candidate gathered by addTarget that is within its reach and not in the
        // one direction opposite the punch direction: adding 4 before masking with 6 flips the
        // quantized direction. A candidate closer than 3072 is locked from any direction.
        for (int i = 0; i < pendingTargetCount && lockedTarget == -1; i++)
        {
            final byte target = pendingTargets[i];
            final short targetAngle = angleBetween(posX[target], posY[target], playerX, playerY);
            if (lastDistance < pendingRanges[i]
                    && ((((targetAngle + 320 & 0x1ff) >> 6) + 4 & 6) != facing || lastDistance < 3072))
            {
                // Locking starts the lift (state 12) and redraws the status bar, where
                // drawSoftKeys shows label 116 while lockedTarget is set.
                lockedTarget = target;
                setState(12, facing);
                drawSoftKeys(-1, 36);
            }
        }
    }

    private static void updateCamera()
    {
        // cameraX >> 4 is the leftmost visible tile column, so moving left draws only the new
        // column at that edge into the cache.
        if (lastCameraX > cameraX)
        {
            lastCameraX = cameraX;
            final int tileCol = cameraX >> 4;
            if (tileColStart != tileCol)
            {
                tileColStart = tileCol;
                // Clearing the opposite bound makes the right edge redraw when the camera turns
                // back, even if its column number equals the old one.
                tileColEnd = -1;
                drawTileColumn(cameraX);
            }
        }
        else if (lastCameraX < cameraX)
        {
            lastCameraX = cameraX;
            // Moving right draws column +16, the one entering at the right edge; the view is 256
            // world units, 16 tiles wide.
            final int tileCol = (cameraX >> 4) + 16;
            if (tileColEnd != tileCol)
            {
                tileColEnd = tileCol;
                tileColStart = -1;
                drawTileColumn(cameraX + 256);
            }
        }
        // The same happens vertically with 13 visible rows (208 world units). Only one column and
        // one row are drawn per frame, so the camera may move at most one tile per frame;
        // updateCameraPan's step cap of 4095 keeps to that.
        if (cameraY > lastCameraY)
        {
            lastCameraY = cameraY;
            final int tileRow = (cameraY >> 4) + 13;
            if (tileRowEnd != tileRow)
            {
                tileRowEnd = tileRow;
                tileRowStart = -1;
                drawTileRow(cameraY + 208);
            }
        }
        else if (cameraY < lastCameraY)
        {
            lastCameraY = cameraY;
            final int tileRow = cameraY >> 4;
            if (tileRowStart != tileRow)
            {
                tileRowStart = tileRow;
                tileRowEnd = -1;
                drawTileRow(cameraY);
            }
        }
        // the tile cache wraps around, so it is blitted in up to four pieces
        final int offX = (cameraX >> 1) % 136;
        final int offY = (cameraY >> 1) % 112;
        // Worked example: cameraX 300 gives offX = 150 % 136 = 14, so the first 114 screen columns
        // come from the buffer's right part and the rest from its left edge, drawn at screen x
        // 114. w1 = 122 also covers the 8 buffer columns that fall outside the screen.
        final int w1 = 136 - offX;
        final int h1 = 112 - offY;
        setClipRect(screenGraphics, 0, 0, w1, h1);
        // Anchor 20 is TOP|LEFT; the image is drawn at a negative offset so that the clip cuts out
        // the wanted part of the ring buffer.
        screenGraphics.drawImage(offscreenImage, -offX, -offY, 20);
        if (w1 < WIDTH)
        {
            setClipRect(screenGraphics, w1, 0, WIDTH - w1, h1);
            screenGraphics.drawImage(offscreenImage, w1, -offY, 20);
        }
        if (h1 < VIEW_HEIGHT)
        {
            setClipRect(screenGraphics, 0, h1, w1, VIEW_HEIGHT - h1);
            screenGraphics.drawImage(offscreenImage, -offX, h1, 20);
            if (w1 < WIDTH)
            {
                setClipRect(screenGraphics, w1, h1, WIDTH - w1, VIEW_HEIGHT - h1);
                screenGraphics.drawImage(offscreenImage, w1, h1, 20);
            }
        }
    }

    private static void initTileCache()
    {
        // Sets the four cache bounds and the last camera position, so updateCamera draws nothing
        // extra on the first frame, then fills the whole 17x14 buffer column by column.
        tileColStart = cameraX >> 4;
        tileColEnd = tileColStart + 16;
        tileRowStart = cameraY >> 4;
        tileRowEnd = tileRowStart + 13;
        lastCameraX = cameraX;
        lastCameraY = cameraY;
        for (int i = 0; i < 17; i++)
        {
            drawTileColumn(cameraX + (i << 4));
        }
    }

    private static void drawTileColumn(final int worldX)
    {
        final Image tileImage = MenuScreen.images[2 + MenuScreen.levelResource];
        // A tile's buffer slot is its screen pixel position modulo the buffer size: world x
        // rounded down to a tile (& 0xfff0), halved to screen pixels, then % 136. drawTileRow and
        // redrawTiles use the same mapping, so slots agree.
        final int destX = ((worldX & 0xfff0) >> 1) % 136;
        final int tileCol;
        // Columns past the map's right edge are not drawn.
        if ((tileCol = worldX >> 4) < mapCols)
        {
            // Two passes: layer 0, then the second layer stored mapRows rows further down in
            // tileIds, drawn over the first.
            for (int layer = 0; layer <= mapRows; layer += mapRows)
            {
                int destY = ((cameraY & 0xfff0) >> 1) % 112;
                int tileRow = cameraY >> 4;
                for (int k = 0; k < 14; k++)
                {
                    byte tile;
                    // Tile id 0 draws nothing. Otherwise the low four bits give the tileset column
                    // and bits 4-6 its row, each 8 pixels apart: id 0x25 reads the tileset at x
                    // 40, y 16.
                    if ((tile = tileIds[(tileRow + layer) * mapCols + tileCol]) != 0)
                    {
                        final int srcY = (tile & 0x70) >> 1;
                        // A set bit in tileMaskTable mirrors the tile: the whole tileset is drawn
                        // flipped, and 120 - 8c locates column c in the flipped image.
                        if ((tileMaskTable[(tileRow + layer) * maskStride + (tileCol >> 3)] & bitMask[tileCol & 7]) != 0)
                        {
                            final int srcX = 120 - ((tile & 0xf) << 3);
                            offscreenGraphics.setClip(destX, destY, CELL, CELL);
                            offscreenGraphics.clipRect(destX, destY, CELL, CELL);
                            offscreenDirect.drawImage(tileImage, destX - srcX, destY - srcY, 20, DirectGraphics.FLIP_HORIZONTAL);
                        }
                        else
                        {
                            final int srcX = (tile & 0xf) << 3;
                            offscreenGraphics.setClip(destX, destY, CELL, CELL);
                            offscreenGraphics.drawImage(tileImage, destX - srcX, destY - srcY, 20);
                        }
                    }
                    tileRow++;
                    // Rows wrap inside the 112-pixel buffer.
                    destY = (destY + CELL) % 112;
                }
            }
        }
    }

    private static void drawTileRow(final int worldY)
    {
        final Image tileImage = MenuScreen.images[2 + MenuScreen.levelResource];
        // Does for one row what drawTileColumn does for a column: 17 tiles from the camera's
        // column, placed into slots that wrap at 136.
        final int destY = ((worldY & 0xfff0) >> 1) % 112;
        final int tileRow;
        // A row number at or past mapRows is not drawn.
        if ((tileRow = worldY >> 4) < mapRows)
        {
            for (int layer = 0; layer <= mapRows; layer += mapRows)
            {
                int destX = ((cameraX & 0xfff0) >> 1) % 136;
                int tileCol = cameraX >> 4;
                for (int k = 0; k < 17; k++)
                {
                    byte tile;
                    if ((tile = tileIds[(tileRow + layer) * mapCols + tileCol]) != 0)
                    {
                        final int srcY = (tile & 0x70) >> 1;
                        if ((tileMaskTable[(tileRow + layer) * maskStride + (tileCol >> 3)] & bitMask[tileCol & 7]) != 0)
                        {
                            final int srcX = 120 - ((tile & 0xf) << 3);
                            offscreenGraphics.setClip(destX, destY, CELL, CELL);
                            offscreenGraphics.clipRect(destX, destY, CELL, CELL);
                            offscreenDirect.drawImage(tileImage, destX - srcX, destY - srcY, 20, DirectGraphics.FLIP_HORIZONTAL);
                        }
                        else
                        {
                            final int srcX = (tile & 0xf) << 3;
                            offscreenGraphics.setClip(destX, destY, CELL, CELL);
                            offscreenGraphics.drawImage(tileImage, destX - srcX, destY - srcY, 20);
                        }
                    }
                    tileCol++;
                    destX = (destX + CELL) % 136;
                }
            }
        }
    }

    static final void showPauseScreen()
    {
        // Opens menu kind 0 with text items 22, 23, 14 and 24 and draws the status bar for it.
        MenuScreen.beginMenu((byte) 0);
        MenuScreen.addItem(22, false);
        MenuScreen.addItem(23, true);
        MenuScreen.addItem(14, true);
        MenuScreen.addItem(24, true);
        drawSoftKeys(0, -1);
        // Recording lastTickTime here starts the pause that renderFrame subtracts from the
        // challenge clock.
        lastTickTime = frameTime;
    }

    static final void refreshStatusBar()
    {
        // With a message open the left label is text 21; otherwise drawSoftKeys picks it from the
        // player's form. Keys are cleared so the press that closed a popup does not also act in
        // the game.
        if (messageMode != 0)
        {
            drawSoftKeys(21, 36);
        }
        else
        {
            drawSoftKeys(-1, 36);
        }
        resetKeys();
    }

    /**
     * Play goes on after a popup, whatever state the popup was opened from.
     */
    static final void resume()
    {
        gameMode = MODE_PLAY;
        refreshStatusBar();
    }

    static final void resetKeys()
    {
        heldKeys = 0;
        pressedKeys = 0;
    }

    static final boolean consumeKey(final int mask)
    {
        // Consuming a press clears its bits in pressedKeys only; heldKeys is unchanged, so
        // isKeyHeld still sees the key until it is released.
        if ((pressedKeys & mask) != 0)
        {
            // Mask 15 clears all four low bits at once; any other mask clears only its own bits
            // that were set, so consumeKey(2560) takes pending 2048 and 512 presses together.
            if (mask == 15)
            {
                pressedKeys &= 0xfff0;
            }
            else
            {
                pressedKeys ^= pressedKeys & mask;
            }
            return true;
        }
        return false;
    }

    static final boolean isKeyHeld(final int mask)
    {
        // True if any bit of the mask is held; 192 means up or down.
        if ((heldKeys & mask) != 0)
        {
            return true;
        }
        return false;
    }

    public final void keyPressed(final int keyCode)
    {
        // A press sets the bit in both masks; callSerially runs each frame in turn with key
        // events, so the masks are not locked.
        final int mask = keyCodeToMask(keyCode);
        heldKeys |= mask;
        pressedKeys |= mask;
    }

    public final void keyReleased(final int keyCode)
    {
        // Release clears the key's bits in both masks, so a press released before the next frame
        // is not seen by consumeKey.
        final int mask = 0xffff ^ keyCodeToMask(keyCode);
        heldKeys &= mask;
        pressedKeys &= mask;
    }

    private int keyCodeToMask(final int keyCode)
    {
        // Maps key codes to game bits: 16 left, 32 right, 64 up, 128 down, 512 fire, 256 for code
        // -7, 1024 for code -8 and 2048 for code -6 in play. Unknown codes give 0, which changes
        // nothing.
        int mask = 0;
        switch (keyCode)
        {
        case -8:
            mask = 1024;
            break;
        case -7:
            mask = 256;
            break;
        case -6:
            // Code -6 is the grab key in play and acts as fire (512) everywhere else.
            if (gameMode == MODE_PLAY)
            {
                mask = 2048;
                break;
            }
            mask = 512;
            break;
        case -5:
        case Canvas.FIRE:
        case Canvas.KEY_NUM5:
            mask = 512;
            break;
        case -4:
        case Canvas.RIGHT:
        case Canvas.KEY_NUM6:
            mask = 32;
            break;
        case -3:
        case Canvas.LEFT:
        case Canvas.KEY_NUM4:
            mask = 16;
            break;
        case -2:
        case Canvas.DOWN:
        case Canvas.KEY_NUM8:
            mask = 128;
            break;
        case -1:
        case Canvas.UP:
        case Canvas.KEY_NUM2:
            mask = 64;
            break;
        case Canvas.KEY_POUND:
            // Pound gives bits 1, 2 and 8, all inside the low four bits that consumeKey(15) clears
            // together.
            mask = 11;
            break;
        default:
            break;
        }
        return mask;
    }

    // angle range 0..511, result scaled to +-1023
    private static int lookupSin(int angleIndex)
    {
        // The table holds one quarter of the curve. Each quarter of the 512-step circle reads it
        // mirrored by index and by sign, so the result is symmetric about 128 and angles a and a +
        // 256 give opposite values. angleBetween gives 128 for +x, and velocities use lookupSin
        // for x and lookupCos for y.
        if (angleIndex < 128)
        {
            return 1023 - sineTable[127 - angleIndex];
        }
        if (angleIndex < 256)
        {
            return 1023 - sineTable[angleIndex - 128];
        }
        if (angleIndex < 384)
        {
            return -1023 + sineTable[383 - angleIndex];
        }
        return -1023 + sineTable[angleIndex - 384];
    }

    private static int lookupCos(int angleIndex)
    {
        // A quarter-turn shift of lookupSin; the & 0x1ff wrap keeps small angles valid, so 0
        // becomes 384.
        return lookupSin((angleIndex - 128) & 0x1ff);
    }

    static final void resetClip()
    {
        // Opens the clip to the whole 128x128 screen, status bar included.
        screenGraphics.setClip(0, 0, WIDTH, HEIGHT);
        screenGraphics.clipRect(0, 0, WIDTH, HEIGHT);
    }

    private static void sleepToFrameRate()
    {
        long budget;
        // Sleeps for what is left of the 67 ms budget: a frame that took 40 ms sleeps 27 ms, and a
        // frame that overran sleeps 10 ms. The cap at 67 applies only when the clock went
        // backwards.
        if ((budget = TARGET_FRAME_MS - (System.currentTimeMillis() - lastFrameTime)) < 0L)
        {
            budget = 10L;
        }
        if (budget > TARGET_FRAME_MS)
        {
            budget = TARGET_FRAME_MS;
        }
        try
        {
            Thread.sleep(budget);
        }
        catch (Exception e)
        {
        }
        // The next frame's budget is measured from after this sleep.
        lastFrameTime = System.currentTimeMillis();
    }

    // draws a sprite frame; when occluder is an object, foreground tiles are redrawn over it
    static final void drawSprite(int base, int x, int y, int frameIndex, int imageIndex, boolean mirror, int occluder)
    {
        final Image image = MenuScreen.images[imageIndex];
        // Each frame record is six signed bytes in tileData at base + 6 * frameIndex: pivot x,
        // pivot y, width, height and source x, y in the image. The pivot is placed at (x, y).
        final int off = base + frameIndex * 6;
        final byte pivotX = tileData[off];
        final byte pivotY = tileData[off + 1];
        final byte width = tileData[off + 2];
        final byte height = tileData[off + 3];
        final byte srcX = tileData[off + 4];
        final byte srcY = tileData[off + 5];
        if (mirror)
        {
            final int flippedSrcX = image.getWidth() - (srcX + width);
            final int shiftX = (image.getWidth() - pivotX) - flippedSrcX;
            final int shiftY = pivotY - srcY;
            final int drawX = x - shiftX;
            final int drawY = y - shiftY;
            // Frames wholly off the 128-pixel width or below clipHeight are skipped, and so are
            // their occluding tiles.
            if (drawX + width >= 0 && drawX < WIDTH && drawY + height >= 0 && drawY < clipHeight)
            {
                setClipRect(screenGraphics, drawX, drawY, width, height);
                screenDirect.drawImage(image, drawX - flippedSrcX, drawY - srcY, 20, DirectGraphics.FLIP_HORIZONTAL);
                if (occluder != -1)
                {
                    // Foreground tiles of the second layer (row offset mapRows) are drawn again
                    // over the sprite when an object passes its own slot as occluder.
                    drawMaskedTiles(drawX, drawY, width, height, occluder, mapRows);
                    return;
                }
            }
        }
        else
        {
            final int drawX = x - (pivotX - srcX);
            final int drawY = y - (pivotY - srcY);
            if (drawX + width >= 0 && drawX < WIDTH && drawY + height >= 0 && drawY < clipHeight)
            {
                setClipRect(screenGraphics, drawX, drawY, width, height);
                screenGraphics.drawImage(image, drawX - srcX, drawY - srcY, 20);
                if (occluder != -1)
                {
                    drawMaskedTiles(drawX, drawY, width, height, occluder, mapRows);
                }
            }
        }
    }

    private static boolean isSolidAt(int px, int py)
    {
        // Returns true when the player may not move to (px, py), and handles ledges, drops,
        // climbs, damage tiles and corner sliding on the way. It reads the current moveDx and
        // moveDy to find the leading edge.
        boolean hit = false;
        // The footprint is px plus or minus hitRadius world units (hitRadius << 8 fixed); for the
        // small form that is 1792 each side, under half a tile.
        final int left = px - (hitRadius << 8);
        final int right = px + (hitRadius << 8);
        final int tileLeft = left >> 12;
        final int tileRight = right >> 12;
        final int tileX = px >> 12;
        final int tileY = py >> 12;
        // A footprint or row outside the map falls through to the final return true.
        if (tileLeft >= 0 && tileRight < mapCols && tileY >= 0 && tileY < mapRows)
        {
            final int rowBase = tileY * mapCols;
            byte rightFlags;
            byte leftFlags;
            // When moving sideways only the leading edge tile counts; when moving vertically both
            // edge tiles are read.
            if (moveDx < 0)
            {
                leftFlags = rightFlags = tileFlagsTable[tileIds[rowBase + tileLeft] & 0xff];
            }
            else if (moveDx > 0)
            {
                leftFlags = rightFlags = tileFlagsTable[tileIds[rowBase + tileRight] & 0xff];
            }
            else
            {
                leftFlags = tileFlagsTable[tileIds[rowBase + tileLeft] & 0xff];
                rightFlags = tileFlagsTable[tileIds[rowBase + tileRight] & 0xff];
            }
            // scan the tiles between both edges of the footprint
            if (moveDy != 0)
            {
                // When moving vertically, columns between the two edges (only wide large-form
                // footprints have any) are tested too: a solid tile whose bit 2 state equals
                // inverted blocks, unless checkHazard takes over.
                int span = tileRight - tileLeft;
                while (span > 1 && !hit)
                {
                    span--;
                    final byte midFlags;
                    if (((midFlags = tileFlagsTable[tileIds[rowBase + tileLeft + span] & 0xff]) & 1) != 0
                            && (midFlags & 2) != 0 == inverted)
                    {
                        if (checkHazard(tileLeft, tileRight, rowBase))
                        {
                            // After a hazard hit the result is false, but checkHazard has zeroed
                            // moveDx and moveDy and started knockback, so the caller moves the
                            // player by nothing.
                            return false;
                        }
                        hit = true;
                    }
                }
            }
            if (!hit)
            {
                // While frozen in a climb nothing blocks.
                if (frozen)
                {
                    return false;
                }
                // Neither edge tile has bit 0x10: the code below checks whether the step would
                // leave the area where inverted is true.
                if ((leftFlags & 0x10) == 0 && (rightFlags & 0x10) == 0)
                {
                    // inverted with both edges lacking bit 2 means the step leaves that area: the
                    // small form is blocked, while the large form may leap a gap or drop down.
                    if (inverted && (leftFlags & 2) == 0 && (rightFlags & 2) == 0)
                    {
                        if (!largeForm)
                        {
                            return true;
                        }
                        // Moving sideways, the large form looks 3 columns left or 2 right of its
                        // footprint. If that tile and the one to its right both have bit 2, it
                        // jumps (state 8, jumpVelocity -1408), except inside an arena, where
                        // message 55 shows and the step is blocked.
                        if (moveDx != 0)
                        {
                            int probeX;
                            if (moveDx < 0)
                            {
                                probeX = tileLeft - 3;
                            }
                            else
                            {
                                probeX = tileRight + 2;
                            }
                            if (probeX >= 0 && probeX < mapCols - 1)
                            {
                                if ((tileFlagsTable[tileIds[rowBase + probeX] & 0xff] & 2) != 0)
                                {
                                    if ((tileFlagsTable[tileIds[rowBase + probeX + 1] & 0xff] & 2) != 0)
                                    {
                                        if (inRegion)
                                        {
                                            showMessageOnce(55);
                                            return true;
                                        }
                                        setState(8, facing);
                                        MenuScreen.playSound(2);
                                        jumpVelocity = -1408;
                                        return false;
                                    }
                                    return true;
                                }
                                return true;
                            }
                            return true;
                        }
                        // Moving down, the row two below is checked; if both edge tiles there are
                        // not solid the player drops in state 8 facing down, and inverted takes
                        // the bit 2 state of the landing tiles.
                        if (moveDy > 0)
                        {
                            int belowIndex;
                            if ((belowIndex = rowBase + (mapCols << 1)) < tileIds.length)
                            {
                                final byte belowLeft = tileFlagsTable[tileIds[belowIndex + tileLeft] & 0xff];
                                final byte belowRight = tileFlagsTable[tileIds[belowIndex + tileRight] & 0xff];
                                if ((belowLeft & 1) == 0 && (belowRight & 1) == 0)
                                {
                                    MenuScreen.playSound(2);
                                    setState(8, 4);
                                    jumpVelocity = -1024;
                                    inverted = ((belowLeft | belowRight) & 2) != 0;
                                    return false;
                                }
                                return true;
                            }
                            return true;
                        }
                        // Any other step out of that area, such as moving up, stays blocked.
                        return true;
                    }
                }
                else
                {
                    // An edge with bit 0x10 blocks inside arenas and while carrying; in an arena
                    // the large form also gets message 55 once.
                    if (inRegion && largeForm)
                    {
                        showMessageOnce(55);
                        return true;
                    }
                    if (inRegion || lockedTarget != -1)
                    {
                        return true;
                    }
                    hit = true;
                    // With 0x10 on both edges and a straight vertical move, the small form gets
                    // message 53 and stops, while the large form freezes and climbs.
                    if ((leftFlags & 0x10) != 0 && (rightFlags & 0x10) != 0)
                    {
                        if (moveDx == 0)
                        {
                            if (!largeForm)
                            {
                                showMessageOnce(53);
                                return true;
                            }
                            frozen = true;
                            // Climbing up snaps to 256 units into the tile (the mask keeps whole
                            // tiles) and starts state 11; climbing down snaps to 3839, the last
                            // unit of the tile, and starts state 18. The shadow is hidden in both.
                            if (moveDy < 0)
                            {
                                shadowVisible = false;
                                moveDy = 0;
                                playerY = (playerY & 0xfff000) + 256;
                                setState(11, 0);
                                MenuScreen.playSound(2);
                            }
                            else
                            {
                                moveDy = 0;
                                playerY = (playerY & 0xfff000) + 3839;
                                setState(18, 4);
                                shadowVisible = false;
                                MenuScreen.playSound(2);
                            }
                            // Returning false lets movePlayer apply the now zero step.
                            return false;
                        }
                        return true;
                    }
                }
            }
            // A small player walking onto a tile with bit 0x20 changes to the large form at once.
            if (!largeForm && state == 7
                    && (tileFlagsTable[tileIds[(playerY >> 12) * mapCols + (playerX >> 12)] & 0xff] & 0x20) != 0)
            {
                toggleForm();
                return false;
            }
            if (!hit)
            {
                // Normal rule for the edge tiles: a tile is passable when it is not solid and its
                // bit 2 is set exactly when inverted is true. Both edges must pass.
                if ((leftFlags & 1) == 0 && (leftFlags & 2) == 0 != inverted)
                {
                    hit = (rightFlags & 1) != 0 || (rightFlags & 2) == 0 == inverted;
                }
                else
                {
                    hit = true;
                }
            }
            int cellRow;
            int cellCol;
            // The damage test reads the current cell when the step is blocked and the target cell
            // otherwise.
            if (hit)
            {
                cellRow = (playerY >> 12) * mapCols;
                cellCol = playerX >> 12;
            }
            else
            {
                cellCol = tileX;
                cellRow = rowBase;
            }
            final byte cellFlags = tileFlagsTable[tileIds[cellRow + cellCol] & 0xff];
            // A tile with bit 0x40 records the facing on first contact. Only ids 68 and 69 hurt:
            // knockback against the recorded direction, 512 energy (four times that when small)
            // and a blocked step.
            if (state != 12 && (cellFlags & 0x40) != 0)
            {
                if (stepDirection == -1)
                {
                    stepDirection = facing;
                }
                final int cellTile;
                if ((cellTile = tileIds[cellRow + cellCol] & 0xff) == 68 || cellTile == 69)
                {
                    setState(19, stepDirection);
                    if (largeForm)
                    {
                        MenuScreen.playSound(2);
                    }
                    else
                    {
                        MenuScreen.playSound(7);
                    }
                    jumpVelocity = -832;
                    // frame[0] = 16 selects the steady knockback frames in movePlayer; 19 would
                    // make them flicker.
                    frame[0] = 16;
                    drainEnergy(512);
                    return true;
                }
            }
            if (hit)
            {
                // A hazard on a blocked step again returns false with the step already cancelled.
                if (checkHazard(tileLeft, tileRight, rowBase))
                {
                    return false;
                }
                final byte centerFlags = tileFlagsTable[tileIds[rowBase + (playerX >> 12)] & 0xff];
                // Corner slide: when a vertical move is blocked on only one edge, the player is
                // nudged 512 units (an eighth of a tile) towards the free side, aligned to a
                // multiple of 512.
                if (moveDy != 0)
                {
                    // slide around corners when only one edge is blocked
                    int wallBump = 0;
                    // A large player centred on a 0x10 tile moves away from whichever edge has
                    // 0x10.
                    if (largeForm && (centerFlags & 0x10) != 0)
                    {
                        if ((leftFlags & 0x10) != 0)
                        {
                            wallBump = -512;
                        }
                        else
                        {
                            wallBump = 512;
                        }
                    }
                    else if ((leftFlags & 0x11) == 0 && (leftFlags & 2) != 0 == inverted)
                    {
                        if (largeForm)
                        {
                            // For a footprint wider than two tiles, the centre tile must be
                            // passable as well before sliding.
                            if (tileRight - tileLeft > 1)
                            {
                                if ((centerFlags & 1) == 0 && (centerFlags & 2) != 0 == inverted)
                                {
                                    wallBump = -512;
                                }
                            }
                            else
                            {
                                wallBump = -512;
                            }
                        }
                        else
                        {
                            wallBump = -512;
                        }
                    }
                    else if ((rightFlags & 0x11) == 0 && (rightFlags & 2) != 0 == inverted)
                    {
                        if (largeForm)
                        {
                            if (tileRight - tileLeft > 1)
                            {
                                if ((centerFlags & 1) == 0 && (centerFlags & 2) != 0 == inverted)
                                {
                                    wallBump = 512;
                                }
                            }
                            else
                            {
                                wallBump = 512;
                            }
                        }
                        else
                        {
                            wallBump = 512;
                        }
                    }
                    if (wallBump != 0)
                    {
                        final int nextX = (playerX & 0xfffe00) + wallBump;
                        int checkX;
                        if (wallBump < 0)
                        {
                            checkX = nextX - (hitRadius << 8);
                        }
                        else
                        {
                            checkX = nextX + (hitRadius << 8);
                        }
                        final byte sideFlags;
                        // If the tile past the nudged footprint edge is solid or on the other side
                        // of the bit 2 rule, the nudge is dropped and the step stays blocked.
                        if (((sideFlags = tileFlagsTable[tileIds[(playerY >> 12) * mapCols + (checkX >> 12)] & 0xff]) & 1) != 0
                                || (sideFlags & 2) != 0 != inverted)
                        {
                            return true;
                        }
                        playerX = nextX;
                        // With up or down still held, the press bit is set again and state 13
                        // keeps the slide going next frame. The result stays true, so the vertical
                        // step itself is not applied this frame.
                        if (isKeyHeld(192))
                        {
                            if (moveDy > 0)
                            {
                                pressedKeys |= 0x80;
                            }
                            else
                            {
                                pressedKeys |= 0x40;
                            }
                            setState(13, facing);
                        }
                    }
                }
            }
            else if ((cellFlags & 0x40) == 0)
            {
                // Leaving damage tiles clears the recorded direction.
                stepDirection = -1;
            }
            return hit;
        }
        return true;
    }

    private static boolean checkHazard(int tileLeft, int tileRight, int rowBase)
    {
        // Only levels 0 and 4 have these hazards. With moveDx set, both edge indexes are collapsed
        // onto the leading edge.
        if (levelIndex == 0 || levelIndex == 4)
        {
            if (moveDx > 0)
            {
                tileLeft = tileRight;
            }
            else if (moveDx < 0)
            {
                tileRight = tileLeft;
            }
            // Tile ids are signed bytes, so an id of 128 or more is negative and has 0x80 set;
            // only then is the other layer at the same cells (mapLayerOffset) checked for flag
            // 0x80.
            final int combined = tileIds[rowBase + (playerX >> 12)] | tileIds[rowBase + tileLeft]
                    | tileIds[rowBase + tileRight] & 0xff;
            if ((combined & 0x80) != 0)
            {
                final int belowRow = rowBase + mapLayerOffset;
                final int combinedFlags = tileFlagsTable[tileIds[belowRow + (playerX >> 12)] & 0xff]
                        | tileFlagsTable[tileIds[belowRow + tileLeft] & 0xff]
                        | tileFlagsTable[tileIds[belowRow + tileRight] & 0xff];
                if ((combinedFlags & 0x80) != 0)
                {
                    // A hit cancels the move, drains 256 energy (four times that when small),
                    // starts knockback and sets frame[0] to 19 so the knockback flickers.
                    moveDx = 0;
                    moveDy = 0;
                    drainEnergy(256);
                    setState(19, facing);
                    jumpVelocity = -832;
                    frame[0] = 19;
                    MenuScreen.playSound(8);
                    return true;
                }
            }
        }
        return false;
    }

    private static void setState(int newState, int newFacing)
    {
        // Requests are ignored while dying (state 2) and, at zero energy, for anything except
        // dying or shrinking (4).
        if (state != 2 && (energy > 0 || newState == 2 || newState == 4))
        {
            facing = newFacing;
            // Walking (7) and corner sliding (13) change only state and facing, keeping stateTicks
            // so the walk cycle runs on across direction changes.
            if (newState != 7 && newState != 13)
            {
                // Standing and dying stop all motion and show the shadow again.
                if (newState == 6 || newState == 2)
                {
                    moveDx = 0;
                    moveDy = 0;
                    jumpHeight = 0;
                    shadowVisible = true;
                }
                // stateTicks restarts at -1 because updateStateAnim increments it first, so the
                // new state's tick 0 is drawn this frame.
                stateTicks = -1;
                state = newState;
                updateStateAnim();
                return;
            }
            state = newState;
        }
    }

    // redraws foreground tiles that cover the given screen rectangle
    private static void drawMaskedTiles(int x, int y, int w, int h, int obj, int layer)
    {
        final Image tileImage = MenuScreen.images[2 + MenuScreen.levelResource];
        // The rectangle is clipped to the playfield first; nothing is drawn when it lies wholly
        // outside.
        if (x + w > 0 && x < WIDTH && y + h > 0 && y < VIEW_HEIGHT)
        {
            if (x < 0)
            {
                w += x;
                x = 0;
            }
            else if (x + w > WIDTH)
            {
                w = WIDTH - x;
            }
            if (y < 0)
            {
                h += y;
                y = 0;
            }
            else if (y + h > VIEW_HEIGHT)
            {
                h = VIEW_HEIGHT - y;
            }
            // Screen pixels are turned back into world units (times two plus the camera) to find
            // the first covered tile and the pixel offset inside it.
            final int worldY = cameraY + (y << 1);
            int row = worldY >> 4;
            // A tile is drawn over the object when it is non-empty, lacks bit 8, and either has
            // bit 4 or lies on or below the object's row.
            final int objRow = posY[obj] >> 12;
            // The first row and column may start inside a tile: a sprite top at screen y 5 with
            // cameraY 0 is 5 pixels into row 0, so the first strip is 3 pixels high and later
            // strips are 8.
            int rowPx = worldY >> 1 & 7;
            int rowRemain = 8 - rowPx;
            final int worldX = cameraX + (x << 1);
            final int fullWidth = w;
            do
            {
                int col = worldX >> 4;
                int colPx = worldX >> 1 & 7;
                int colRemain = 8 - colPx;
                do
                {
                    byte tile;
                    byte tileFlags;
                    if ((tile = tileIds[(row + layer) * mapCols + col]) != 0
                            && ((tileFlags = tileFlagsTable[tile & 0xff]) & 8) == 0
                            && ((tileFlags & 4) != 0 || row >= objRow))
                    {
                        if ((tileMaskTable[(row + layer) * maskStride + (col >> 3)] & bitMask[col & 7]) != 0)
                        {
                            final int srcX = colPx + (120 - ((tile & 0xf) << 3));
                            screenGraphics.setClip(x, y, colRemain, rowRemain);
                            screenGraphics.clipRect(x, y, colRemain, rowRemain);
                            screenDirect.drawImage(tileImage, x - srcX, y - rowPx - ((tile & 0x70) >> 1), 20,
                                    DirectGraphics.FLIP_HORIZONTAL);
                        }
                        else
                        {
                            final int srcX = colPx + ((tile & 0xf) << 3);
                            screenGraphics.setClip(x, y, colRemain, rowRemain);
                            screenGraphics.drawImage(tileImage, x - srcX, y - rowPx - ((tile & 0x70) >> 1), 20);
                        }
                    }
                    colPx = 0;
                    col++;
                    x += colRemain;
                    if ((w -= colRemain) > 8)
                    {
                        colRemain = 8;
                    }
                    else
                    {
                        colRemain = w;
                    }
                }
                while (col < mapCols && w > 0);
                // x is recomputed from worldX so every row restarts at the clipped left edge.
                x = worldX - cameraX >> 1;
                w = fullWidth;
                rowPx = 0;
                row++;
                y += rowRemain;
                if ((h -= rowRemain) > 8)
                {
                    rowRemain = 8;
                }
                else
                {
                    rowRemain = h;
                }
            }
            while (row < mapRows && h > 0);
        }
    }

    static final void startLevel()
    {
        // The save holds energy >> 9, so << 9 restores it; challenge mode and checkpoint 0 start
        // with 22016, the cap that pickups refill to.
        if (challengeMode)
        {
            energy = 22016;
            checkpoint = 0;
        }
        else
        {
            energy = MenuScreen.savedEnergy << 9;
            checkpoint = MenuScreen.savedCheckpoint;
        }
        if (checkpoint == 0)
        {
            energy = 22016;
        }
        energyBarValue = energy;
        score = 0;
        // All 56 one-shot messages can show again in the new level.
        for (int i = 0; i < 56; i++)
        {
            seenMessages[i] = false;
        }
        frozen = false;
        loadLevel();
        // Slots 151 and up of the short table give each level's spawner records; scriptOffsets
        // must hold one entry per spawner index the level's regions use.
        scriptBase = sineTable[151 + levelIndex];
        if (levelIndex == 0)
        {
            scriptOffsets = new int[17];
        }
        else if (levelIndex == 5)
        {
            scriptOffsets = new int[12];
        }
        else
        {
            scriptOffsets = new int[38];
        }
        gameMode = MODE_PLAY;
        jumpHeight = 0;
        jumpVelocity = 0;
        // Garbage is collected before the buffer would be allocated; the buffer is made once and
        // reused for every level.
        System.gc();
        if (offscreenImage == null)
        {
            offscreenImage = Image.createImage(136, 112);
        }
        offscreenGraphics = offscreenImage.getGraphics();
        offscreenDirect = DirectUtils.getDirectGraphics(offscreenGraphics);
        resetClip();
        screenGraphics.setColor(0);
        // The screen is cleared and the status bar drawn once; later frames redraw only parts that
        // change.
        screenGraphics.fillRect(0, 0, WIDTH, HEIGHT);
        drawSoftKeys(-1, 36);
        // initTileCache needs cameraX and cameraY, which loadLevel set through updateCameraTarget.
        initTileCache();
    }

    private static void loadLevel()
    {
        int slotIndex = 0;
        regionCount = 0;
        turretsActive = !challengeMode;
        messageId = -1;
        pendingScriptPtr = -1;
        levelComplete = false;
        cameraPanPending = false;
        cameraDelay = 0;
        stepDirection = -1;
        messageMode = 0;
        messageSlide = 0;
        cameraMode = 0;
        inRegion = false;
        triggerDelay = 0;
        largeForm = false;
        hitRadius = 7;
        keyCount = 0;
        stageCounter = 1;
        // Bounds must be loaded before findAnimatedTiles, which scans only inside them.
        loadWorldBounds();
        findAnimatedTiles();
        // state is forced to 6 first because setState ignores every request while the dying state
        // 2 from the last level is still set.
        state = 6;
        setState(6, 4);
        resetKeys();
        collectedCount = 0;
        hitCounter = 0;
        spawnCount = 0;
        activeScripts = 0;
        pendingTargetCount = 0;
        lockedTarget = -1;
        pendingMessage = -1;
        // After the reset, the next allocObject returns slot 0, which becomes the player.
        resetObjectPool();
        final int[] variants = new int[8];
        for (int i = 0; i < 8; i++)
        {
            variants[i] = 0;
        }
        // Spawn regions are 12-byte records; the list ends with -1 where the next record would
        // begin. Triggers use the same layout.
        spawnCursor = sineTable[139 + levelIndex];
        spawnEnd = spawnCursor;
        while (tileData[spawnEnd] != -1)
        {
            spawnEnd += 12;
        }
        triggerBase = sineTable[145 + levelIndex];
        int triggerCount;
        for (triggerCount = 0; tileData[triggerBase + triggerCount * 12] != -1; triggerCount++)
        {
        }
        // All triggers start active; for checkpoints, skipTriggers switches off those already
        // passed.
        triggerActive = new boolean[triggerCount];
        for (int i = 0; i < triggerActive.length; i++)
        {
            triggerActive[i] = true;
        }
        if (checkpoint > 0)
        {
            // powered, saved with the checkpoint, restores the large form and its radius 12.
            if (powered)
            {
                largeForm = true;
                hitRadius = 12;
            }
            // Checkpoint records are -1 terminated; checkpoint - 1 of them are skipped to reach
            // the one for this checkpoint.
            int skip = checkpoint - 1;
            int ptr = sineTable[128 + levelIndex];
            for (; skip > 0; skip--)
            {
                for (; tileData[ptr] != -1; ptr++)
                {
                }
                ptr++;
            }
            // Record layout: number of spawn regions already passed, start column, start row and
            // facing, then (slot, value) pairs until -1.
            spawnCursor += tileData[ptr] * 12;
            playerX = tileData[ptr + 1];
            playerY = tileData[ptr + 2];
            setState(6, tileData[ptr + 3]);
            ptr += 4;
            while (tileData[ptr] != -1)
            {
                final byte slot = tileData[ptr];
                final byte slotValue = tileData[ptr + 1];
                ptr += 2;
                // A slot below 8 gives how many items of that type to skip, and slot 7 also gives
                // where trigger objects start in triggerSlots; a larger slot replays that many
                // triggers through skipTriggers.
                if (slot < 8)
                {
                    variants[slot] = slotValue;
                    if (slot == 7)
                    {
                        slotIndex = slotValue;
                    }
                    continue;
                }
                skipTriggers(slotValue);
            }
        }
        else
        {
            // Without a checkpoint the start tile comes from a table of two bytes per level at
            // 4658.
            playerX = tileData[4658 + (levelIndex << 1)];
            playerY = tileData[4658 + (levelIndex << 1) + 1];
        }
        // This takes slot 0; drawObjects copies the player position into posX[0] and posY[0] every
        // frame.
        final byte playerObj = allocObject();
        objType[playerObj] = 10;
        // Item groups: a type byte, then (column, row) pairs until -1. variants[type] pairs are
        // skipped first, so items taken before the checkpoint stay gone.
        int itemPtr = sineTable[133 + levelIndex];
        turretCount = 0;
        for (; tileData[itemPtr] != -1; itemPtr++)
        {
            final byte itemType = tileData[itemPtr];
            itemPtr += variants[itemType] * 2 + 1;
            while (tileData[itemPtr] != -1)
            {
                final byte obj = allocObject();
                final byte itemX = tileData[itemPtr];
                // hp keeps the raw column and homeX the row, so a type 5 object can be put back at
                // its start when it respawns.
                hp[obj] = itemX;
                itemPtr++;
                // A negative column places the item on the tile's left edge instead of its centre
                // (+2048).
                if (itemX < 0)
                {
                    posX[obj] = -itemX << 12;
                }
                else
                {
                    posX[obj] = (itemX << 12) + 2048;
                }
                homeX[obj] = tileData[itemPtr];
                // 3840 places the item 15/16 of the way down its tile.
                posY[obj] = (tileData[itemPtr] << 12) + 3840;
                itemPtr++;
                objType[obj] = itemType;
                switch (itemType)
                {
                case 4:
                    // A random velX gives each floating item its own bob phase in drawObjects.
                    velX[obj] = (short) nextRandom();
                    if (levelIndex == 0)
                    {
                        frame[obj] = 3;
                    }
                    else
                    {
                        frame[obj] = 5;
                    }
                    break;
                case 5:
                    posY[obj] -= 1536;
                    frame[obj] = 0;
                    break;
                case 6:
                    hp[obj] = 0;
                    frame[obj] = 0;
                    angle[obj] = 0;
                    turretCount++;
                    break;
                case 7:
                    triggerSlots[slotIndex] = obj;
                    slotIndex++;
                    // The parity of the data offset decides whether this object is drawn mirrored.
                    if ((itemPtr & 1) == 0)
                    {
                        flags[obj] |= 1;
                    }
                    hp[obj] = 1;
                    break;
                default:
                    frame[obj] = (byte) (itemType - 1);
                    velX[obj] = (short) nextRandom();
                    break;
                }
            }
        }
        // a negative start column means the player starts on the tile edge
        final boolean centerX = playerX >= 0;
        if (!centerX)
        {
            playerX = -playerX;
        }
        inverted = false;
        // Tile numbers become fixed point: << 12 multiplies by 4096 and + 2048 centres on the
        // tile, so column 10 becomes 43008.
        playerX <<= 12;
        playerY <<= 12;
        if (centerX)
        {
            playerX += 2048;
        }
        playerY += 2048;
        updateCameraTarget();
        // A full sort (up to 2000 passes) orders the new list by y; during play drawObjects allows
        // only 3 passes per frame.
        sortObjects(2000);
    }

    private static void updateCameraTarget()
    {
        // Centres the 256x208 view on the player: playerX >> 8 gives world units, minus half the
        // view. playerX 43008 gives 168 - 128 = 40, then clamped to [minX, maxX - 256].
        cameraX = (playerX >> 8) - 128;
        if (cameraX < minX)
        {
            cameraX = minX;
        }
        else if (cameraX > maxX - 256)
        {
            cameraX = maxX - 256;
        }
        cameraY = (playerY >> 8) - 104;
        if (cameraY < minY)
        {
            cameraY = minY;
            return;
        }
        if (cameraY > maxY - 208)
        {
            cameraY = maxY - 208;
        }
    }

    private static void setClipRect(final Graphics graphics, int x, int y, int w, int h)
    {
        // A rectangle starting right of or below the drawable area leaves the current clip
        // unchanged; others are trimmed to the screen width and clipHeight.
        if (x >= WIDTH)
        {
            return;
        }
        if (y >= clipHeight)
        {
            return;
        }
        if (x < 0)
        {
            w += x;
            x = 0;
        }
        if (y < 0)
        {
            h += y;
            y = 0;
        }
        if (x + w > WIDTH)
        {
            w = WIDTH - x;
        }
        if (y + h > clipHeight)
        {
            h = clipHeight - y;
        }
        graphics.setClip(x, y, w, h);
        graphics.clipRect(x, y, w, h);
    }

    static final void restoreState()
    {
        // Returns to the mode MenuScreen recorded before its popup.
        gameMode = MenuScreen.previousState;
    }

    private static void checkRegionEntry()
    {
        // Regions are entered strictly in data order: only the record at spawnCursor is tested, by
        // its column, row, width and height bytes. In challenge mode a new region cannot start
        // while an arena is running.
        if ((!challengeMode || !inRegion) && spawnCursor < spawnEnd)
        {
            final int px = playerX >> 12;
            if (tileData[spawnCursor + 0] <= px)
            {
                final int py = playerY >> 12;
                if (tileData[spawnCursor + 1] <= py && px - tileData[spawnCursor + 0] < tileData[spawnCursor + 2]
                        && py - tileData[spawnCursor + 1] < tileData[spawnCursor + 3])
                {
                    enterRegion(spawnCursor);
                    spawnCursor += 12;
                }
            }
        }
    }

    private static void toggleForm()
    {
        // Changing form is refused while carrying or at zero energy. Growing sets largeForm at
        // once and the radius when state 3 ends; shrinking keeps largeForm until state 4 ends.
        if (lockedTarget == -1 && energy > 0)
        {
            if (largeForm)
            {
                setState(4, 4);
            }
            else
            {
                largeForm = true;
                setState(3, 4);
            }
            moveDx = 0;
            moveDy = 0;
        }
    }

    private static void checkTriggers()
    {
        // Triggers fire only while jumpHeight is 0, never during a jump or a drop.
        if (jumpHeight != 0)
        {
            return;
        }
        for (int i = 0; i < triggerActive.length; i++)
        {
            if (triggerActive[i])
            {
                // Trigger record: column, row, width and height of the area; source column, row,
                // width, height and destination column, row for runScript; kind at byte 10 and a
                // parameter at byte 11.
                final int trig = triggerBase + i * 12;
                final int px = playerX >> 12;
                if (tileData[trig + 0] <= px)
                {
                    final int py = playerY >> 12;
                    if (tileData[trig + 1] <= py && px - tileData[trig + 0] < tileData[trig + 2]
                            && py - tileData[trig + 1] < tileData[trig + 3])
                    {
                        final byte kind;
                        // Cases ending in continue do all their own work; break goes to the shared
                        // tail after the switch, which marks the tile, redraws it, pans to the
                        // script area and switches the trigger off.
                        switch (kind = tileData[trig + 10])
                        {
                        case 0:
                            // Kind 0 needs fire or the 2048 key and only the small form may use
                            // it. A parameter of 0 also costs one collected item, and message 54
                            // repeats while none is held.
                            if (consumeKey(2560))
                            {
                                if (largeForm)
                                {
                                    showMessageOnce(52);
                                    continue;
                                }
                                if (collectedCount <= 0 && tileData[trig + 11] == 0)
                                {
                                    showMessageOnce(54);
                                    continue;
                                }
                                triggerActive[i] = false;
                                moveDx = 0;
                                moveDy = 0;
                                activeScriptPtr = trig;
                                // State 1 plays the use animation; updateStateAnim does the rest
                                // from activeScriptPtr.
                                setState(1, 0);
                                if (tileData[trig + 11] == 0)
                                {
                                    collectedCount--;
                                }
                            }
                            continue;
                        case 1:
                            // Kinds 1 and 5 react to a punch at tick 2, the same tick at which
                            // updateStateAnim hits objects.
                            if (state == 10 && stateTicks == 2)
                            {
                                spawnDust(playerX, playerY - 5120, 0);
                                hitBreakable(trig, i, false);
                            }
                            continue;
                        case 2:
                            // Kind 2 fires when the player faces the parameter direction: it drops
                            // a type 14 object from 61440 units (15 tiles) above the given cell,
                            // or above the player where a coordinate is -1.
                            if (facing == tileData[trig + 11])
                            {
                                triggerActive[i] = false;
                                final byte newObj = allocObject();
                                objType[newObj] = 14;
                                hp[newObj] = 0;
                                if (tileData[trig + 8] == -1)
                                {
                                    posX[newObj] = playerX;
                                }
                                else
                                {
                                    posX[newObj] = tileData[trig + 8] << 12;
                                }
                                if (tileData[trig + 9] == -1)
                                {
                                    posY[newObj] = playerY;
                                }
                                else
                                {
                                    posY[newObj] = tileData[trig + 9] << 12;
                                }
                                offsetY[newObj] = -61440;
                            }
                            continue;
                        case 5:
                            if (state == 10 && stateTicks == 2)
                            {
                                spawnDust(playerX, playerY - 5120, 0);
                                hitSwitch(trig, i, levelIndex == 1);
                            }
                            continue;
                        case 10:
                            // Kind 10 queues message 13 for when the camera returns and then works
                            // like kind 6.
                            pendingMessage = 13;
                            // fall through
                        case 6:
                        {
                            // Kind 6 needs the large form; it sets the tile right of the trigger
                            // to 105 and goes on to the shared tail, which sets the trigger's own
                            // tile.
                            if (!largeForm)
                            {
                                showMessageOnce(14);
                                continue;
                            }
                            final byte tx = tileData[trig + 0];
                            final byte ty = tileData[trig + 1];
                            tileIds[ty * mapCols + tx + 1] = 105;
                            break;
                        }
                        case 7:
                        case 11:
                            break;
                        case 8:
                        {
                            // showMessageOnce returns true only for a message already seen, so the
                            // level ends on a later frame, once that message has been shown and
                            // its box closed.
                            boolean shown = false;
                            if (levelIndex == 1)
                            {
                                if (largeForm)
                                {
                                    shown = showMessageOnce(17);
                                }
                                else
                                {
                                    shown = showMessageOnce(16);
                                }
                            }
                            else if (levelIndex == 2)
                            {
                                if (largeForm)
                                {
                                    shown = showMessageOnce(26);
                                }
                                else
                                {
                                    shown = showMessageOnce(25);
                                }
                            }
                            else if (levelIndex == 3)
                            {
                                shown = showMessageOnce(44);
                            }
                            if (shown && messageMode == 0)
                            {
                                levelComplete = true;
                            }
                            continue;
                        }
                        case 9:
                            // Kind 9, on fire or the 2048 key, marks messages 28 and 29 as seen
                            // and pans to its script; updateCameraPan then stops the object in
                            // triggerSlots chosen by the parameter.
                            if (consumeKey(2560))
                            {
                                seenMessages[28] = true;
                                seenMessages[29] = true;
                                activeScriptPtr = trig;
                                panCameraTo(0, 0, activeScriptPtr);
                                triggerActive[i] = false;
                                setState(6, facing);
                            }
                            continue;
                        case 15:
                        case 16:
                        case 17:
                        case 19:
                            if (messageMode == 0)
                            {
                                // Kind 15 works only for the small form and 16 only for the large
                                // one; 17 and 19 work for both, with 19 showing the next message
                                // id when large. A parameter of 9 ends the level even when the
                                // form does not match.
                                if ((!largeForm || kind != 15) && (largeForm || kind != 16))
                                {
                                    setState(6, facing);
                                    triggerActive[i] = false;
                                    if (kind == 19 && largeForm)
                                    {
                                        showMessageOnce(tileData[trig + 11] + 1);
                                    }
                                    else
                                    {
                                        showMessageOnce(tileData[trig + 11]);
                                    }
                                }
                                if (tileData[trig + 11] == 9)
                                {
                                    levelComplete = true;
                                }
                            }
                            continue;
                        case 22:
                            // Kind 22 saves only when its checkpoint number is higher than the
                            // current one.
                            if (checkpoint < tileData[trig + 11])
                            {
                                checkpoint = tileData[trig + 11];
                                triggerActive[i] = false;
                                saveCheckpoint();
                            }
                            continue;
                        default:
                            continue;
                        }
                        final byte tx = tileData[trig + 0];
                        final byte ty = tileData[trig + 1];
                        // Shared tail for kinds 6, 7, 10 and 11; the 2x1 redraw also covers the
                        // tile kind 6 set to its right.
                        tileIds[ty * mapCols + tx] = 105;
                        redrawTiles(-1, -1, tx, ty, 2, 1);
                        activeScriptPtr = trig;
                        panCameraTo(0, 0, activeScriptPtr);
                        triggerActive[i] = false;
                        setState(6, facing);
                    }
                }
            }
        }
    }

    private static int findScriptIndex(int target)
    {
        // Message scripts start at 4376 as entries of an id byte, its commands and -1. The search
        // steps over whole entries and returns the offset after the matching id, so the id must
        // exist.
        int idx;
        for (idx = 0; tileData[4376 + idx] != target; idx++)
        {
            do
            {
                idx++;
            }
            while (tileData[4376 + idx] != -1);
        }
        return idx + 1;
    }

    private static void runScript(int scriptPtr, boolean redraw)
    {
        final byte srcX;
        // A negative source column means the trigger changes no tiles.
        if ((srcX = tileData[scriptPtr + 4]) >= 0)
        {
            final byte srcY = tileData[scriptPtr + 5];
            final byte width = tileData[scriptPtr + 6];
            final byte height = tileData[scriptPtr + 7];
            final byte dstX = tileData[scriptPtr + 8];
            final byte dstY = tileData[scriptPtr + 9];
            // Animated tiles in the destination are dropped so animateTiles does not write over
            // the new tiles.
            clearMapItems(dstX, dstY, width, height);
            // redraw is false only while skipTriggers replays triggers in loadLevel, before the
            // tile cache is built.
            if (redraw)
            {
                redrawTiles(srcX, srcY, dstX, dstY, width, height);
            }
            else
            {
                copyTileRect(srcX, srcY, dstX, dstY, width, height);
            }
            // Arena collision cells follow the changed tiles.
            updateRegionFlags();
        }
    }

    private static void copyTileRect(int srcX, int srcY, int dstX, int dstY, int w, int h)
    {
        // Copies a w x h block within the map for both layers: first the mirror bits, each
        // destination bit cleared and then set from its source bit, then the tile ids. The mask's
        // second layer starts maskStride * mapRows bytes in, the id layer at mapLayerOffset.
        final int layerStride = maskStride * mapRows;
        int srcMaskRow = srcY * maskStride;
        int dstMaskRow = dstY * maskStride;
        for (int row = 0; row < h; row++)
        {
            int sx = srcX;
            int dx = dstX;
            for (int col = w; col > 0; col--)
            {
                // Column c lives in byte c >> 3 of its mask row, at bit bitMask[c & 7].
                final int srcByte = (sx >> 3) + srcMaskRow;
                final int dstByte = (dx >> 3) + dstMaskRow;
                final byte dstBit = bitMask[dx & 7];
                final byte srcBit = bitMask[sx & 7];
                tileMaskTable[dstByte] &= 0xff ^ dstBit;
                if ((tileMaskTable[srcByte] & srcBit) != 0)
                {
                    tileMaskTable[dstByte] |= dstBit;
                }
                final int dstByte2 = dstByte + layerStride;
                tileMaskTable[dstByte2] &= 0xff ^ dstBit;
                if ((tileMaskTable[srcByte + layerStride] & srcBit) != 0)
                {
                    tileMaskTable[dstByte2] |= dstBit;
                }
                sx++;
                dx++;
            }
            srcMaskRow += maskStride;
            dstMaskRow += maskStride;
        }
        int dstTileRow = dstY * mapCols;
        int srcTileRow = srcY * mapCols;
        for (int row = 0; row < h; row++)
        {
            for (int col = 0; col < w; col++)
            {
                tileIds[dstTileRow + dstX + col] = tileIds[srcTileRow + srcX + col];
                tileIds[mapLayerOffset + dstTileRow + dstX + col] = tileIds[mapLayerOffset + srcTileRow + srcX + col];
            }
            srcTileRow += mapCols;
            dstTileRow += mapCols;
        }
    }

    private static void redrawTiles(int srcX, int srcY, int dstX, int dstY, int w, int h)
    {
        // srcX -1 only redraws tiles already changed in tileIds.
        if (srcX != -1)
        {
            copyTileRect(srcX, srcY, dstX, dstY, w, h);
        }
        final Image tileImage = MenuScreen.images[2 + MenuScreen.levelResource];
        for (int layer = 0; layer <= mapRows; layer += mapRows)
        {
            // Only tiles inside the buffer window are drawn, with screen y from -8 to 112 and
            // screen x from -8 to 136. The slot is the same as in drawTileColumn: row 20 goes to
            // (20 * 8) % 112 = 48.
            int screenY = (dstY << 4) - cameraY >> 1;
            int bufY = (dstY << 3) % 112;
            int rowIdx = 0;
            while (rowIdx < h && screenY < 112)
            {
                if (screenY > -CELL)
                {
                    int screenX = (dstX << 4) - cameraX >> 1;
                    int bufX = (dstX << 3) % 136;
                    int colIdx = 0;
                    while (colIdx < w && screenX < 136)
                    {
                        byte tile;
                        if (screenX > -CELL && (tile = tileIds[(dstY + rowIdx + layer) * mapCols + dstX + colIdx]) != 0)
                        {
                            final int tileSrcY = (tile & 0x70) >> 1;
                            if ((tileMaskTable[(dstY + rowIdx + layer) * maskStride + (dstX + colIdx >> 3)]
                                    & bitMask[dstX + colIdx & 7]) != 0)
                            {
                                final int tileSrcX = 120 - ((tile & 0xf) << 3);
                                offscreenGraphics.setClip(bufX, bufY, CELL, CELL);
                                offscreenGraphics.clipRect(bufX, bufY, CELL, CELL);
                                offscreenDirect.drawImage(tileImage, bufX - tileSrcX, bufY - tileSrcY, 20,
                                        DirectGraphics.FLIP_HORIZONTAL);
                            }
                            else
                            {
                                final int tileSrcX = (tile & 0xf) << 3;
                                offscreenGraphics.setClip(bufX, bufY, CELL, CELL);
                                offscreenGraphics.drawImage(tileImage, bufX - tileSrcX, bufY - tileSrcY, 20);
                            }
                        }
                        colIdx++;
                        screenX += CELL;
                        bufX = (bufX + CELL) % 136;
                    }
                }
                rowIdx++;
                screenY += CELL;
                bufY = (bufY + CELL) % 112;
            }
        }
    }

    private static byte allocObject()
    {
        byte obj;
        // A freed slot is reused first; otherwise the next unused slot of the 64 is taken.
        if (freeHead == -1)
        {
            obj = nextFree;
            nextFree++;
        }
        else
        {
            obj = freeHead;
            freeHead = nextLink[obj];
        }
        // New objects go to the front of the live list; sortObjects moves them into drawing order
        // over the next frames.
        nextLink[obj] = listHead;
        listHead = obj;
        // Only motion, height, flags, timers and aiState are reset; position, type, frame, angle,
        // hp, homeX and homeY keep old values, and each caller sets those it needs.
        velX[obj] = 0;
        velY[obj] = 0;
        offsetY[obj] = 0;
        flags[obj] = 0;
        timer[obj] = 0;
        aiTimer[obj] = 0;
        aiState[obj] = 6;
        return obj;
    }

    private static void freeObject(byte obj)
    {
        // A freed object also leaves the candidate list, so acquireTarget cannot lock a released
        // slot.
        for (int i = 0; i < pendingTargetCount; i++)
        {
            if (pendingTargets[i] == obj)
            {
                pendingTargetCount--;
                for (; i < pendingTargetCount; i++)
                {
                    pendingTargets[i] = pendingTargets[i + 1];
                }
            }
        }
        // The live list is singly linked, so the predecessor is found by walking from the head;
        // obj must be in the list.
        if (obj == listHead)
        {
            listHead = nextLink[obj];
        }
        else
        {
            byte prev;
            for (prev = listHead; nextLink[prev] != obj; prev = nextLink[prev])
            {
            }
            nextLink[prev] = nextLink[obj];
        }
        // The slot's link now points into the free list, so loops that may free the current object
        // read nextLink first, as updateObjects and spawnExplosion do.
        nextLink[obj] = freeHead;
        freeHead = obj;
    }

    private static void resetObjectPool()
    {
        // -1 marks an empty list; slots are not cleared here because allocObject resets them.
        listHead = -1;
        freeHead = -1;
        nextFree = 0;
    }

    private static void updateObjects()
    {
        byte cur = listHead;
        // Candidates for grabbing and punching are collected again from scratch each frame.
        pendingTargetCount = 0;
        // These positions relative to the camera are in world units, two per screen pixel.
        final int playerScreenX = (playerX >> 8) - cameraX;
        final int playerScreenY = (playerY >> 8) - cameraY;
        byte next;
        for (; cur != -1; cur = next)
        {
            next = nextLink[cur];
            final int objScreenX = (posX[cur] >> 8) - cameraX;
            final int objScreenY = (posY[cur] >> 8) - cameraY;
            // Every object is marked visible; the cases below clear the bit to hide one for this
            // frame.
            flags[cur] |= 2;
            final byte kind;
            switch (kind = objType[cur])
            {
            case -11:
                // debris: hidden while frame is negative, then bounces a few times
                if (frame[cur] < 15)
                {
                    // Debris stays hidden while frame is negative and counts up to 15 for its
                    // animation.
                    frame[cur]++;
                    if (frame[cur] < 0)
                    {
                        flags[cur] &= ~2;
                    }
                    break;
                }
                // When the count runs out, each remaining bounce (hp) picks a new random offset
                // inside the w x h area kept in homeX and homeY and restarts; with none left the
                // debris is freed.
                if (hp[cur] > 0)
                {
                    hp[cur]--;
                    velX[cur] = (short) ((nextRandom() & 0xfff) % homeX[cur]);
                    velY[cur] = (short) ((nextRandom() & 0xfff) % homeY[cur]);
                    frame[cur] = 0;
                    break;
                }
                freeObject(cur);
                break;
            case -10:
                // Dust jitters by -3 to 4 and -2 to 1 every frame and lives 16 frames.
                velX[cur] = (short) ((nextRandom() & 7) - 3);
                velY[cur] = (short) ((nextRandom() & 3) - 2);
                timer[cur]++;
                if (timer[cur] > 15)
                {
                    freeObject(cur);
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            {
                // Pickup test in world units: the player must be within hitRadius sideways and
                // between 8 below and 12 above the item point.
                if (timer[cur] == 0)
                {
                    int dx;
                    int dy;
                    if ((dx = playerScreenX - objScreenX) > -hitRadius && dx < hitRadius
                            && (dy = playerScreenY - objScreenY) > -8 && dy < 12)
                    {
                        // Type 2 turns the small form large and type 1 the large form small, the
                        // latter not while carrying or in an arena; both stay and hide for 75
                        // frames, about 5 seconds.
                        if (kind == 2)
                        {
                            if (!largeForm)
                            {
                                MenuScreen.playSound(5);
                                timer[cur] = 75;
                                toggleForm();
                                break;
                            }
                        }
                        else if (kind == 1)
                        {
                            if (largeForm && lockedTarget == -1 && !inRegion)
                            {
                                MenuScreen.playSound(5);
                                timer[cur] = 75;
                                toggleForm();
                                break;
                            }
                        }
                        else if (kind == 3)
                        {
                            MenuScreen.playSound(5);
                            // Type 3 restores 5504 energy, a quarter of the 22016 cap.
                            energy += 5504;
                            if (energy > 22016)
                            {
                                energy = 22016;
                            }
                            freeObject(cur);
                        }
                        else if (!inverted)
                        {
                            // Other pickups are taken only while inverted is false.
                            MenuScreen.playSound(5);
                            if (kind == 4)
                            {
                                collectedCount++;
                                // In level 2 the first item shows a form-specific hint; the sixth
                                // pans to script 2718 and queues a form-specific message for the
                                // end of the pan.
                                if (levelIndex == 2)
                                {
                                    if (collectedCount == 1)
                                    {
                                        if (largeForm)
                                        {
                                            showMessageOnce(22);
                                        }
                                        else
                                        {
                                            showMessageOnce(21);
                                        }
                                    }
                                    else if (collectedCount == 6)
                                    {
                                        activeScriptPtr = 2718;
                                        panCameraTo(0, 0, activeScriptPtr);
                                        setState(6, facing);
                                        if (largeForm)
                                        {
                                            pendingMessage = 24;
                                        }
                                        else
                                        {
                                            pendingMessage = 23;
                                        }
                                    }
                                }
                            }
                            freeObject(cur);
                            break;
                        }
                    }
                    // velX counts frames for the bobbing drawn in drawObjects.
                    velX[cur]++;
                    break;
                }
                // item was just used: keep it hidden until the countdown ends
                timer[cur]--;
                // While the use timer runs the item is hidden and does not react.
                if (timer[cur] > 0)
                {
                    flags[cur] &= ~2;
                }
                break;
            }
            case 5:
            {
                // Reach for these objects is (hitRadius + 12) << 8: 4864 small, 6144 large.
                final int hitLimit = hitRadius + 12 << 8;
                // A held object follows the player one unit lower so it sorts in front, and shows
                // frame 1 or 2 by facing, except while it is being lifted.
                if (cur == lockedTarget)
                {
                    if (state != 12)
                    {
                        if ((facing & 2) != 0)
                        {
                            frame[cur] = 1;
                        }
                        else
                        {
                            frame[cur] = 2;
                        }
                        posX[cur] = playerX;
                        posY[cur] = playerY + 1;
                    }
                    break;
                }
                if (timer[cur] == 0)
                {
                    // aiState 15 is flight after a throw: height gains gravity 384 a frame and the
                    // object moves until it lands or touches a solid tile, then breaks.
                    if (aiState[cur] == 15)
                    {
                        offsetY[cur] += offsetVelocity[cur];
                        if (offsetY[cur] < 0 && !touchesSolid(cur))
                        {
                            posX[cur] += velX[cur];
                            posY[cur] += velY[cur];
                            offsetVelocity[cur] += 384;
                            break;
                        }
                        killObject(cur);
                        break;
                    }
                    if (jumpHeight == 0)
                    {
                        // On the ground the object blocks the player and, while the player is not
                        // in the air, becomes a grab or punch candidate.
                        checkNearPlayer(cur, 7, 7);
                        if (distanceBetween(posX[cur], posY[cur], playerX, playerY) < hitLimit)
                        {
                            addTarget(cur, (short) hitLimit);
                        }
                    }
                    break;
                }
                // After breaking, timer counts down from 45; at 0 the object goes back to its
                // start cell, or waits one more frame while the player is too close.
                timer[cur]--;
                if (timer[cur] == 0)
                {
                    // respawn at the home position
                    velX[cur] = 0;
                    velY[cur] = 0;
                    final short homeCol;
                    if ((homeCol = hp[cur]) < 0)
                    {
                        posX[cur] = -homeCol << 12;
                    }
                    else
                    {
                        posX[cur] = (homeCol << 12) + 2048;
                    }
                    posY[cur] = (homeX[cur] << 12) + 2304;
                    if (distanceBetween(posX[cur], posY[cur], playerX, playerY) < hitLimit)
                    {
                        timer[cur] = 1;
                        flags[cur] &= ~2;
                    }
                    break;
                }
                // Still counting: hidden, frame 0 and aiState 6.
                flags[cur] &= ~2;
                frame[cur] = 0;
                aiState[cur] = 6;
                break;
            }
            case 6:
                // A turret blocks the player in a box of 14 + hitRadius by 14 world units.
                checkNearPlayer(cur, 14, 14);
                switch (hp[cur])
                {
                case 0:
                    // A closed turret opens when the player is within 17920 units (4.375 tiles),
                    // or always in challenge mode; otherwise it folds back one frame per frame.
                    if (turretsActive)
                    {
                        if (!challengeMode && distanceToPlayer(posX[cur], posY[cur]) >= 17920)
                        {
                            if (frame[cur] > 0)
                            {
                                frame[cur]--;
                            }
                            continue;
                        }
                        frame[cur]++;
                        hp[cur] = 1;
                        timer[cur] = 34;
                    }
                    continue;
                case 1:
                {
                    // turn towards the player and fire when roughly aligned
                    final short targetAngle = angleBetween(posX[cur], posY[cur], playerX, playerY);
                    int turn;
                    // The target angle is reflected (511 - a) with a 16-unit offset to suit the
                    // turret's own angle. The signed shortest difference is clamped to 64 either
                    // way and halved, so a turret turns at most 32 of 512 units a frame.
                    if ((turn = 511 - (targetAngle - 16 & 0x1ff) - angle[cur] & 0x1ff) > 255)
                    {
                        turn -= 512;
                    }
                    if (turn > 64)
                    {
                        turn = 64;
                    }
                    else if (turn < -64)
                    {
                        turn = -64;
                    }
                    final int step = turn >> 1;
                    angle[cur] += step;
                    angle[cur] &= 0x1ff;
                    if (!challengeMode && distanceToPlayer(posX[cur], posY[cur]) >= 17920)
                    {
                        hp[cur] = 0;
                        continue;
                    }
                    // timer starts at 34, so the first shot comes one frame after opening if the
                    // aim is already close; then it counts up 35 frames again. A shot needs a turn
                    // step under 16.
                    if (timer[cur] == 35)
                    {
                        if (step < 16 && step > -16)
                        {
                            timer[cur] = 0;
                            final byte shot = allocObject();
                            objType[shot] = 11;
                            velX[shot] = (short) lookupSin(targetAngle);
                            velY[shot] = (short) lookupCos(targetAngle);
                            // The shot starts three steps out, about three quarters of a tile, and
                            // moves up to 1023 units a frame.
                            posX[shot] = posX[cur] + velX[shot] * 3;
                            posY[shot] = posY[cur] + velY[shot] * 3;
                            offsetY[shot] = -1024;
                        }
                        continue;
                    }
                    timer[cur]++;
                    continue;
                }
                default:
                    continue;
                }
            case 7:
            {
                int dx;
                int dy;
                // The player is hit inside a narrow horizontal band and up to 48 world units below
                // the object.
                if ((dx = playerScreenX - objScreenX) < hitRadius + 4 && dx > -hitRadius + 4
                        && (dy = playerScreenY - objScreenY) > 0 && dy < 48)
                {
                    setState(19, 6);
                    if (largeForm)
                    {
                        MenuScreen.playSound(2);
                    }
                    else
                    {
                        MenuScreen.playSound(7);
                    }
                    jumpVelocity = -832;
                    drainEnergy(1024);
                    frame[0] = 16;
                }
                // velY runs from 0 to 26 in steps of 2 to scroll the segments; once hp has been
                // set to 0 the object is freed when the count wraps.
                velY[cur] += 2;
                if (velY[cur] >= 28 && hp[cur] == 0)
                {
                    freeObject(cur);
                    break;
                }
                velY[cur] %= 28;
                break;
            }
            case 11:
            case 13:
            {
                posX[cur] += velX[cur];
                posY[cur] += velY[cur];
                final int shotX = posX[cur];
                final int shotY = posY[cur];
                aiTimer[cur]++;
                // Shots hit the player within hitRadius << 8 and cost 2560 energy (four times that
                // when small); they burst on solid tiles and vanish outside the world bounds.
                if (distanceToPlayer(shotX, shotY) < hitRadius << 8)
                {
                    drainEnergy(2560);
                    spawnExplosion(shotX, shotY + offsetY[cur], 8, 8, 2, false, true);
                    freeObject(cur);
                    break;
                }
                final int pixelX = shotX >> 8;
                final int pixelY = shotY >> 8;
                if (pixelX >= minX && pixelX < maxX && pixelY >= minY && pixelY < maxY)
                {
                    if ((tileFlagsTable[tileIds[(pixelY >> 4) * mapCols + (pixelX >> 4)] & 0xff] & 1) != 0)
                    {
                        spawnExplosion(posX[cur], posY[cur] + offsetY[cur], 8, 8, 2, false, true);
                        freeObject(cur);
                    }
                    break;
                }
                freeObject(cur);
                break;
            }
            case 12:
                updateEnemy(cur);
                break;
            case 14:
                // A type 14 object falls 3584 a frame from -61440 and lands after 18 frames; hp
                // counts further drops, each aimed at the player's current position.
                offsetY[cur] += 3584;
                if (offsetY[cur] >= 0)
                {
                    spawnExplosion(posX[cur], posY[cur], 20, 20, 6, true, true);
                    checkTriggerHits(cur);
                    if (hp[cur] > 0)
                    {
                        posX[cur] = playerX;
                        posY[cur] = playerY;
                        offsetY[cur] = -61440;
                        hp[cur]--;
                        break;
                    }
                    freeObject(cur);
                    break;
                }
                aiTimer[cur]++;
                break;
            default:
                break;
            }
        }
    }

    private static void drainEnergy(int amount)
    {
        // The small form takes four times the damage.
        if (!largeForm)
        {
            amount <<= 2;
        }
        energy -= amount;
        if (energy <= 0)
        {
            energy = 0;
            // At zero energy the large form destroys what it holds and starts shrinking; when
            // state 4 ends it sees zero energy and starts dying. The small form starts dying at
            // once.
            if (largeForm)
            {
                if (lockedTarget != -1)
                {
                    spawnExplosion(posX[lockedTarget], posY[lockedTarget], 20, 20, 4, false, true);
                    freeObject((byte) lockedTarget);
                    lockedTarget = -1;
                }
                if (state != 4)
                {
                    setState(4, 4);
                    moveDx = 0;
                    moveDy = 0;
                    return;
                }
            }
            else
            {
                setState(2, 4);
                moveDx = 0;
                moveDy = 0;
                jumpHeight = 0;
            }
        }
    }

    private static void checkNearPlayer(byte obj, int radiusX, int radiusY)
    {
        // When the player is inside a box of radiusX + hitRadius by radiusY world units around
        // obj, this frame's step is undone; this needs movePlayer to have run earlier in the same
        // frame.
        final int dx = playerX - posX[obj];
        final int rangeX = radiusX + hitRadius;
        int cellDx;
        int cellDy;
        if ((cellDx = dx >> 8) < rangeX && cellDx > -rangeX && (cellDy = playerY - posY[obj] >> 8) < radiusY
                && cellDy > -radiusY)
        {
            undoMove();
        }
    }

    private static void killObject(byte obj)
    {
        // Breaks a liftable object: it hides for 45 frames, triggers under it are checked, it
        // drops to its ground point and a damaging 20x20 explosion spawns four debris.
        timer[obj] = 45;
        flags[obj] &= ~2;
        checkTriggerHits(obj);
        posY[obj] += offsetY[obj];
        spawnExplosion(posX[obj], posY[obj], 20, 20, 4, true, true);
        offsetY[obj] = 0;
    }

    private static boolean touchesSolid(byte obj)
    {
        // Points outside the world bounds count as not solid.
        final int px = posX[obj] >> 8;
        final int py = posY[obj] >> 8;
        if (px >= minX && px < maxX && py >= minY && py < maxY)
        {
            final int cellX = px >> 4;
            final int rowOff = (py >> 4) * mapCols;
            final byte baseFlags = tileFlagsTable[tileIds[rowOff + cellX] & 0xff];
            // hazardFlag comes from the second layer, combined with the first except in levels 0
            // and 4.
            byte layerFlags = tileFlagsTable[tileIds[rowOff + mapLayerOffset + cellX] & 0xff];
            if (levelIndex != 0 && levelIndex != 4)
            {
                layerFlags |= baseFlags;
            }
            hazardFlag = (layerFlags & 0x80) != 0;
            // Solid means bit 1 or 0x10, plus bit 2 except in levels 3 and 8; updateRegionFlags
            // uses the same masks.
            if (levelIndex != 3 && levelIndex != 8)
            {
                if ((baseFlags & 0x13) != 0)
                {
                    return true;
                }
                return false;
            }
            if ((baseFlags & 0x11) != 0)
            {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void checkTriggerHits(final byte obj)
    {
        // Tests the object's cell against each active trigger rectangle.
        final int objCellX = posX[obj] >> 12;
        final int objCellY = posY[obj] >> 12;
        for (int i = 0; i < triggerActive.length; i++)
        {
            if (triggerActive[i])
            {
                final int trig = triggerBase + i * 12;
                int dx;
                int dy;
                if ((dx = objCellX - tileData[trig + 0]) >= 0 && dx < tileData[trig + 2]
                        && (dy = objCellY - tileData[trig + 1]) >= 0 && dy < tileData[trig + 3])
                {
                    switch (tileData[trig + 10])
                    {
                    case 1:
                        // Breakables break at once when hit by a type 5 or 14 object; other hits
                        // count towards three.
                        hitBreakable(trig, i, objType[obj] == 5 || objType[obj] == 14);
                        break;
                    case 4:
                        // Kind 4 reacts only to type 5 objects.
                        if (objType[obj] == 5)
                        {
                            triggerActive[i] = false;
                            // In level 3 it pans to script 2730, runs the trigger's script after
                            // 10 frames and queues message 37.
                            if (levelIndex == 3)
                            {
                                activeScriptPtr = 2730;
                                panCameraTo(0, 0, activeScriptPtr);
                                setState(6, facing);
                                spawnExplosion(tileData[trig + 0] << 12, tileData[trig + 1] << 12, 16, 32, 16, false, false);
                                triggerDelay = 10;
                                pendingTrigger = trig;
                                pendingMessage = 37;
                                break;
                            }
                            spawnExplosion(tileData[trig + 0] << 12, tileData[trig + 1] << 12, 16, 32, 16, false, false);
                            triggerDelay = 2;
                            pendingTrigger = trig;
                            // Elsewhere each hit counts and the sixth pans to script 2742. Earlier
                            // hits start the arena chosen by the parameter (record 627 + 12 * (3 +
                            // parameter)), register the tile list at 4101 and run script 2754.
                            keyCount++;
                            if (keyCount == 6)
                            {
                                activeScriptPtr = 2742;
                                panCameraTo(0, 0, activeScriptPtr);
                                setState(6, facing);
                                break;
                            }
                            enterRegion(627 + 12 * (3 + tileData[trig + 11]));
                            igniteTiles(4101);
                            runScript(2754, true);
                        }
                        break;
                    case 5:
                        hitSwitch(trig, i, objType[obj] == 5);
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    private static void drawObjects()
    {
        // The player's live position is copied into slot 0, so it sorts and draws with the other
        // objects.
        posX[0] = playerX;
        posY[0] = playerY;
        // Only three bubble passes per frame; objects that pass each other reach their order over
        // a few frames.
        sortObjects(3);
        for (byte cur = listHead; cur != -1; cur = nextLink[cur])
        {
            if ((flags[cur] & 2) != 0)
            {
                // Fixed point >> 9 gives screen pixels, and the camera's world units halved give
                // its screen position.
                final int x = (posX[cur] >> 9) - (cameraX >> 1);
                int y = (posY[cur] >> 9) - (cameraY >> 1);
                // A held object bobs by one pixel with stateTicks while the player is not
                // standing.
                if (cur == lockedTarget && state != 6)
                {
                    y -= stateTicks & 1;
                }
                switch (objType[cur])
                {
                case -11:
                    // Sprite frame records sit in tileData at the given base; the next argument
                    // picks the image in MenuScreen.images.
                    drawSprite(3816, x + velX[cur], y + velY[cur], frame[cur] >> 1, 9, false, -1);
                    break;
                case -10:
                    drawSprite(3996, x + velX[cur], y + velY[cur], frame[cur], 5, false, -1);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                {
                    drawSprite(3198, x, y, 4, 5, false, -1);
                    // Bob: lookupSin of velX's low four bits times 32, shifted by 9, gives -2 to
                    // 1, so the item floats 0 to 3 pixels above its base point.
                    drawSprite(3198, x, y - 2 - (lookupSin((velX[cur] & 0xf) << 5) >> 9), frame[cur], 5, false, -1);
                    break;
                }
                case 5:
                {
                    // In the air or held, the shadow stays on the ground (none when held) and the
                    // body is raised by offsetY; on the ground a base frame, 3 in level 0 and 4
                    // elsewhere, is drawn under it.
                    if (offsetY[cur] != 0)
                    {
                        if (cur != lockedTarget)
                        {
                            drawSprite(2778, x, y - 1, 30, 4, false, cur);
                        }
                        drawSprite(3168, x, y + (offsetY[cur] >> 9), frame[cur], 7, false, cur);
                        break;
                    }
                    int baseFrame = 3;
                    if (levelIndex != 0)
                    {
                        baseFrame++;
                    }
                    drawSprite(3168, x, y, baseFrame, 7, false, -1);
                    drawSprite(3168, x, y, frame[cur], 7, false, -1);
                    break;
                }
                case 6:
                {
                    // A closed turret shows frame 0. An open one adds a barrel frame from angle >>
                    // 5, one of 16 directions, where directions 9-15 reuse the frames of 7-1
                    // mirrored.
                    if (frame[cur] == 0)
                    {
                        drawSprite(3720, x, y, 0, 8, false, -1);
                    }
                    else
                    {
                        drawSprite(3720, x, y, 1, 8, false, -1);
                        final int direction;
                        if ((direction = angle[cur] >> 5) < 9)
                        {
                            drawSprite(3720, x, y, direction + 2, 8, false, -1);
                        }
                        else
                        {
                            drawSprite(3720, x, y, 18 - direction, 8, true, -1);
                        }
                    }
                    // A blinking marker shows while the turret is tracking.
                    if (hp[cur] == 1 && (timer[cur] & 2) != 0)
                    {
                        drawSprite(3720, x, y, 11, 8, false, -1);
                    }
                    break;
                }
                case 7:
                {
                    int offset = velY[cur];
                    for (int i = 0; i < 4; i++)
                    {
                        drawSprite(3126, x, y + offset, offset / 4, 9, (flags[cur] & 1) != 0, -1);
                        offset += 5;
                        if (offset >= 28)
                        {
                            offset -= 28;
                            if (hp[cur] == 0)
                            {
                                break;
                            }
                        }
                    }
                    break;
                }
                case 10:
                {
                    y--;
                    if (shadowVisible)
                    {
                        drawSprite(2778, x, y, 30, 4, false, cur);
                    }
                    final int bodyY = y + (jumpHeight >> 9);
                    if (largeForm)
                    {
                        drawSprite(3246, x, bodyY - 2, animFrame, 6, mirrored, cur);
                        break;
                    }
                    drawSprite(3864, x, bodyY, animFrame, 1, mirrored, cur);
                    break;
                }
                case 11:
                    drawSprite(3720, x, y + (offsetY[cur] >> 9), 12 + (aiTimer[cur] & 3), 8, false, cur);
                    break;
                case 12:
                {
                    if (cur != lockedTarget)
                    {
                        drawSprite(2778, x, y, 30, 4, false, cur);
                    }
                    final int bodyY = y + (offsetY[cur] >> 9);
                    drawSprite(2778, x, bodyY, frame[cur], 4, (flags[cur] & 1) != 0, cur);
                    if (frame[cur] >= 16 && frame[cur] <= 24 && (aiTimer[cur] & 1) != 0)
                    {
                        drawSprite(2778, x, bodyY, frame[cur] + 1, 4, (flags[cur] & 1) != 0, cur);
                    }
                    if ((flags[cur] & 8) != 0)
                    {
                        if (frame[cur] < 16)
                        {
                            drawSprite(2970, x, bodyY, frame[cur], 7, (flags[cur] & 1) != 0, cur);
                            break;
                        }
                        if (frame[cur] < 26)
                        {
                            int overlayFrame = frame[cur] - 16 >> 1;
                            overlayFrame += 16;
                            drawSprite(2970, x, bodyY, overlayFrame, 7, (flags[cur] & 1) != 0, cur);
                        }
                    }
                    break;
                }
                case 13:
                    drawSprite(3096, x, y + (offsetY[cur] >> 9), frame[cur], 7, (flags[cur] & 1) != 0, cur);
                    break;
                case 14:
                    drawSprite(4045, x, y, 1 + (aiTimer[cur] >> 1 & 1), 5, false, -1);
                    drawSprite(4045, x, y + (offsetY[cur] >> 9), 0, 5, false, -1);
                    break;
                default:
                    break;
                }
            }
        }
    }

    private static void updateStateAnim()
    {
        mirrored = facing == 2;
        stateTicks++;
        int step = stateTicks >> 1;
        switch (state)
        {
        case 1:
        {
            final byte doorX = tileData[activeScriptPtr + 0];
            if (step < 10)
            {
                animFrame = 14 + (step & 1);
                if (tileData[activeScriptPtr + 11] == 0 && step >= 5 && cameraMode == 0)
                {
                    final int doorY = tileData[activeScriptPtr + 1] - 2;
                    tileIds[doorY * mapCols + doorX] = 55;
                    clearMapItems(doorX, doorY, 1, 1);
                    redrawTiles(-1, -1, doorX, doorY, 1, 1);
                    panCameraTo(0, 0, activeScriptPtr);
                    return;
                }
                break;
            }
            setState(6, 0);
            if (tileData[activeScriptPtr + 11] > 0)
            {
                if (tileData[activeScriptPtr + 11] == 5)
                {
                    showMessageOnce(51);
                    levelComplete = true;
                    return;
                }
                if (stageCounter == tileData[activeScriptPtr + 11])
                {
                    final int doorY = tileData[activeScriptPtr + 1] - 3;
                    tileIds[doorY * mapCols + mapLayerOffset + doorX] = 55;
                    redrawTiles(-1, -1, doorX, doorY, 1, 1);
                    stageCounter++;
                    if (stageCounter == 5)
                    {
                        activeScriptPtr = 2766;
                        panCameraTo(0, 0, activeScriptPtr);
                        setState(6, facing);
                        return;
                    }
                    break;
                }
                // switches used in the wrong order
                resetSwitches();
                showMessageOnce(48);
                enterRegion(651);
                return;
            }
            break;
        }
        case 2:
            if (step > 2)
            {
                if (step > 15)
                {
                    if (challengeMode)
                    {
                        showEndScreen(111);
                    }
                    else
                    {
                        showGameOver();
                    }
                }
                step = 2;
            }
            animFrame = step + 8;
            return;
        case 3:
            if (stateTicks < 15)
            {
                animFrame = tileData[4020 + stateTicks] + 59;
                if (stateTicks == 8)
                {
                    spawnDust(playerX, playerY - 10752, 2);
                    return;
                }
                break;
            }
            hitRadius = 12;
            setState(6, 4);
            drawSoftKeys(3, 36);
            return;
        case 4:
            if (stateTicks < 10)
            {
                animFrame = tileData[stateTicks + 4035] + 59;
                return;
            }
            largeForm = false;
            hitRadius = 7;
            if (energy <= 0)
            {
                setState(2, 4);
                return;
            }
            setState(6, 4);
            drawSoftKeys(-1, 36);
            return;
        case 6:
            if (largeForm)
            {
                if (lockedTarget != -1)
                {
                    if (facing == 0)
                    {
                        animFrame = 29;
                        return;
                    }
                    if (facing == 4)
                    {
                        animFrame = 37;
                        return;
                    }
                    animFrame = 33;
                    return;
                }
                if (facing == 4)
                {
                    animFrame = 2;
                    return;
                }
                if (facing == 0)
                {
                    animFrame = 0;
                    return;
                }
                animFrame = 1;
                return;
            }
            if (facing == 4)
            {
                animFrame = 13;
                return;
            }
            if (facing == 0)
            {
                animFrame = 11;
                return;
            }
            animFrame = 12;
            break;
        case 13:
            if (!isKeyHeld(192))
            {
                setState(6, facing);
                return;
            }
            // fall through
        case 7:
        {
            stateTicks &= 7;
            animFrame = stateTicks;
            if ((facing & 2) == 0)
            {
                animFrame >>= 1;
                if (animFrame > 1)
                {
                    mirrored = true;
                    animFrame &= 1;
                }
            }
            else
            {
                animFrame &= 3;
            }
            final int walkTable = 4712 + (facing >> 1);
            if (largeForm)
            {
                if (lockedTarget != -1)
                {
                    animFrame += tileData[walkTable + 8];
                    return;
                }
                animFrame += tileData[walkTable + 4];
                return;
            }
            animFrame += tileData[walkTable];
            return;
        }
        case 8:
        {
            int jumpFrame = step >> 1;
            if (facing == 4)
            {
                if (jumpFrame > 3)
                {
                    jumpFrame = 3;
                }
                animFrame = jumpFrame + 16;
                return;
            }
            if (jumpFrame > 4)
            {
                jumpFrame = 4;
            }
            animFrame = jumpFrame + 11;
            shadowVisible = (tileFlagsTable[tileIds[(playerY >> 12) * mapCols + (playerX >> 12)] & 0xff] & 2) != 0;
            return;
        }
        case 10:
            if (step == 2)
            {
                setState(6, facing);
                return;
            }
            if (stateTicks == 2 && pendingTargetCount > 0)
            {
                for (int i = 0; i < pendingTargetCount; i++)
                {
                    final byte target = pendingTargets[i];
                    final short targetAngle = angleBetween(posX[target], posY[target], playerX, playerY);
                    if (lastDistance < pendingRanges[i] + 3072
                            && ((targetAngle + 320 & 0x1ff) >> 6 & 6) == facing)
                    {
                        applyShockwave(target);
                    }
                }
            }
            if (facing == 0)
            {
                animFrame = step + 20;
                return;
            }
            if (facing == 4)
            {
                animFrame = step + 24;
                return;
            }
            animFrame = step + 22;
            return;
        case 11:
            jumpHeight = 0;
            if (stateTicks >= 10)
            {
                setState(6, 0);
                animFrame = 0;
                frozen = false;
                inverted = true;
                return;
            }
            animFrame = tileData[4702 + stateTicks];
            if (animFrame > 0)
            {
                playerY -= 1088;
            }
            animFrame += 38;
            return;
        case 12:
            if (step > 3)
            {
                setState(6, facing);
                posX[lockedTarget] = playerX;
                posY[lockedTarget] = playerY + 1;
                offsetY[lockedTarget] = carryHeights[1];
                return;
            }
            if (facing == 0)
            {
                animFrame = step + 26;
            }
            else if (facing == 4)
            {
                animFrame = step + 34;
            }
            else
            {
                animFrame = step + 30;
            }
            if (step > 1)
            {
                posX[lockedTarget] = playerX;
                posY[lockedTarget] = playerY;
                step -= 2;
                offsetY[lockedTarget] = carryHeights[step];
                if (step == 0)
                {
                    switch (facing)
                    {
                    case 0:
                        posY[lockedTarget] -= 2048;
                        break;
                    case 2:
                        posX[lockedTarget] += 2048;
                        break;
                    case 4:
                        posY[lockedTarget] += 2048;
                        break;
                    case 6:
                        posX[lockedTarget] -= 2048;
                        break;
                    default:
                        break;
                    }
                }
            }
            if (stateTicks == 4)
            {
                MenuScreen.playSound(2);
                return;
            }
            break;
        case 15:
            if (step == 1 && lockedTarget != -1)
            {
                launchObject(lockedTarget, (short) 2048, (short) -448, facing);
                if (objType[lockedTarget] == 12)
                {
                    homeX[lockedTarget] = 1;
                    comboBonus = 50;
                }
                lockedTarget = -1;
                drawSoftKeys(-1, 36);
            }
            if (step >= 3)
            {
                setState(6, facing);
                return;
            }
            if (facing == 0)
            {
                animFrame = step + 50;
                return;
            }
            if (facing == 4)
            {
                animFrame = step + 56;
                return;
            }
            animFrame = step + 53;
            return;
        case 18:
            jumpHeight = 0;
            if (stateTicks > 11)
            {
                final int tileX = playerX >> 12;
                final int tileY = playerY >> 12;
                setState(6, 0);
                frozen = false;
                inverted = (tileFlagsTable[tileIds[tileY * mapCols + tileX] & 0xff] & 2) != 0;
                return;
            }
            playerY += 832;
            jumpHeight = stateTicks * -832;
            animFrame = 65 + (stateTicks >> 2);
            return;
        case 20:
            acquireTarget();
            if (lockedTarget != -1)
            {
                state = 12;
                return;
            }
            if (step < 2)
            {
                if (facing == 0)
                {
                    animFrame = step + 26;
                    return;
                }
                if (facing == 4)
                {
                    animFrame = step + 34;
                    return;
                }
                animFrame = step + 30;
                return;
            }
            setState(6, facing);
            return;
        default:
            break;
        }
    }

    static final void showGameOver()
    {
        MenuScreen.beginMenu((byte) 3);
        MenuScreen.addItem(111, false);
        MenuScreen.addItem(112, true);
        MenuScreen.addItem(25, true);
        drawSoftKeys(0, -1);
    }

    // starts a camera pan to a world point or, for a script pointer, to the script's target area
    private static void panCameraTo(int x, int y, int scriptPtr)
    {
        if (scriptPtr >= 0)
        {
            cameraMode = 3;
            x = (tileData[scriptPtr + 8] << 4) + (tileData[scriptPtr + 6] << 3);
            y = (tileData[scriptPtr + 9] << 4) + (tileData[scriptPtr + 7] << 3);
        }
        targetCameraX = x - 128;
        if (targetCameraX < minX)
        {
            targetCameraX = minX;
        }
        else if (targetCameraX > maxX - 256)
        {
            targetCameraX = maxX - 256;
        }
        targetCameraY = y - 104;
        if (targetCameraY < minY)
        {
            targetCameraY = minY;
        }
        else if (targetCameraY > maxY - 208)
        {
            targetCameraY = maxY - 208;
        }
        targetCameraX <<= 8;
        targetCameraY <<= 8;
        smoothCamX = cameraX << 8;
        smoothCamY = cameraY << 8;
    }

    private static void updateCameraPan()
    {
        if (cameraDelay > 0)
        {
            cameraDelay--;
            return;
        }
        final int stepX;
        if ((stepX = targetCameraX - smoothCamX >> 2) > 4095)
        {
            smoothCamX += 4095;
        }
        else if (stepX < -4095)
        {
            smoothCamX -= 4095;
        }
        else
        {
            smoothCamX += stepX;
        }
        cameraX = smoothCamX >> 8;
        final int stepY;
        if ((stepY = targetCameraY - smoothCamY >> 2) > 4095)
        {
            smoothCamY += 4095;
        }
        else if (stepY < -4095)
        {
            smoothCamY -= 4095;
        }
        else
        {
            smoothCamY += stepY;
        }
        cameraY = smoothCamY >> 8;
        if (stepX < 256 && stepX > -256 && stepY < 256 && stepY > -256)
        {
            if (cameraMode == 3)
            {
                if (activeScriptPtr != -1)
                {
                    runScript(activeScriptPtr, true);
                    if (tileData[activeScriptPtr + 10] == 9)
                    {
                        final byte slot = triggerSlots[tileData[activeScriptPtr + 11]];
                        hp[slot] = 0;
                        velY[slot] %= 5;
                    }
                    else if (tileData[activeScriptPtr + 10] == 11 || tileData[activeScriptPtr + 10] == 10)
                    {
                        spawnExplosion(tileData[activeScriptPtr + 8] << 12, tileData[activeScriptPtr + 9] << 12,
                                tileData[activeScriptPtr + 6] << 4, tileData[activeScriptPtr + 7] << 4, 8, true, false);
                    }
                    cameraMode--;
                    cameraStartTime = frameTime;
                    return;
                }
                cameraPanPending = false;
                if (messageMode == 0)
                {
                    panCameraTo(playerX >> 8, playerY >> 8, -2);
                    cameraMode = 1;
                    return;
                }
            }
            else if (cameraMode == 2)
            {
                if (frameTime - cameraStartTime > 1500L)
                {
                    panCameraTo(playerX >> 8, playerY >> 8, -2);
                    cameraMode--;
                    return;
                }
            }
            else
            {
                cameraMode = 0;
                if (pendingMessage != -1)
                {
                    showMessageOnce(pendingMessage);
                    pendingMessage = -1;
                }
            }
        }
    }

    private static int nextRandom()
    {
        randomIndex = randomIndex + 1 & 0xff;
        return randomTable[randomIndex];
    }

    private static void undoMove()
    {
        playerX -= moveDx;
        playerY -= moveDy;
        setState(6, facing);
    }

    private static void spawnExplosion(int x, int y, int w, int h, int count, boolean damaging, boolean centered)
    {
        MenuScreen.playSound(1);
        if (centered)
        {
            x -= w << 7;
            y -= h << 7;
        }
        for (int i = 0; i < 8 && i < count; i++)
        {
            final byte debris = allocObject();
            objType[debris] = -11;
            posX[debris] = x;
            posY[debris] = y;
            velX[debris] = (short) ((nextRandom() & 0x7fff) % w >> 1);
            velY[debris] = (short) ((nextRandom() & 0x7fff) % h >> 1);
            frame[debris] = (byte) -(i << 1);
            hp[debris] = (byte) ((count - i) / 8);
            homeX[debris] = (byte) w;
            homeY[debris] = (byte) h;
            if (i == 0)
            {
                flags[debris] |= 2;
            }
        }
        if ((nextRandom() & 3) == 0)
        {
            spawnDust(x + (w << 7), y + (h << 7), 3);
        }
        if (damaging)
        {
            final int boxX = x - 3072;
            int boxY = y - 3072;
            w += 24;
            boxY += 24;
            final int boxW = w << 8;
            final int boxH = h << 8;
            byte next;
            for (byte cur = listHead; cur != -1; cur = next)
            {
                next = nextLink[cur];
                if (cur != lockedTarget)
                {
                    switch (objType[cur])
                    {
                    case 6:
                        if (frame[cur] == 1 && inBox(boxX, boxY, boxW, boxH, 4096, cur))
                        {
                            freeObject(cur);
                            score += 200;
                            turretCount--;
                        }
                        break;
                    case 10:
                        if (inBox(boxX, boxY, boxW, boxH, hitRadius << 8, cur))
                        {
                            drainEnergy(1280);
                        }
                        break;
                    case 12:
                        if (aiState[cur] != 2 && inBox(boxX, boxY, boxW, boxH, 2048, cur))
                        {
                            launchObject(cur, angleBetween(posX[cur], posY[cur], boxX + (boxW >> 1), boxY + (boxH >> 1)),
                                    (short) -448, -1);
                            homeX[cur] = 0;
                            if ((flags[cur] & 8) != 0)
                            {
                                score += 200;
                                break;
                            }
                            score += 100;
                        }
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    private static boolean inBox(int boxX, int boxY, int boxW, int boxH, int margin, byte obj)
    {
        int dx;
        int dy;
        if ((dx = posX[obj] - boxX) > -margin && dx < boxW + margin && (dy = posY[obj] - boxY) >= -512
                && dy < boxH + (margin << 1))
        {
            return true;
        }
        return false;
    }

    // returns true if the message was already shown
    private static boolean showMessageOnce(int id)
    {
        if (!seenMessages[id])
        {
            if (id != 54)
            {
                seenMessages[id] = true;
            }
            scriptIndex = findScriptIndex(id);
            nextMessage();
            drawSoftKeys(21, 36);
            return false;
        }
        return true;
    }

    private static void nextMessage()
    {
        byte command = tileData[4376 + scriptIndex];
        setState(6, facing);
        if (command == -1)
        {
            command = 0;
        }
        final boolean pan = (command & 0x20) != 0;
        final int mode = command & 0xf;
        if (messageMode != 0 && messageMode != mode)
        {
            // slide the current box out first
            messageMode = messageMode & 0xf | 0x80;
            return;
        }
        if (mode != 0)
        {
            if (messageMode != mode)
            {
                messageMode = mode | 0x40;
            }
            MenuScreen.wrapText(MenuScreen.getText(tileData[4376 + scriptIndex + 1]), 82, MenuScreen.font);
            messageLine = 0;
            if (pan)
            {
                activeScriptPtr = -1;
                cameraMode = 3;
                cameraPanPending = true;
                panCameraTo(tileData[4376 + scriptIndex + 2] << 4, tileData[4376 + scriptIndex + 3] << 4, -1);
                scriptIndex += 4;
                return;
            }
            scriptIndex += 2;
            return;
        }
        drawSoftKeys(-1, 36);
    }

    private static void drawHud()
    {
        if ((messageMode & 7) != 0)
        {
            final int portrait = messageMode & 3;
            int portraitX = tileData[3672 + portrait * 6 + 2];
            if ((messageMode & 0xc0) != 0)
            {
                portraitX = portraitX * lookupSin(messageSlide) >> 10;
            }
            drawSprite(3672, portraitX + 2, VIEW_HEIGHT, portrait, 5, false, -1);
        }
        resetClip();
        int barStep;
        if (energyBarValue > 0 && (barStep = energyBarValue - energy >> 2) != 0)
        {
            energyBarValue -= barStep;
            drawEnergyBar();
        }
        if (messageMode != 0)
        {
            int lines;
            if ((lines = MenuScreen.textLines.size() - messageLine) > 2)
            {
                lines = 2;
            }
            int boxW = 0;
            for (int i = 0; i < lines; i++)
            {
                final int lineWidth;
                if ((lineWidth = MenuScreen.font.stringWidth((String) MenuScreen.textLines.elementAt(i + messageLine))) > boxW)
                {
                    boxW = lineWidth;
                }
            }
            boxW += 8;
            int boxX = 26;
            if ((messageMode & 0xc0) != 0)
            {
                boxX = 26 + (128 - (lookupSin(messageSlide) * 128 >> 10));
            }
            int boxH;
            if ((boxH = lines * MenuScreen.lineHeight + 4) < 21)
            {
                boxH = 21;
            }
            int boxY = 102 - boxH;
            int textX;
            if ((messageMode & 8) == 8)
            {
                boxW += 12;
                boxX = WIDTH - boxW >> 1;
                if ((messageMode & 0xc0) != 0)
                {
                    boxY = VIEW_HEIGHT - (lookupSin(messageSlide) * (2 + boxH) >> 10);
                }
                screenGraphics.setClip(0, 0, WIDTH, VIEW_HEIGHT);
                screenGraphics.setColor(0xF0F090);
                screenGraphics.fillRect(boxX + 1, boxY + 1, boxW - 1, boxH - 1);
                screenGraphics.setColor(0);
                screenGraphics.drawRect(boxX, boxY, boxW, boxH);
                textX = 64;
                boxW -= 10;
            }
            else
            {
                drawSprite(3672, boxX, boxY, 3, 5, false, -1);
                drawSprite(3672, boxX + boxW + 10, boxY, 3, 5, true, -1);
                drawSprite(3672, boxX, boxY + boxH - 5, 4, 5, false, -1);
                drawSprite(3672, boxX + boxW + 10, boxY + boxH - 5, 4, 5, true, -1);
                resetClip();
                screenGraphics.setColor(0xFFFFFF);
                screenGraphics.fillRect(boxX + 5, boxY + 1, boxW, boxH - 2);
                screenGraphics.fillRect(boxX + 1, boxY + 5, 5, boxH - 10);
                screenGraphics.fillRect(boxX + 5 + boxW, boxY + 5, 5, boxH - 10);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(boxX + 5, boxY, boxW, 1);
                screenGraphics.fillRect(boxX + 5, boxY + boxH - 1, boxW, 1);
                screenGraphics.fillRect(boxX, boxY + 5, 1, boxH - 10);
                screenGraphics.fillRect(boxX + boxW + 10 - 1, boxY + 5, 1, boxH - 10);
                drawSprite(3672, boxX, boxY + boxH - 8, 5, 5, false, -1);
                textX = boxX + (10 + boxW >> 1);
            }
            screenGraphics.setClip(0, 0, WIDTH, VIEW_HEIGHT);
            int textY = boxY + (boxH - lines * MenuScreen.lineHeight >> 1);
            screenGraphics.setColor(0);
            for (int i = 0; i < lines; i++)
            {
                screenGraphics.drawString((String) MenuScreen.textLines.elementAt(i + messageLine), textX, textY, 17);
                textY += MenuScreen.lineHeight;
            }
            final int arrowX = boxX + (boxW + 1);
            int arrowY = boxY + (boxH - 5);
            if (messageLine + 2 < MenuScreen.textLines.size())
            {
                drawSprite(3672, arrowX, arrowY, 7, 5, false, -1);
                arrowY -= 6;
            }
            if ((frameTicks & 4) == 0)
            {
                drawSprite(3672, arrowX, arrowY, 6, 5, false, -1);
            }
            if ((messageMode & 0x80) != 0)
            {
                messageSlide -= 16;
                if (messageSlide < 0)
                {
                    messageSlide = 0;
                    messageMode = 0;
                    nextMessage();
                }
            }
            else if ((messageMode & 0x40) != 0)
            {
                messageSlide += 16;
                if (messageSlide > 128)
                {
                    messageSlide = 128;
                    messageMode &= 0xf;
                }
            }
        }
        if (challengeMode)
        {
            resetClip();
            MenuScreen.drawTimer(score);
        }
        clipHeight = HEIGHT;
        switch (levelIndex)
        {
        case 0:
            if (collectedCount > 0)
            {
                drawSprite(3198, 116, 10, 3, 5, false, -1);
            }
            break;
        case 2:
            if (collectedCount != shownCoins)
            {
                shownCoins = collectedCount;
                int i = 0;
                int iconX = 46;
                for (; i < collectedCount; i++)
                {
                    drawSprite(3198, iconX, 124, 5, 5, false, -1);
                    iconX += 6;
                }
                for (; i < 6; i++)
                {
                    drawSprite(3198, iconX, 124, 6, 5, false, -1);
                    iconX += 6;
                }
            }
            break;
        default:
            break;
        }
        clipHeight = VIEW_HEIGHT;
        if (messageId != -1 && gameMode == MODE_PLAY)
        {
            messageTicks++;
            if (messageTicks > 30)
            {
                messageId = -1;
                return;
            }
            resetClip();
            final int textWidth = MenuScreen.font.stringWidth(MenuScreen.getText(messageId)) + 6;
            screenGraphics.setColor(0xF0F090);
            screenGraphics.fillRect(WIDTH - textWidth >> 1, 4, textWidth, MenuScreen.lineHeight + 2);
            screenGraphics.setColor(0);
            screenGraphics.drawRect((WIDTH - textWidth >> 1) - 1, 3, textWidth + 1, MenuScreen.lineHeight + 3);
            if ((messageTicks & 2) == 0)
            {
                screenGraphics.drawString(MenuScreen.decodedText, 64, 5, 17);
            }
        }
    }

    private static void drawEnergyBar()
    {
        final int barWidth = energyBarValue >> 8;
        final int green = (barWidth << 1) + 40;
        screenGraphics.setColor(255 - green, green, 0);
        screenGraphics.fillRect(21, 108, barWidth, 4);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(21 + barWidth, 108, 86 - barWidth, 4);
    }

    private static void loadWorldBounds()
    {
        final int base = levelIndex << 2;
        minX = tileData[4678 + base] << 4;
        minY = tileData[4678 + base + 1] << 4;
        maxX = tileData[4678 + base + 2] << 4;
        maxY = tileData[4678 + base + 3] << 4;
    }

    private static void resetSwitches()
    {
        for (int i = 0; i < 4; i++)
        {
            final byte switchX = tileData[triggerBase + i * 12 + 0];
            final int switchY = tileData[triggerBase + i * 12 + 1] - 3;
            tileIds[switchY * mapCols + mapLayerOffset + switchX] = 17;
            redrawTiles(-1, -1, switchX, switchY, 1, 1);
            triggerActive[i] = true;
        }
        stageCounter = 1;
    }

    private static void enterRegion(int regionPtr)
    {
        if (regionPtr == 578)
        {
            pendingScriptPtr = 4063;
        }
        else if (regionPtr == 590)
        {
            pendingScriptPtr = 4082;
        }
        else if (regionPtr == 614)
        {
            pendingScriptPtr = 4110;
        }
        if (tileData[regionPtr + 11] != -1 || !inRegion)
        {
            if (inRegion && !challengeMode)
            {
                if (lockedTarget != -1 && objType[lockedTarget] == 12)
                {
                    spawnCount = 1;
                }
                else
                {
                    spawnCount = 0;
                }
                byte next;
                for (byte cur = listHead; cur != -1; cur = next)
                {
                    next = nextLink[cur];
                    if (objType[cur] == 12 && lockedTarget != cur)
                    {
                        freeObject(cur);
                    }
                }
                activeScripts = spawnCount;
            }
            inRegion = true;
            regionOriginX = tileData[regionPtr + 6];
            regionOriginY = tileData[regionPtr + 7];
            regionWidth = tileData[regionPtr + 8];
            regionHeight = tileData[regionPtr + 9];
            regionLeft = regionOriginX << 12;
            regionRight = regionLeft + (regionWidth << 12);
            regionRight -= 256;
            regionTop = regionOriginY << 12;
            regionBottom = regionTop + (regionHeight << 12);
            regionBottom -= 256;
            regionFlags = new byte[regionHeight][regionWidth];
            updateRegionFlags();
            regionHintShown = false;
            firstRegion = tileData[regionPtr + 4];
            regionCursor = firstRegion;
            lastRegion = tileData[regionPtr + 5];
            for (int spawner = firstRegion; spawner <= lastRegion; spawner++)
            {
                initSpawnScript(spawner);
            }
            rewardTileX = tileData[regionPtr + 10];
            if (rewardTileX != 0)
            {
                rewardTileY = tileData[regionPtr + 11];
            }
        }
        regionCount = (byte) (lastRegion - firstRegion + 1);
    }

    private static void initSpawnScript(int spawner)
    {
        int scriptNumber = tileData[scriptBase + spawner * 5 + 3];
        int ptr = 4121;
        for (; scriptNumber > 0; scriptNumber--)
        {
            do
            {
                ptr++;
            }
            while (tileData[ptr] != -1);
            ptr++;
        }
        scriptOffsets[spawner] = ptr;
        for (; tileData[ptr] != -1; ptr++)
        {
            activeScripts++;
        }
    }

    private static void updateRegions()
    {
        if (regionCount <= 0)
        {
            return;
        }
        int lastSpawned = -1;
        for (int i = 0; i < regionCount; i++)
        {
            if (scriptOffsets[regionCursor] >= 0)
            {
                final int spawnerPtr = scriptBase + regionCursor * 5;
                final byte command;
                if ((command = tileData[scriptOffsets[regionCursor]]) == 4)
                {
                    turretsActive = true;
                    onEnemyRemoved();
                    advanceSpawnScript(regionCursor);
                    lastSpawned = regionCursor;
                }
                else if (spawnCount < 4)
                {
                    lastSpawned = regionCursor;
                    final byte obj = allocObject();
                    posX[obj] = tileData[spawnerPtr];
                    if (posX[obj] < 0)
                    {
                        posX[obj] <<= 12;
                        posX[obj] = -posX[obj];
                        posX[obj] -= 2048;
                    }
                    else
                    {
                        posX[obj] <<= 12;
                    }
                    posY[obj] = tileData[spawnerPtr + 1];
                    posY[obj] <<= 12;
                    angle[obj] = tileData[spawnerPtr + 2];
                    homeX[obj] = (short) regionCursor;
                    if (command == 5)
                    {
                        objType[obj] = 14;
                        hp[obj] = 2;
                        posX[obj] = playerX;
                        posY[obj] = playerY;
                        offsetY[obj] = -61440;
                        onEnemyRemoved();
                        advanceSpawnScript(regionCursor);
                    }
                    else
                    {
                        spawnCount++;
                        hp[obj] = -1;
                        objType[obj] = 12;
                        aiState[obj] = 14;
                        timer[obj] = 16;
                        scriptOffsets[regionCursor] = -scriptOffsets[regionCursor];
                        if (command == 1)
                        {
                            flags[obj] |= 8;
                        }
                    }
                    // open the spawner door
                    switch (tileData[spawnerPtr + 4])
                    {
                    case 0:
                        redrawTiles(40, 68, tileData[spawnerPtr] - 1, tileData[spawnerPtr + 1], 2, 2);
                        break;
                    case 1:
                        redrawTiles(15, 84, tileData[spawnerPtr] - 1, tileData[spawnerPtr + 1], 2, 2);
                        break;
                    case 2:
                        posX[obj] += 2048;
                        redrawTiles(34, 83, tileData[spawnerPtr] - 1, tileData[spawnerPtr + 1], 3, 3);
                        break;
                    case 20:
                        redrawTiles(20, 8, tileData[spawnerPtr] - 1, tileData[spawnerPtr + 1], 2, 2);
                        break;
                    case 21:
                        posX[obj] += 2048;
                        redrawTiles(20, 3, tileData[spawnerPtr] - 1, tileData[spawnerPtr + 1], 3, 3);
                        break;
                    default:
                        break;
                    }
                }
            }
            if (regionCursor == lastRegion)
            {
                regionCursor = firstRegion;
            }
            else
            {
                regionCursor++;
            }
        }
        if (lastSpawned == lastRegion)
        {
            regionCursor = firstRegion;
            return;
        }
        if (lastSpawned != -1)
        {
            regionCursor = lastSpawned + 1;
        }
    }

    private static void advanceSpawnScript(int spawner)
    {
        scriptOffsets[spawner]++;
        if (tileData[scriptOffsets[spawner]] == -1)
        {
            scriptOffsets[spawner] = -1;
        }
    }

    private static void findAnimatedTiles()
    {
        animatedTileCount = 0;
        if (!challengeMode)
        {
            final int colStart = minX >> 4;
            final int colEnd = maxX >> 4;
            final int rowStart = minY >> 4;
            final int rowEnd = maxY >> 4;
            final byte[] types = animatedTileTypes[levelIndex];
            for (int t = 0; t < types.length; t++)
            {
                for (int row = rowStart; row < rowEnd; row++)
                {
                    for (int col = colStart; col < colEnd; col++)
                    {
                        for (int layer = 0; layer <= mapRows; layer += mapRows)
                        {
                            if (tileIds[(row + layer) * mapCols + col] == types[t] && animatedTileCount < 30)
                            {
                                final int index = animatedTileCount << 2;
                                animatedTiles[index] = (byte) col;
                                animatedTiles[index + 1] = (byte) row;
                                animatedTiles[index + 2] = (byte) layer;
                                animatedTiles[index + 3] = types[t];
                                animatedTileCount++;
                            }
                        }
                    }
                }
            }
        }
    }

    private static void animateTiles()
    {
        final int camCol = cameraX >> 4;
        final int camRow = cameraY >> 4;
        final int phase = frameTicks >> 2;
        for (int i = 0; i < animatedTileCount; i++)
        {
            final int index = i << 2;
            byte col;
            int dx;
            byte row;
            int dy;
            if ((dx = (col = animatedTiles[index]) - camCol) >= 0 && dx < 17
                    && (dy = (row = animatedTiles[index + 1]) - camRow) >= 0 && dy < 14)
            {
                final int rowBase = (row + animatedTiles[index + 2]) * mapCols;
                switch (animatedTiles[index + 3])
                {
                case 68:
                    tileIds[rowBase + col] = (byte) (68 + (phase & 1));
                    redrawTiles(-1, -1, col, row, 1, 1);
                    break;
                case 69:
                    tileIds[rowBase + col] = (byte) (68 + tileData[4724 + (phase & 0xf)]);
                    redrawTiles(-1, -1, col, row, 1, 1);
                    break;
                case 117:
                    if ((frameTicks & 0x10) != 0)
                    {
                        tileIds[rowBase + col] = 55;
                    }
                    else
                    {
                        tileIds[rowBase + col] = 117;
                    }
                    redrawTiles(-1, -1, col, row, 1, 1);
                    break;
                default:
                    break;
                }
            }
        }
    }

    private static void clearMapItems(int left, int top, int width, int height)
    {
        for (int i = 0; i < animatedTileCount; i++)
        {
            int index = i << 2;
            int dx;
            int dy;
            if ((dx = animatedTiles[index] - left) >= 0 && dx < width
                    && (dy = animatedTiles[index + 1] - top) >= 0 && dy < height)
            {
                for (int j = index + 4; j < animatedTileCount << 2; j++)
                {
                    animatedTiles[index] = animatedTiles[j];
                    index++;
                }
                animatedTileCount--;
                i--;
            }
        }
    }

    private static int facingFromAngle(byte obj)
    {
        final int octant;
        if ((octant = (angle[obj] + 32 & 0x1ff) >> 6) > 0 && octant < 4)
        {
            flags[obj] |= 1;
        }
        else
        {
            flags[obj] &= ~1;
        }
        return animFrames[octant];
    }

    private static void fireBullet(byte shooter, int shotAngle)
    {
        final byte shot = allocObject();
        velX[shot] = (short) lookupSin(shotAngle);
        velY[shot] = (short) lookupCos(shotAngle);
        posX[shot] = posX[shooter] + velX[shot];
        posY[shot] = posY[shooter] + velY[shot];
        offsetY[shot] = -3584;
        frame[shot] = (byte) ((528 - shotAngle & 0x1ff) >> 6);
        if (frame[shot] > 4)
        {
            frame[shot] = (byte) (8 - frame[shot]);
            flags[shot] |= 1;
        }
        objType[shot] = 13;
    }

    private static void updateEnemy(byte obj)
    {
        if (obj == lockedTarget)
        {
            frame[obj] = 29;
            if (state != 12)
            {
                posX[obj] = playerX;
                posY[obj] = playerY + 1;
                return;
            }
        }
        else
        {
            switch (aiState[obj])
            {
            case 2:
            {
                // dying: flicker, then either drop the region reward or vanish
                byte tick = aiTimer[obj];
                aiTimer[obj]++;
                if (tick < 21)
                {
                    if (tick > 2)
                    {
                        if (tick > 12 && (tick & 1) != 0)
                        {
                            flags[obj] &= ~2;
                            return;
                        }
                        tick = 2;
                    }
                    frame[obj] = (byte) (tick + 26);
                    return;
                }
                spawnCount--;
                onEnemyRemoved();
                if (activeScripts == 0 && rewardTileX != 0)
                {
                    posX[obj] = (rewardTileX << 12) + 2048;
                    posY[obj] = (rewardTileY << 12) + 3840;
                    objType[obj] = 4;
                    frame[obj] = 3;
                    timer[obj] = 0;
                    velX[obj] = 0;
                    velY[obj] = (short) (frame[obj] + 3);
                    if (checkpoint == 0)
                    {
                        showMessageOnce(7);
                        return;
                    }
                    break;
                }
                freeObject(obj);
                break;
            }
            case 7:
            case 23:
            {
                final int distance;
                if ((distance = distanceToPlayer(posX[obj], posY[obj])) < 8192)
                {
                    addTarget(obj, (short) 5632);
                }
                int wayX = homeX[obj] << 8;
                int wayY = homeY[obj] << 8;
                final int wayDistance;
                if ((wayDistance = distanceToPlayer(wayX, wayY)) > 20480 || wayDistance < 10240)
                {
                    pickWaypoint(obj);
                    wayX = homeX[obj] << 8;
                    wayY = homeY[obj] << 8;
                }
                if (hp[obj] == -1)
                {
                    updateEnemyAttack(obj);
                    return;
                }
                angle[obj] = angleBetween(posX[obj], posY[obj], wayX, wayY);
                setWalkFrame(obj, facingFromAngle(obj));
                if (lastDistance < 1280)
                {
                    aiTimer[obj] = 0;
                    aiState[obj] = 10;
                    timer[obj] = 10;
                    return;
                }
                int speed;
                if (aiState[obj] == 23)
                {
                    timer[obj]--;
                    if (timer[obj] == 0 || distance > 12800)
                    {
                        aiState[obj] = 7;
                    }
                    if ((flags[obj] & 8) == 0)
                    {
                        speed = 384;
                    }
                    else
                    {
                        speed = 512;
                    }
                }
                else
                {
                    speed = 640;
                }
                int nextX;
                if ((nextX = posX[obj] + (lookupSin(angle[obj]) * speed >> 10)) < regionLeft)
                {
                    nextX = regionLeft;
                }
                else if (nextX > regionRight)
                {
                    nextX = regionRight;
                }
                int cellX = (nextX >> 12) - regionOriginX;
                final int cellY = (posY[obj] >> 12) - regionOriginY;
                if ((regionFlags[cellY][cellX] & 1) == 0)
                {
                    posX[obj] = nextX;
                }
                else
                {
                    cellX = (posX[obj] >> 12) - regionOriginX;
                }
                int nextY;
                if ((nextY = posY[obj] + (lookupCos(angle[obj]) * speed >> 10)) < regionTop)
                {
                    nextY = regionTop;
                }
                else if (nextY > regionBottom)
                {
                    nextY = regionBottom;
                }
                final int nextCellY = (nextY >> 12) - regionOriginY;
                if ((regionFlags[nextCellY][cellX] & 1) == 0)
                {
                    posY[obj] = nextY;
                }
                return;
            }
            case 10:
                updateEnemyAttack(obj);
                return;
            case 14:
            {
                // walking out of the spawner door
                switch (angle[obj])
                {
                case 0:
                    posY[obj] -= 640;
                    break;
                case 2:
                    posX[obj] += 640;
                    break;
                case 4:
                    posY[obj] += 640;
                    break;
                case 6:
                    posX[obj] -= 640;
                    break;
                default:
                    break;
                }
                final byte walkDir = animFrames[angle[obj]];
                if (angle[obj] == 2)
                {
                    flags[obj] |= 1;
                }
                setWalkFrame(obj, walkDir);
                if (timer[obj] == 0)
                {
                    if (isInsideRegion(obj))
                    {
                        releaseSpawner(homeX[obj]);
                        pickWaypoint(obj);
                        aiState[obj] = 7;
                        return;
                    }
                    break;
                }
                timer[obj]--;
                return;
            }
            case 15:
            {
                // thrown through the air
                int airFrame;
                if ((airFrame = aiTimer[obj] >> 2) > 2)
                {
                    airFrame = 2;
                }
                frame[obj] = (byte) (26 + airFrame);
                posX[obj] += velX[obj];
                posY[obj] += velY[obj];
                offsetY[obj] += offsetVelocity[obj];
                offsetVelocity[obj] += 384;
                if (homeX[obj] == 1)
                {
                    checkTriggerHits(obj);
                }
                if (touchesSolid(obj))
                {
                    switch (levelIndex)
                    {
                    case 0:
                    case 2:
                        if (hazardFlag)
                        {
                            score += 100;
                            aiState[obj] = 17;
                            timer[obj] = 6;
                            offsetVelocity[obj] = 0;
                            frame[obj] = 31;
                            MenuScreen.playSound(8);
                        }
                        bounceOffWall(obj);
                        break;
                    default:
                        bounceOffWall(obj);
                        break;
                    }
                }
                if (homeX[obj] == 1 && offsetY[obj] < 2048)
                {
                    knockNearby(obj, 4096);
                }
                if (offsetY[obj] > 0)
                {
                    offsetY[obj] = 0;
                    if (aiState[obj] != 17)
                    {
                        offsetVelocity[obj] = (short) (-offsetVelocity[obj] >> 2);
                        velX[obj] -= velX[obj] / 3;
                        velY[obj] -= velY[obj] / 3;
                        hp[obj]--;
                        if (hp[obj] == 0)
                        {
                            if ((flags[obj] & 8) != 0)
                            {
                                score += 100;
                            }
                            else
                            {
                                score += 50;
                            }
                            aiState[obj] = 2;
                            aiTimer[obj] = 12;
                        }
                    }
                }
                aiTimer[obj]++;
                return;
            }
            case 17:
                if ((timer[obj] & 1) == 0)
                {
                    frame[obj] = 31;
                }
                else
                {
                    frame[obj] = 28;
                }
                offsetY[obj] += offsetVelocity[obj];
                if (offsetY[obj] > 0)
                {
                    offsetY[obj] = 0;
                }
                else
                {
                    offsetVelocity[obj] += 192;
                }
                if (timer[obj] > 0)
                {
                    timer[obj]--;
                    return;
                }
                aiState[obj] = 2;
                aiTimer[obj] = 21;
                return;
            default:
                break;
            }
        }
    }

    private static void setWalkFrame(byte obj, int direction)
    {
        aiTimer[obj] = (byte) (aiTimer[obj] + 1 & 3);
        final byte base;
        if ((base = turnOffsets[direction]) != 0 && base != 14)
        {
            frame[obj] = (byte) (base + aiTimer[obj]);
            return;
        }
        if (aiTimer[obj] > 1)
        {
            flags[obj] |= 1;
        }
        frame[obj] = (byte) (base + (aiTimer[obj] & 1));
    }

    private static void onEnemyRemoved()
    {
        activeScripts--;
        if (activeScripts == 0)
        {
            inRegion = false;
            regionFlags = null;
            if (!challengeMode)
            {
                messageId = 33;
                messageTicks = 0;
            }
            if (pendingScriptPtr != -1)
            {
                extinguishTiles(pendingScriptPtr);
            }
        }
    }

    private static void bounceOffWall(byte obj)
    {
        if (velX[obj] < 0)
        {
            posX[obj] = (posX[obj] & 0xfff000) + 4096;
        }
        else if (velX[obj] > 0)
        {
            posX[obj] = (posX[obj] & 0xfff000) - 256;
        }
        if (velY[obj] < 0)
        {
            posY[obj] = (posY[obj] & 0xfff000) + 4096;
        }
        else if (velY[obj] > 0)
        {
            posY[obj] = (posY[obj] & 0xfff000) - 256;
        }
        velX[obj] >>= 1;
        velY[obj] >>= 1;
        velX[obj] = (short) -velX[obj];
        velY[obj] = (short) -velY[obj];
    }

    private static void updateEnemyAttack(byte obj)
    {
        final int sightAngle;
        if ((sightAngle = lineOfSightAngle(posX[obj], posY[obj])) != -1)
        {
            angle[obj] = (short) sightAngle;
        }
        final int baseFrame = facingFromAngle(obj) << 1;
        frame[obj] = (byte) (baseFrame + 16);
        if (sightAngle == -1)
        {
            pickWaypoint(obj);
            if (hp[obj] != -1)
            {
                aiState[obj] = 7;
                aiTimer[obj] = 0;
                return;
            }
        }
        else if (lastDistance < 22528 && lastDistance > 8192)
        {
            if ((flags[obj] & 8) == 0)
            {
                aiTimer[obj]++;
                if ((aiTimer[obj] & 1) == 0)
                {
                    drainEnergy(10);
                    return;
                }
            }
            else
            {
                timer[obj]--;
                if (timer[obj] == 0)
                {
                    fireBullet(obj, angle[obj]);
                    timer[obj] = 45;
                    return;
                }
            }
        }
        else if (aiState[obj] == 10)
        {
            if (lastDistance <= 10240)
            {
                aiState[obj] = 23;
                timer[obj] = 20;
                return;
            }
            aiState[obj] = 7;
            aiTimer[obj] = 0;
            pickWaypoint(obj);
        }
    }

    // angle towards the player, or -1 if a wall blocks the line of sight
    private static int lineOfSightAngle(int x, int y)
    {
        boolean blocked = false;
        final short targetAngle = angleBetween(x, y, playerX, playerY);
        int dx;
        if ((dx = x - playerX >> 12) < 0)
        {
            dx = -dx;
        }
        int dy;
        if ((dy = y - playerY >> 12) < 0)
        {
            dy = -dy;
        }
        int steps;
        if (dx > dy)
        {
            steps = dx;
        }
        else
        {
            steps = dy;
        }
        final int stepX = lookupSin(targetAngle) << 2;
        final int stepY = lookupCos(targetAngle) << 2;
        do
        {
            x += stepX;
            y += stepY;
            final byte cellFlags;
            if (((cellFlags = tileFlagsTable[tileIds[(y >> 12) * mapCols + (x >> 12)] & 0xff]) & 0x80) == 0)
            {
                blocked = (cellFlags & 0x11) != 0;
            }
            steps--;
        }
        while (!blocked && steps > 0);
        if (blocked)
        {
            return -1;
        }
        return targetAngle;
    }

    private static int distanceToPlayer(int x, int y)
    {
        int dx;
        if ((dx = playerX - x) < 0)
        {
            dx = -dx;
        }
        int dy;
        if ((dy = playerY - y) < 0)
        {
            dy = -dy;
        }
        if (dy > dx)
        {
            return dy + (dx >> 2);
        }
        return dx + (dy >> 2);
    }

    private static int distanceBetween(int x1, int y1, int x2, int y2)
    {
        int dx;
        if ((dx = x1 - x2) < 0)
        {
            dx = -dx;
        }
        int dy;
        if ((dy = y1 - y2) < 0)
        {
            dy = -dy;
        }
        if (dy > dx)
        {
            return dy + (dx >> 2);
        }
        return dx + (dy >> 2);
    }

    private static void pickWaypoint(byte obj)
    {
        final int startDir = (angleBetween(posX[obj], posY[obj], playerX, playerY) + 288 & 0x1ff) >> 6;
        byte dir = (byte) startDir;
        if (hp[obj] != -1)
        {
            // release the cells reserved around the previous waypoint
            final int oldCol = (homeX[obj] >> 4) - regionOriginX;
            final int oldRow = (homeY[obj] >> 4) - regionOriginY;
            for (int rowOffset = -1; rowOffset < 2; rowOffset++)
            {
                int row;
                if ((row = rowOffset + oldRow) >= 0 && row < regionHeight)
                {
                    for (int colOffset = -1; colOffset < 2; colOffset++)
                    {
                        int col;
                        if ((col = colOffset + oldCol) >= 0 && col < regionWidth)
                        {
                            regionFlags[row][col] &= 0xfd;
                        }
                    }
                }
            }
        }
        int turn;
        if ((turn = nextRandom() & 1) == 0)
        {
            turn--;
        }
        do
        {
            int candX;
            if ((candX = directionOffsets[dir][0] + playerX) > regionLeft && candX < regionRight)
            {
                final int cellX = candX >> 12;
                int candY;
                if ((candY = directionOffsets[dir][1] + playerY) > regionTop && candY < regionBottom)
                {
                    final int cellY = candY >> 12;
                    final int col = cellX - regionOriginX;
                    final int row = cellY - regionOriginY;
                    if (regionFlags[row][col] == 0)
                    {
                        final int pixelX = (cellX << 4) + 8;
                        final int pixelY = (cellY << 4) + 8;
                        final int distance;
                        if ((distance = distanceBetween(pixelX << 8, pixelY << 8, playerX, playerY)) < 20480 && distance > 10240
                                && lineOfSightAngle(pixelX << 8, pixelY << 8) != -1)
                        {
                            angle[obj] = angleBetween(posX[obj], posY[obj], playerX, playerY);
                            homeX[obj] = (short) pixelX;
                            homeY[obj] = (short) pixelY;
                            for (int rowOffset = -1; rowOffset < 2; rowOffset++)
                            {
                                int reserveRow;
                                if ((reserveRow = rowOffset + row) >= 0 && reserveRow < regionHeight)
                                {
                                    for (int colOffset = -1; colOffset < 2; colOffset++)
                                    {
                                        int reserveCol;
                                        if ((reserveCol = colOffset + col) >= 0 && reserveCol < regionWidth)
                                        {
                                            regionFlags[reserveRow][reserveCol] |= 2;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }
            if ((dir = (byte) (dir + turn & 7)) == startDir)
            {
                dir = -1;
            }
        }
        while (dir != -1);
        hp[obj] = (short) dir;
    }

    private static boolean isInsideRegion(byte obj)
    {
        if (posX[obj] < regionLeft)
        {
            return false;
        }
        if (posX[obj] > regionRight)
        {
            return false;
        }
        if (posY[obj] < regionTop)
        {
            return false;
        }
        if (posY[obj] < regionBottom)
        {
            return true;
        }
        return false;
    }

    // angle 0..511 from one point to another; also stores the approximate distance in lastDistance
    private static short angleBetween(int fromX, int fromY, int toX, int toY)
    {
        int dx = toX - fromX;
        int dy = toY - fromY;
        int octant;
        int fraction;
        try
        {
            if (dx == 0 && dy == 0)
            {
                octant = 0;
                fraction = 0;
            }
            else if (dx > 0)
            {
                if (dy > 0)
                {
                    if (dx < dy)
                    {
                        octant = 1;
                        fraction = 256 - dx / (dy >> 8);
                    }
                    else
                    {
                        octant = 0;
                        fraction = dy / (dx >> 8);
                    }
                }
                else
                {
                    dy = -dy;
                    if (dx < dy)
                    {
                        octant = 6;
                        fraction = dx / (dy >> 8);
                    }
                    else
                    {
                        octant = 7;
                        fraction = 256 - dy / (dx >> 8);
                    }
                }
            }
            else
            {
                dx = -dx;
                if (dy > 0)
                {
                    if (dx < dy)
                    {
                        octant = 2;
                        fraction = dx / (dy >> 8);
                    }
                    else
                    {
                        octant = 3;
                        fraction = 256 - dy / (dx >> 8);
                    }
                }
                else
                {
                    dy = -dy;
                    if (dx < dy)
                    {
                        octant = 5;
                        fraction = 256 - dx / (dy >> 8);
                    }
                    else
                    {
                        octant = 4;
                        fraction = dy / (dx >> 8);
                    }
                }
            }
        }
        catch (ArithmeticException e)
        {
            fraction = 0;
            if (dx < 256)
            {
                if (toY > fromY)
                {
                    octant = 0;
                }
                else
                {
                    octant = 4;
                }
            }
            else if (toX > toY)
            {
                octant = 2;
            }
            else
            {
                octant = 6;
            }
        }
        if (dx > dy)
        {
            lastDistance = dx + (dy >> 2);
        }
        else
        {
            lastDistance = dy + (dx >> 2);
        }
        return (short) ((fraction + (octant << 8) >> 2) + 128 & 0x1ff);
    }

    private static void initDirections()
    {
        directionOffsets = new int[8][2];
        for (int i = 0; i < 8; i++)
        {
            directionOffsets[i][0] = lookupSin(i << 6) * 15360;
            directionOffsets[i][0] >>= 10;
            directionOffsets[i][1] = lookupCos(i << 6) * 15360;
            directionOffsets[i][1] >>= 10;
        }
    }

    // bubble-sorts the object list by y so nearer objects are drawn last
    private static void sortObjects(int maxPasses)
    {
        int passes = 0;
        boolean swapped;
        do
        {
            swapped = false;
            byte cur = listHead;
            byte prev = -1;
            byte next;
            do
            {
                if ((next = nextLink[cur]) != -1)
                {
                    if (objType[cur] >= 0 && posY[cur] <= posY[next] || objType[next] < 0)
                    {
                        prev = cur;
                        cur = next;
                    }
                    else
                    {
                        swapped = true;
                        final byte after = nextLink[next];
                        nextLink[next] = cur;
                        nextLink[cur] = after;
                        if (prev == -1)
                        {
                            listHead = next;
                        }
                        else
                        {
                            nextLink[prev] = next;
                        }
                        prev = next;
                    }
                }
            }
            while (next != -1);
            passes++;
        }
        while (swapped && passes < maxPasses);
    }

    private static void applyShockwave(byte obj)
    {
        final int halfX = posX[obj] - playerX >> 1;
        final int halfY = posY[obj] - playerY >> 1;
        spawnDust(halfX + playerX, halfY + playerY - 4096, 0);
        switch (objType[obj])
        {
        case 5:
            killObject(obj);
            break;
        case 12:
            launchObject(obj, (short) 1280, (short) -768, facing);
            homeX[obj] = 0;
            MenuScreen.playSound(7);
            return;
        default:
            break;
        }
    }

    // direction -1 means force is an angle; otherwise force is the speed along the direction
    private static void launchObject(int obj, short force, short lift, int direction)
    {
        if (direction == -1)
        {
            final short heading = (short) (force + 256 & 0x1ff);
            velX[obj] = (short) lookupSin(heading);
            velY[obj] = (short) lookupCos(heading);
        }
        else
        {
            velX[obj] = 0;
            velY[obj] = 0;
            if (direction == 0)
            {
                velY[obj] = (short) -force;
            }
            else if (direction == 2)
            {
                velX[obj] = force;
            }
            else if (direction == 4)
            {
                velY[obj] = force;
            }
            else
            {
                velX[obj] = (short) -force;
            }
        }
        offsetVelocity[obj] = lift;
        if (objType[obj] == 12)
        {
            if (aiState[obj] == 14)
            {
                releaseSpawner(homeX[obj]);
            }
            aiTimer[obj] = 0;
            frame[obj] = 26;
            hp[obj] = 3;
            homeY[obj] = 0;
            if (direction != -1)
            {
                angle[obj] = (short) direction;
            }
            if (facing > 2)
            {
                flags[obj] |= 1;
            }
            else
            {
                flags[obj] &= ~1;
            }
        }
        aiState[obj] = 15;
    }

    private static void addTarget(byte obj, short range)
    {
        if (largeForm && pendingTargetCount < pendingTargets.length)
        {
            pendingTargets[pendingTargetCount] = obj;
            pendingRanges[pendingTargetCount] = range;
            pendingTargetCount++;
        }
    }

    private static void knockNearby(byte obj, int radius)
    {
        for (byte cur = listHead; cur != -1; cur = nextLink[cur])
        {
            if (cur != obj && distanceBetween(posX[cur], posY[cur], posX[obj], posY[obj]) < radius)
            {
                switch (objType[cur])
                {
                case 5:
                    if (timer[cur] == 0)
                    {
                        killObject(cur);
                    }
                    break;
                case 12:
                    if (aiState[cur] != 7 && aiState[cur] != 10)
                    {
                        break;
                    }
                    launchObject(cur, (short) 256, (short) -112, angle[obj]);
                    homeX[cur] = 0;
                    MenuScreen.playSound(0);
                    if (objType[obj] == 12)
                    {
                        score += comboBonus;
                        comboBonus *= 3;
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }

    private static void hitSwitch(int trig, int index, boolean force)
    {
        hitCounter++;
        if (hitCounter >= 3 || force)
        {
            hitCounter = 0;
            runScript(trig, true);
            triggerActive[index] = false;
            MenuScreen.playSound(1);
        }
    }

    private static void hitBreakable(int trig, int index, boolean force)
    {
        hitCounter++;
        if (hitCounter < 3 && !force)
        {
            MenuScreen.playSound(3);
            return;
        }
        hitCounter = 0;
        spawnExplosion(tileData[trig + 0] << 12, tileData[trig + 1] << 12, 32, 32, 10, true, false);
        triggerDelay = 10;
        pendingTrigger = trig;
        triggerActive[index] = false;
        score += 250;
    }

    // closes the spawner door and resumes its script
    private static void releaseSpawner(short spawner)
    {
        final int spawnerPtr = spawner * 5 + scriptBase;
        switch (tileData[spawnerPtr + 4])
        {
        case 0:
            redrawTiles(20, 30, tileData[spawnerPtr] - 1, tileData[spawnerPtr + 1], 2, 2);
            break;
        case 1:
            redrawTiles(21, 78, tileData[spawnerPtr] - 1, tileData[spawnerPtr + 1], 2, 2);
            break;
        case 2:
            redrawTiles(45, 80, tileData[spawnerPtr] - 1, tileData[spawnerPtr + 1], 3, 3);
            break;
        case 20:
            redrawTiles(20, 10, tileData[spawnerPtr] - 1, tileData[spawnerPtr + 1], 2, 2);
            break;
        case 21:
            redrawTiles(20, 0, tileData[spawnerPtr] - 1, tileData[spawnerPtr + 1], 3, 3);
            break;
        default:
            break;
        }
        scriptOffsets[spawner] = -scriptOffsets[spawner] + 1;
        if (tileData[scriptOffsets[spawner]] == -1)
        {
            scriptOffsets[spawner] = -1;
        }
    }

    private static void advanceMessagePage()
    {
        if (consumeKey(2560))
        {
            if (messageLine + 2 >= MenuScreen.textLines.size())
            {
                if (!cameraPanPending)
                {
                    nextMessage();
                    return;
                }
            }
            else
            {
                messageLine += 2;
            }
        }
    }

    private static void loadResources()
    {
        final DataInputStream tileStream = new DataInputStream(Hulk.canvas.getClass().getResourceAsStream("/x"));
        try
        {
            tileData = new byte[4740];
            for (int i = 0; i < 4740; i++)
            {
                tileData[i] = tileStream.readByte();
            }
            tileStream.close();
        }
        catch (Exception e)
        {
        }
        final DataInputStream sineStream = new DataInputStream(Hulk.canvas.getClass().getResourceAsStream("/y"));
        try
        {
            sineTable = new short[157];
            for (int i = 0; i < 157; i++)
            {
                sineTable[i] = sineStream.readShort();
            }
            sineStream.close();
        }
        catch (Exception e)
        {
        }
    }

    private static void spawnDust(int x, int y, int size)
    {
        final byte dust = allocObject();
        objType[dust] = -10;
        if (size == 0)
        {
            frame[dust] = (byte) (nextRandom() & 1);
        }
        else
        {
            frame[dust] = (byte) size;
        }
        posX[dust] = x;
        posY[dust] = y;
    }

    private static void igniteTiles(int ptr)
    {
        if (pendingScriptPtr == -1)
        {
            pendingScriptPtr = ptr;
            while (tileData[ptr] != -1)
            {
                final byte col = tileData[ptr];
                ptr++;
                final byte row = tileData[ptr];
                ptr++;
                tileIds[row * mapCols + col] = 68;
                final int index = animatedTileCount << 2;
                animatedTiles[index] = col;
                animatedTiles[index + 1] = row;
                animatedTiles[index + 2] = 0;
                animatedTiles[index + 3] = 68;
                animatedTileCount++;
            }
        }
    }

    private static void extinguishTiles(int ptr)
    {
        while (tileData[ptr] != -1)
        {
            final byte col = tileData[ptr];
            ptr++;
            final byte row = tileData[ptr];
            ptr++;
            tileIds[row * mapCols + col] = 70;
            redrawTiles(-1, -1, col, row, 1, 1);
            clearMapItems(col, row, 1, 1);
        }
        pendingScriptPtr = -1;
    }

    private static void saveCheckpoint()
    {
        MenuScreen.savedCheckpoint = (byte) checkpoint;
        powered = largeForm;
        messageId = 34;
        messageTicks = 0;
        if (energy < 11008)
        {
            energy = 11008;
        }
        MenuScreen.savedEnergy = (byte) (energy >> 9);
        MenuScreen.savedLevel = (byte) levelIndex;
        MenuScreen.saveRecords();
    }

    // applies the map changes of triggers already passed before a checkpoint
    private static void skipTriggers(int count)
    {
        for (int i = 0; i < count; i++)
        {
            if (triggerActive[i])
            {
                triggerActive[i] = false;
                final int trig = triggerBase + i * 12;
                switch (tileData[trig + 10])
                {
                case 0:
                {
                    final byte doorX = tileData[trig + 0];
                    final int doorY = tileData[trig + 1] - 2;
                    tileIds[doorY * mapCols + doorX] = 55;
                    clearMapItems(doorX, doorY, 1, 1);
                    runScript(trig, false);
                    continue;
                }
                case 1:
                case 5:
                    break;
                case 6:
                case 10:
                {
                    final byte tx = tileData[trig + 0];
                    final byte ty = tileData[trig + 1];
                    tileIds[ty * mapCols + tx + 1] = 105;
                }
                    // fall through
                case 7:
                case 11:
                {
                    final byte tx = tileData[trig + 0];
                    final byte ty = tileData[trig + 1];
                    tileIds[ty * mapCols + tx] = 105;
                    break;
                }
                default:
                    continue;
                }
                runScript(trig, false);
            }
        }
    }

    private static void showEndScreen(int titleId)
    {
        MenuScreen.beginMenu((byte) 4);
        MenuScreen.addItem(titleId, false);
        MenuScreen.addTextItem(MenuScreen.getText(17) + " " + score, false);
        if (MenuScreen.timeOverride != 0L)
        {
            int remaining;
            if ((remaining = (int) (120L - MenuScreen.timeOverride)) < 0 || energy == 0)
            {
                remaining = 0;
            }
            final int timeBonus = remaining * 250;
            MenuScreen.addTextItem(MenuScreen.getText(113) + " " + timeBonus, false);
            score += timeBonus;
            MenuScreen.addTextItem(MenuScreen.getText(114) + " " + score, false);
        }
        MenuScreen.addItem(21, true);
        drawSoftKeys(0, -1);
    }

    private static void updateRegionFlags()
    {
        if (regionFlags != null)
        {
            int solidMask = 0x11;
            if (levelIndex != 3 && levelIndex != 8)
            {
                solidMask = 0x13;
            }
            for (int row = 0; row < regionHeight; row++)
            {
                for (int col = 0; col < regionWidth; col++)
                {
                    if ((tileFlagsTable[tileIds[(row + regionOriginY) * mapCols + col + regionOriginX] & 0xff] & solidMask) != 0)
                    {
                        regionFlags[row][col] |= 1;
                    }
                    else
                    {
                        regionFlags[row][col] &= 0xfe;
                    }
                }
            }
        }
    }

    private static void drawSoftKeys(int leftId, int rightId)
    {
        if (leftId == -1)
        {
            if (largeForm)
            {
                if (lockedTarget == -1)
                {
                    leftId = 3;
                }
                else
                {
                    leftId = 116;
                }
            }
            else
            {
                leftId = 2;
            }
        }
        resetClip();
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, VIEW_HEIGHT, WIDTH, 24);
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.drawString(MenuScreen.getText(leftId), 1, 127, 36);
        if (rightId != -1)
        {
            screenGraphics.drawString(MenuScreen.getText(rightId), 127, 127, 40);
        }
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.drawRect(20, 107, 87, 5);
        drawEnergyBar();
        shownCoins = -1;
    }
}
