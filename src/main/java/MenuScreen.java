import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class MenuScreen {

    // ------------------------------------------------------------------
    //  Sound constants
    // ------------------------------------------------------------------

    /** Index of the looping theme in {@link #soundFiles}. */
    private static final int SND_MUSIC         = 9;

    // ------------------------------------------------------------------
    //  Screen / menu state fields
    // ------------------------------------------------------------------

    /** Set when the current screen must be fully redrawn. */
    private static boolean needsRedraw;

    /** {@code true} when the first splash is followed by a second logo screen. */
    private static boolean logoMode;

    /** Level resource index: 0 for levels 0 and 5, otherwise 1. */
    static int levelResource;

    /** Cached result returned by {@link #getText(int)}. */
    static String decodedText;

    // ------------------------------------------------------------------
    //  Localised string table
    // ------------------------------------------------------------------

    /** Raw UTF-encoded bytes for every string in the language table. */
    private static byte[] stringData;

    /**
     * Offset/size pairs for each string.
     * Layout: {@code [offset_0, size_0, offset_1, size_1, ...]}
     */
    private static short[] stringOffsets;

    /** Saved level, copied into {@link GameCanvas#levelIndex}. */
    static byte savedLevel;

    /** Saved checkpoint within the saved level, persisted with the settings. */
    static byte savedCheckpoint;

    /** Saved energy in units of 512 (energy >> 9), defaults to 43. */
    static byte savedEnergy;
    
    /** Current character index into the name-entry charset. */
    private static int charIndex;

    /** Index of the high-score slot being edited. */
    private static int nameSlot;

    /** When non-zero, shown as the timer value in seconds. */
    static long timeOverride;

    /** System time when the current level started, used for timer display. */
    static long startTime;


    /** {@code true} when sound is enabled. */
    static boolean soundOn;

    // ------------------------------------------------------------------
    //  Sound engine fields
    // ------------------------------------------------------------------

    /** Sound-file base names, indexed by sound id. */
    private static final String[] soundFiles = {
        "/thud",
        "/explosion",
        "/hulk_grunt",
        "/punch",
        "/human_scream",
        "/pickup",
        "/hulk_transform",
        "/take_hit",
        "/electric_zap",
        "/theme"
    };

    /** Buffer sizes required to load each sound file. */
    private static final int[] soundSizes = {
        20, 50, 25, 20, 65, 30, 312, 20, 45, 320
    };

    /** Currently loaded sound player instance. */
    private static Sound currentSound;

    /** Id of the currently loaded sound, or {@code -1}. */
    private static int currentSoundId = -1;

    // ------------------------------------------------------------------
    //  High-score table
    // ------------------------------------------------------------------

    /** Initial letters for the three high-score entries. */
    private static final char[][] nameChars = new char[3][3];

    /** Scores corresponding to each name slot. */
    private static final int[] highScores = new int[3];

    // ------------------------------------------------------------------
    //  Loading-screen state
    // ------------------------------------------------------------------

    /** Number of level images loaded so far (0-8). */
    private static short loadStep;

    // ------------------------------------------------------------------
    //  Shared resources
    // ------------------------------------------------------------------

    /** Shared image buffer; slot 0 holds the logo during splash. */
    public static final Image[] images = new Image[10];

    /** Timestamp of the most recent state transition. */
    public static long stateStart;

    /** Active in-game menu type. */
    public static byte menuKind;

    /** Labels currently displayed in the in-game menu. */
    private static final Vector menuItems = new Vector();

    /**
     * Parallel to {@link #menuItems}: {@code true} when the item is
     * selectable, {@code false} when it is header text drawn in a dimmed
     * colour.
     */
    private static final boolean[] itemEnabled = new boolean[6];

    /**
     * Number of selectable items (registered via
     * {@link #addItem(int, boolean)} with {@code selectable = true}).
     */
    private static int selectableCount;

    /** Pixel width of the in-game menu popup box. */
    private static int menuWidth;

    /** Pixel height of the in-game menu popup box. */
    private static int menuHeight;

    /** {@link GameCanvas#gameMode} to restore after the in-game menu closes. */
    public static int previousState;

    /** Current screen/state identifier. */
    private static int state;

    /** Currently highlighted option index. */
    private static int selection;

    /** Font used for all menu text. */
    public static Font font = Font.getFont(0, 0, Font.SIZE_SMALL);

    /** Pixel height of one line of text. */
    public static int lineHeight;

    /** Current render target. */
    public static Graphics graphics;

    /** Labels for the currently active standard menu. */
    private static String[] options;

    /** Pre-wrapped display lines for scrolling-text screens. */
    public static Vector textLines;

    /** Current vertical scroll offset in pixels. */
    private static int scrollY;

    /** Most-negative {@link #scrollY} value allowed. */
    private static int scrollLimit;

    /** Short label shown in the left soft-key area. */
    private static String leftLabel;

    /** Short label shown in the right soft-key area. */
    private static String rightLabel;

    /** {@code true} when the cancel key was pressed on an option screen. */
    private static boolean cancelPressed;

    /** {@code true} when the confirm key was pressed on an option screen. */
    private static boolean selectPressed;

    /** {@code true} when declining the quit prompt resumes instead of restarting. */
    private static boolean fromGame;

    // ------------------------------------------------------------------
    //  Initialisation
    // ------------------------------------------------------------------

    /**
     * Loads the string table and saved records, then opens the splash screen.
     */
    public static final void init() {
        font       = Font.getFont(0, 0, Font.SIZE_SMALL);
        lineHeight = font.getHeight() + 1;

        // Room for 118 strings, each taking an offset slot and a size slot, so 236 shorts in
        // total.
        stringOffsets = new short[118 << 1];
        InputStream       resourceStream = Hulk.canvas.getClass().getResourceAsStream("/lang.txt");
        DataInputStream   input = new DataInputStream(resourceStream);
        int               ix = 0;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream  output = new DataOutputStream(buffer);

        try {
            for (int i = 0; i < 118; i++) {
                // Each entry in the resource is a two-byte length followed by that many bytes,
                // which is the layout DataInputStream.readUTF expects.
                int readSize        = input.readShort();
                // The offset is counted from the start of stringData, where each entry takes
                // readSize + 2 bytes. Example: if string 0 has 5 bytes, string 1 starts at offset
                // 7.
                stringOffsets[i << 1]           = (short) ix;
                // The stored size includes the two-byte length prefix, so getText can hand readUTF
                // the whole entry.
                stringOffsets[(i << 1) + 1]     = (short) (readSize + 2);
                ix += readSize + 2;
                // The length prefix is written back into the buffer so every entry in stringData
                // stays a complete readUTF record.
                output.writeShort(readSize);
                while (readSize > 0) {
                    output.write(input.readByte());
                    readSize--;
                }
            }
            // If reading fails partway, this line is skipped and stringData stays null, so every
            // later getText call goes through its catch block.
            stringData = buffer.toByteArray();
            input.close();
            resourceStream.close();
            output.close();
            buffer.close();
        } catch (Exception e) {
        }
        // The stream objects and the temporary buffer become garbage here, and they are collected
        // before the records and the splash image are loaded.
        System.gc();
        loadRecords();
        // Passing true means the splash shows the second logo screen (state 52) and then the main
        // menu, instead of exiting.
        openSplash(true);
    }

    // ------------------------------------------------------------------
    //  Per-state update
    // ------------------------------------------------------------------

    /**
     * Advances the current screen state by one frame and dispatches to the
     * appropriate renderer. Called every iteration of the main loop.
     */
    public static final void update() {
        // The flush runs both before and after the state handler, so whatever a handler draws is
        // bracketed by two flushes.
        GameCanvas.resetClip();
        switch (state) {

            case 1:
                drawHeader(10);
                if (cancelPressed) {
                    openMainMenu(0);
                } else if (selectPressed) {
                    if (selection == 0) {
                        // The saved level is copied into GameCanvas so loading picks the level
                        // resource that matches it (see case 50).
                        GameCanvas.levelIndex = savedLevel;      
                        GameCanvas.challengeMode = false;
                        // Only a fresh save (level 0 and checkpoint 0) goes straight to the story.
                        // Any other save first offers the two-option menu of state 15.
                        if (savedLevel == 0 && savedCheckpoint == 0) {
                            openStoryScreen();
                        } else {
                            openResumeMenu();
                        }
                    } else {
                        GameCanvas.challengeMode = true;
                        // This branch selects level 5 in challenge mode with the timer override
                        // cleared. Level 5 shares level resource 0 with level 0.
                        GameCanvas.checkpoint    = 0;
                        timeOverride             = 0L;
                        GameCanvas.levelIndex    = 5;
                        startLoading();
                    }
                }
                break;

            case 2:
            	// main menu
                drawHeader(9);
                if (selectPressed) {
                    switch (selection) {
                        case 0: openStartMenu();            break;  
                        case 1: openSoundMenu();            break;  
                        case 2: openScoreEntry(false);      break;  
                        case 3: openHelpScreen(true);       break;  
                        case 4: openAboutScreen();          break;  
                        // The selection values here must stay in the same order as the six labels
                        // built in openMainMenu.
                        case 5: openYesNoMenu();            break;  
                    }
                }
                break;

            case 3:
            	//sound menu
                drawHeader(12);
                if (cancelPressed) {
                    openMainMenu(1);
                } else if (selectPressed) {
                    // The new setting is saved at once, and the screen is reopened so its single
                    // label switches between strings 28 and 29.
                    soundOn = !soundOn;
                    if (soundOn) {
                    	//sound turned on: start the theme
                        startSound(SND_MUSIC);
                    } else {
                    	//turn all off
                        stopSound(-1);
                    }
                    saveRecords();
                    openSoundMenu();
                }
                break;

            case 4:
            case 5:
            	// high-score table (4) + high-score name entry (5)
                updateNameEntry();
                break;

            case 6:
            	// help screen
                updateHelpScreen();
                break;

            case 7:
            	// about screen
                updateAbout();
                break;

            case 8:
            	// are you sure?
                drawHeader(1);
                // Option 1 is "no" (string 20), which returns to the main menu with its last row
                // still selected.
                if (cancelPressed || (selectPressed && selection == 1)) {
                    openMainMenu(5);
                } else if (selectPressed) {
                    // Confirming the quit replays the splash with logoMode false, and once the
                    // time is up that path sets Hulk.running to false.
                    openSplash(false);
                }
                break;

            case 15:
                drawHeader(7);
                if (cancelPressed) {
                    openStartMenu();
                } else if (selectPressed) {
                    if (selection==0) {
                        // With level 0 and no saved checkpoint there is nothing to resume, so the
                        // story opens directly. The break leaves the switch before the second
                        // flush, but that flush still runs after the switch.
                        if (GameCanvas.levelIndex == 0 && savedCheckpoint == 0) {
                            openStoryScreen();
                            break;
                        }
                        // This text screen shows a yes/no question under the wrapped lines. In
                        // updateOptions, state 18 places the options just below the text, using
                        // scrollY.
                        wrapText(getText(110), 126, font);
                        scrollY=lineHeight + 4;
                        enterScreen(18, 0, 18);
                        // The cursor starts on "no" (index 1), which leads back to the resume
                        // menu.
                        selection = 1;
                        options   = new String[]{getText(19), getText(20)};
                    } else {
                        startLoading();
                    }
                }
                break;

            case 17:
                // story screen
                updateStoryScreen();
                break;

            case 18:
                // The flag must be read before drawScrollingText clears it, so the option list
                // knows whether the whole screen was just repainted.
                boolean redrawBefore = needsRedraw;
                drawScrollingText(7, false);
                updateOptions(redrawBefore);
                // The flag is cleared in case updateOptions set it, so the text is not redrawn
                // every frame.
                needsRedraw = false;
                if (cancelPressed || (selectPressed && selection == 1)) {
                	openResumeMenu();
                } else if (selectPressed) {
                    openStoryScreen();
                }
                break;

            case 50:
            	// loading the level 
                if (GameCanvas.tileIds == null) {
                    if (GameCanvas.levelIndex == 0 || GameCanvas.levelIndex == 5) {
                        levelResource = 0;
                    } else {
                        levelResource = 1;
                    }
                    loadLevel();
                }
                // One image loads per frame, eight in total, so the progress bar has a chance to
                // repaint between loads.
                if (loadStep < 8) {
                    // The eight image slot numbers come from GameCanvas.tileData starting at index
                    // 4670.
                    short imgIndex = GameCanvas.tileData[4670 + loadStep];
                    // Slot 2 is replaced with slot 2 + levelResource, so level 1 uses image "d" in
                    // place of "c".
                    if (imgIndex == 2) {
                        imgIndex += levelResource;
                    }
                    loadImage(imgIndex);
                    loadStep++;
                    // Each step adds 14 pixels, so step 8 gives 112, which is exactly the inner
                    // width of the 113-pixel outline.
                    int barWidth = 14 * loadStep;
                    if (barWidth > 112 || loadStep == 8) {
                        barWidth = 112;
                    }
                    drawHeader(37);
                    graphics.setColor(0x00A5A5A5);
                    graphics.drawRect(7, 64, 113, 4);
                    graphics.setColor(0x00FFE41B);
                    graphics.fillRect(8, 65, barWidth, 3);
                } else {
                    // This branch is reached on the frame after the eighth image, once loadStep
                    // equals 8. The timer baseline is set only once loading is finished.
                    GameCanvas.startLevel();
                    startTime = GameCanvas.frameTime;
                }
                break;

            case 51:
            	// first logo
                if (GameCanvas.frameTime - stateStart <= 3000L) {
                    // The clip height is 29 rows for the logo sequence and 22 rows for the exit
                    // splash, so the two show different parts of the same image.
                    graphics.setClip(0, 50, GameCanvas.WIDTH, logoMode ? 29 : 22);
                    graphics.drawImage(images[0], 64, 50, Graphics.TOP | Graphics.HCENTER);
                    if (!logoMode) {
                        GameCanvas.resetClip();
                        graphics.setColor(0x00FFFFFF);
                        graphics.drawString("studio.example", 64, 124, Graphics.BOTTOM | Graphics.HCENTER);
                        graphics.drawString("\u00a92005",            64, 1,   Graphics.TOP     | Graphics.HCENTER);
                        graphics.drawString("Example Studio, Inc.", 64, lineHeight + 1, Graphics.TOP | Graphics.HCENTER);
                    }
                } else if (logoMode) {
                    // The second logo is timed from the real clock and not from GameCanvas.frameTime,
                    // the same way openSplash does it.
                    state     = 52;
                    stateStart = System.currentTimeMillis();
                } else {
                    // The exit splash ends the main loop here, not in a menu.
                    Hulk.running = false;
                }
                break;

            case 52:
            	// second logo
                if (GameCanvas.frameTime - stateStart <= 3000L) {
                    GameCanvas.resetClip();
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
                    graphics.setColor(0x00F01020);
                    graphics.fillRect(26, 33, 75, 59);
                    graphics.setColor(0x00FFFFFF);
                    graphics.drawString("TM & \u00a9 2005 EXAMPLE CORP", 64, 124, Graphics.BOTTOM | Graphics.HCENTER);
                    graphics.setClip(33, 40, 67, 47);
                    graphics.drawImage(images[0], 33, 11, Graphics.TOP | Graphics.LEFT);
                } else {
                    // The logo slot is released before the main menu, so the image can be
                    // garbage-collected.
                    images[0] = null;
                    openMainMenu(0);
                }
                break;
        }
        GameCanvas.resetClip();
    }

    
    
    /**
     * Draws the vertical list of {@link #options} and processes up/down
     * key navigation.
     *
     * @param redrawBefore {@code true} to redraw all options regardless of
     *                     whether the selection changed
     */
    private static void updateOptions(boolean redrawBefore) {
        int optionCount = options.length;
        int startY      = 0;
        int prevSelection = selection;

        // Key masks used throughout: 64 up, 128 down, 256 cancel, 512 confirm.
        if (GameCanvas.consumeKey(128)) {          // navigate down
            selection++;
            // Moving down past the last option wraps to the first, and moving up from the first
            // wraps to the last.
            if (selection == optionCount) {
                selection = 0;
            }
        } else if (GameCanvas.consumeKey(64)) {    // navigate up
            if (selection == 0) {
                selection = optionCount - 1;
            } else {
                selection--;
            }
        }

        int y;
        if (state == 18) {
            y = scrollY + textLines.size() * lineHeight + 8;
        } else {
            // The list is centred vertically on the 128-pixel screen. Example: lineHeight 10 with
            // two options gives y = 64 - 11 = 53.
            y = 64 - ((lineHeight + 1) * options.length >> 1);
        }

        GameCanvas.resetClip();
        for (int i = 0; i < options.length; i++) {
            if (i == selection) {
                graphics.setColor(0x00FFE41B);
            } else {
                graphics.setColor(0x00A5A5A5);
            }
            // Outside a full redraw, only the old and new selection rows are repainted, which is
            // enough to move the highlight.
            if (redrawBefore || i == selection || i == prevSelection) {
                graphics.drawString(options[i], 64, y, Graphics.TOP | Graphics.HCENTER);
            }
            y += lineHeight + 1;
        }

        // Confirm is checked before cancel, so when both are pressed, only selectPressed is set.
        // The flags stay set until enterScreen clears them.
        if (GameCanvas.consumeKey(512)) {          // confirm
            selectPressed = true;
        } else if (GameCanvas.consumeKey(256)) {   // cancel
            cancelPressed = true;
        }
    }

    /**
     * Processes input and re-renders the high-score screen: the view-only
     * table (state 4) or the 3-letter name entry (state 5).
     */
    private static void updateNameEntry() {
        // State 5 edits the name in nameSlot. State 4 only shows the table, and in that state
        // nameSlot is -1.
        boolean editingName  = state == 5;
        boolean upHighlighted   = false;
        boolean downHighlighted = false;

        if (editingName) {
            // The mask 272 includes the cancel bit (256), and 544 includes the confirm bit (512),
            // so those keys also move left and right.
            if (GameCanvas.consumeKey(272) && selection > 0) {
                // move to previous character
                needsRedraw = true;
                selection--;
                // charIndex is reloaded from the character already stored, so cycling continues
                // from that letter.
                charIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ."
                        .indexOf(nameChars[nameSlot][selection]);
            } else if (GameCanvas.consumeKey(544)) {
                // Moving right past the third letter finishes the entry. The name and score are
                // saved, and the menu reopens on its first row.
                if (selection < 2) {
                    // move to next character
                    needsRedraw = true;
                    selection++;
                    charIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ."
                            .indexOf(nameChars[nameSlot][selection]);
                } else {
                    // name complete — persist and return to the main menu
                    saveRecords();
                    openMainMenu(0);
                    return;
                }
            } else if (GameCanvas.consumeKey(64)) {
                // cycle character downward
                upHighlighted = true;
                // The charset has 38 characters (A-Z, 0-9, space, dot), and charIndex wraps from 0
                // to 37 and from 37 back to 0.
                if (charIndex > 0) {
                    charIndex--;
                } else {
                    charIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 .".length() - 1;
                }
                needsRedraw = true;
            } else if (GameCanvas.consumeKey(128)) {
                // cycle character upward
                downHighlighted = true;
                if (charIndex < "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 .".length() - 1) {
                    charIndex++;
                } else {
                    charIndex = 0;
                }
                needsRedraw = true;
            }
            // This write runs every frame, even when no key is pressed, and it relies on charIndex
            // being a valid position in the charset.
            nameChars[nameSlot][selection] =
                    "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 .".charAt(charIndex);
        } else if (GameCanvas.consumeKey(256)) {
            openMainMenu(2);
            return;
        }

        if (needsRedraw) {
            drawHeader(13);
            int y = lineHeight << 1;

            if (editingName) {
                // Draw the arrow buttons around the selected character
                int arrowX = 53 + selection * 11;
                graphics.setColor(upHighlighted ? 0x00FFFFFF : 0x00695397);
                for (int i = 0; i < 4; i++) {
                    // Each row i is 2i pixels wide, centred on arrowX, and the rows form a small
                    // triangle. Row 0 has zero width and draws nothing.
                    graphics.fillRect(arrowX - i, (y - 6) + i, i << 1, 1);
                }
                graphics.setColor(downHighlighted ? 0x00FFFFFF : 0x00695397);
                for (int i = 0; i < 4; i++) {
                    graphics.fillRect(arrowX - i, y + lineHeight + 6 - i, i << 1, 1);
                }

                // Draw the three characters being edited
                for (int i = 0; i < 3; i++) {
                    graphics.setColor(0x00FFE41B);
                    graphics.drawString(String.valueOf(nameChars[nameSlot][i]),
                            53 + i * 11, y, Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                graphics.setColor(0x00A5A5A5);
                graphics.drawString(getText(8), 64, y, Graphics.TOP | Graphics.HCENTER);
            }

            // Draw all three high-score rows
            int rowY = lineHeight * 4;
            for (int i = 0; i < 3; i++) {
                graphics.setColor(i == nameSlot ? 0x00FFE41B : 0x00FFFFFF);
                graphics.drawString(String.valueOf(nameChars[i]), 12,  rowY, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(String.valueOf(highScores[i]), 116, rowY, Graphics.TOP | Graphics.RIGHT);
                rowY += lineHeight + 2;
            }
        }
    }

    // ------------------------------------------------------------------
    //  Screen transitions
    // ------------------------------------------------------------------

    /** Opens the two-option start sub-menu. */
    private static void openStartMenu() {
        // gameMode is set to MODE_MENU here, but enterScreen sets it again.
        GameCanvas.gameMode = GameCanvas.MODE_MENU;
        enterScreen(1, 0, 18);
        selection = 0;
        options   = new String[]{getText(7), getText(8)};
    }

    /** Opens the sound on/off toggle screen. */
    private static void openSoundMenu() {
        enterScreen(3, 0, 18);
        selection = 0;
        // The single option shows the current setting: string 28 when sound is on, 29 when it is
        // off.
        options   = new String[]{getText(soundOn ? 28 : 29)};
    }

    /**
     * Opens either the name-entry screen for a new high score or the
     * high-score table in view-only mode.
     *
     * @param newScore {@code true} to open in score-entry mode for a new hiscore
     */
    private static void openScoreEntry(boolean newScore) {
        int inputState;
        if (newScore) {
            inputState = 5;
            // The caller must set nameSlot before this point. The first letter of the slot decides
            // where cycling starts.
            charIndex  = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 .".indexOf(nameChars[nameSlot][0]);
        } else {
            // -1 stops every table row from being highlighted.
            nameSlot   = -1;
            inputState = 4;
        }
        // View-only mode hides the left soft-key label, and the name-entry screen shows it.
        enterScreen(inputState, newScore ? 0 : -1, 18);
        selection = 0;
        options   = null;
    }

    /** Opens the "quit game?" Yes / No confirmation screen. */
    private static void openYesNoMenu() {
        enterScreen(8, 0, 18);
        // The quit prompt opens with "no" selected.
        selection = 1;
        options   = new String[]{getText(19), getText(20)};
    }

    // ------------------------------------------------------------------
    //  State infrastructure
    // ------------------------------------------------------------------

    /**
     * Transitions to a new screen state, resetting all relevant UI fields.
     *
     * @param newState  constant identifying the screen to open
     * @param leftKey   string index for the left soft-key label, {@code -1} to hide
     * @param rightKey  string index for the right soft-key label, {@code -1} to hide
     */
    private static void enterScreen(int newState, int leftKey, int rightKey) {
        cancelPressed = false;
        selectPressed = false;
        // Setting this forces the next drawHeader or drawScrollingText call to repaint the whole
        // frame.
        needsRedraw   = true;
        options       = null;
        System.gc();
        state = newState;
        // Pending keys are cleared so that the key press which opened this screen does not act on
        // it as well.
        GameCanvas.resetKeys();
        GameCanvas.gameMode = GameCanvas.MODE_MENU;
        if (leftKey == -1) {
            leftLabel = null;
        } else {
            leftLabel = getText(leftKey);
        }
        if (rightKey == -1) {
            rightLabel = null;
        } else {
            rightLabel = getText(rightKey);
        }
        // stateStart uses the frame clock, and the timed screens compare GameCanvas.frameTime against
        // it.
        stateStart = GameCanvas.frameTime;
    }

    /**
     * Clears the option list, snapshots the current millisecond timer, and
     * flushes the input buffer.
     */
    private static void resetState() {
        options       = null;
        // The loop's time baseline is reset so the loading pause does not count as one
        // very long frame.
        GameCanvas.lastFrameTime    = System.currentTimeMillis();
        GameCanvas.resetKeys();
    }

    // ------------------------------------------------------------------
    //  Loading / in-game menu
    // ------------------------------------------------------------------

    /**
     * Transitions to the level-loading screen and begins incremental
     * asset loading. Stops any sound, clears the caches and
     * sets the load-step counter to zero.
     */
    public static final void startLoading() {
        stopSound(-1);
        enterScreen(50, -1, -1);
        // resetState runs after enterScreen because it must clear the option list that enterScreen
        // leaves behind.
        resetState();
        // The old level's arrays are released before case 50 allocates the new ones, so both never
        // sit in memory at once.
        clearCaches();
        loadStep = 0;
    }

    /**
     * Prepares the in-game popup menu. Resets item lists and selection,
     * records the calling state for later restoration, and sets game
     * mode to the in-game menu overlay ({@link GameCanvas#MODE_DIALOG}).
     *
     * @param kind menu type to display
     */
    public static final void beginMenu(byte kind) {
        menuItems.removeAllElements();
        // Reopening a popup from inside a popup keeps the game state from before the first one, so
        // closing returns there and not to the popup state.
        if (GameCanvas.gameMode != GameCanvas.MODE_DIALOG) {
            previousState = GameCanvas.gameMode;
        }
        GameCanvas.gameMode = GameCanvas.MODE_DIALOG;
        // A width of 0 tells render to measure the box again on its next call.
        menuHeight         = 0;
        menuWidth          = 0;
        menuKind           = kind;
        selection          = 0;
        selectableCount    = 0;
    }

    /**
     * Appends a localised-string menu item.
     *
     * @param strIndex   index into the string table for the label
     * @param selectable {@code true} to make the item interactive;
     *                   {@code false} renders it as a dimmed header line
     */
    public static final void addItem(int strIndex, boolean selectable) {
        menuItems.addElement(getText(strIndex));
        // itemEnabled holds six entries, so a popup can have at most six items.
        itemEnabled[menuItems.size() - 1] = selectable;
        if (selectable) {
            selectableCount++;
        }
    }

    /**
     * Appends a pre-formatted string menu item.
     *
     * @param text       display string (caller is responsible for casing)
     * @param selectable {@code true} to make the item interactive
     */
    public static final void addTextItem(String text, boolean selectable) {
        menuItems.addElement(text);
        itemEnabled[menuItems.size() - 1] = selectable;
        if (selectable) {
            selectableCount++;
        }
    }

    /**
     * Renders the active in-game popup menu to {@code g} and processes
     * navigation and confirm input. Kind 20 shows the scrolling help text,
     * kind 21 clears the screen behind the box.
     *
     * @param g the screen-sized graphics context
     */
    public static final void render(Graphics g) {
        if (menuKind == 20) {
            drawScrollingText(14, true);
            if (GameCanvas.consumeKey(256)) {
                GameCanvas.resume();
            }
            return;
        }

        graphics = g;
        int itemCount = menuItems.size();
        if (itemCount <= 0) {
            return;
        }

        // one-time size calculation on first render after opening
        if (menuWidth == 0) {
            // The height is one line per item plus an 8-pixel margin.
            menuHeight = itemCount * lineHeight + 8;
            for (int i = 0; i < itemCount; i++) {
                int w = font.stringWidth((String) menuItems.elementAt(i));
                if (w > menuWidth) {
                    // Each item adds 6 pixels of padding, but only when it is the widest one so
                    // far.
                    menuWidth = w + 6;
                }
            }
        }

        int selectableIdx = 0;
        // The >> runs after the subtraction, so this is (128 - menuWidth) / 2, which centres the
        // box. Vertically it centres within the top 104 pixels.
        int boxX          = GameCanvas.WIDTH - menuWidth >> 1;
        int boxY          = GameCanvas.VIEW_HEIGHT - menuHeight >> 1;
        GameCanvas.resetClip();

        if (menuKind == 21) {
            // clear screen and draw the bottom label
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
            graphics.setColor(0x00FFFFFF);
            graphics.drawString(getText(21), 1, 127, Graphics.BOTTOM | Graphics.LEFT);
        }

        // ---- header bar ----
        int firstSelectable = 0;
        // Leading items that are not selectable form the header bar. Its height is one line for
        // each of them plus 3 pixels.
        while (!itemEnabled[firstSelectable] && firstSelectable < itemCount) {
            firstSelectable++;
        }
        int headerHeight = firstSelectable * lineHeight;
        headerHeight += 3;
        int textY      = boxY + headerHeight + 5;
        graphics.setColor(0x00695397);
        graphics.fillRect(boxX, boxY, menuWidth, headerHeight);
        graphics.setColor(0x00A091C0);
        graphics.fillRect(boxX, boxY + headerHeight, menuWidth, 1);
        graphics.setColor(0);
        graphics.fillRect(boxX, boxY + headerHeight + 1, menuWidth, menuHeight - headerHeight - 1);
        graphics.setColor(255, 228, 27);
        graphics.drawRect(boxX - 1, boxY - 1, menuWidth + 1, menuHeight + 1);

        // ---- items ----
        boxY += 4;
        for (int i = 0; i < itemCount; i++) {
            if (itemEnabled[i]) {
                // The first selectable item is moved to textY, below the header bar.
                if (selectableIdx == 0) {
                    boxY = textY;
                }
                // selection counts only selectable items, not positions in menuItems.
                if (selection == selectableIdx) {
                    graphics.setColor(0x00FFE41B);
                } else {
                    graphics.setColor(0x00A5A5A5);
                }
                selectableIdx++;
            } else {
                graphics.setColor(0x00A091C0);
            }
            graphics.drawString((String) menuItems.elementAt(i), 64, boxY, Graphics.TOP | Graphics.HCENTER);
            boxY += lineHeight;
        }

        // ---- confirm input ----
        if (GameCanvas.consumeKey(512)) {
            switch (menuKind) {
                case 0:
                    if (selection == 0) {
                        GameCanvas.gameMode = previousState;
                        GameCanvas.refreshStatusBar();
                    } else if (selection == 1) {
                        // Item 1 opens the help text as a popup of kind 20. Cancelling it resumes
                        // the game in MODE_PLAY.
                        openHelpScreen(false);
                        beginMenu((byte) 20);
                    } else {
                        openInGameMenu(true);
                    }
                    break;
                case 1:
                    if (selection == 0) {
                        openMainMenu(0);
                    } else if (fromGame) {
                        GameCanvas.resume();
                    } else {
                        startLoading();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (selection == 0) {
                        GameCanvas.gameMode = previousState;
                        // 11008 is written to GameCanvas.energy before the level reloads.
                        GameCanvas.energy     = 11008;
                        startLoading();
                    } else {
                        openInGameMenu(false);
                    }
                    break;
                case 4: // check if the score qualifies for the high-score table
                    boolean qualifies = false;
                    // nameSlot is the loop variable here, so when the loop breaks it marks the
                    // slot that will be edited.
                    for (nameSlot = 0; nameSlot < 3; nameSlot++) {
                        // A score equal to a table entry does not go above it. Only a strictly
                        // higher score is inserted.
                        if (GameCanvas.score <= highScores[nameSlot]) {
                            continue;
                        }
                        // Entries below the insertion point shift down one place, and the last
                        // entry falls off. Example: inserting at slot 0 moves 1 to 2 and 0 to 1.
                        for (int j = 2; j > nameSlot; j--) {
                            System.arraycopy(nameChars[j - 1], 0, nameChars[j], 0, 3);
                            highScores[j] = highScores[j - 1];
                        }
                        for (int j = 0; j < 3; j++) {
                            nameChars[nameSlot][j] = 'A';
                        }
                        highScores[nameSlot] = GameCanvas.score;
                        qualifies = true;
                        // The new name starts as "AAA" with the new score already written in, and
                        // the edit screen opens on it.
                        openScoreEntry(true);
                        break;
                    }
                    if (!qualifies) {
                        openMainMenu(0);
                    }
                    break;
                case 21: // dismiss and start the theme
                    GameCanvas.gameMode = GameCanvas.MODE_MENU;
                    needsRedraw          = true;
                    startSound(SND_MUSIC);
                    break;
            }
        }

        // ---- navigation input ----
        if (selectableCount > 0) {
            if (GameCanvas.consumeKey(64)) {          // up
                if (selection == 0) {
                    selection = selectableCount - 1;
                } else {
                    selection--;
                }
            } else if (GameCanvas.consumeKey(128)) {   // down
                if (selection == selectableCount - 1) {
                    selection = 0;
                } else {
                    selection++;
                }
            }
        }
    }

    // ------------------------------------------------------------------
    //  High-level screen openers
    // ------------------------------------------------------------------

    /**
     * Opens the yes/no in-game popup menu.
     *
     * @param resumeWhenDeclined {@code true} to resume the game when declined,
     *                     {@code false} to restart it
     */
    private static void openInGameMenu(boolean resumeWhenDeclined) {
        fromGame = resumeWhenDeclined;
        beginMenu((byte) 1);
        // The first header line depends on where the popup was opened from: string 26 when
        // gameMode was MODE_MENU, 25 otherwise.
        if (previousState == GameCanvas.MODE_MENU) {
            addItem(26, false);
        } else {
            addItem(25, false);
        }
        addItem(27, false);
        addItem(19, true);
        addItem(20, true);
        // Index 1 among the selectable items is "no" (string 20).
        selection = 1;
    }

    /**
     * Wraps the help text and opens it as a scrolling-text screen.
     *
     * @param showSubtitle {@code true} to append the extra text (string 117)
     */
    private static void openHelpScreen(boolean showSubtitle) {
        enterScreen(6, -1, 18);
        if (showSubtitle) {
            // The help screen opened from the main menu also shows string 117. The in-game help
            // shows only string 39.
            wrapText(getText(39) + getText(117), 126, font);
        } else {
            wrapText(getText(39), 126, font);
        }
        // Text starts just below the title bar, with a 2-pixel gap.
        scrollY = lineHeight + 2;
    }

    /**
     * Handles input and renders the help screen. Pressing cancel returns
     * to the main menu.
     */
    private static void updateHelpScreen() {
        if (GameCanvas.consumeKey(256)) {
            textLines = null;
            System.gc();
            openMainMenu(3);
        } else {
            drawScrollingText(14, true);
        }
    }

    /**
     * Renders the scrollable text area and optionally the scroll arrows.
     * Redraws the text when {@link #needsRedraw} is set and, when
     * {@code showScrollbar} is {@code true}, scrolls while the keys are held.
     *
     * @param textIndex      index into the string table for the title line
     * @param showScrollbar  {@code true} to handle scrolling and draw the arrows
     */
    private static void drawScrollingText(int textIndex, boolean showScrollbar) {
        boolean canScrollUp   = false;
        boolean canScrollDown = false;
        int     textY         = scrollY;

        GameCanvas.resetClip();

        // rebuild the text area only when needed
        if (needsRedraw) {
            graphics.setColor(0);
            // Only the middle area is cleared, between the title bar and the soft-key strip, each
            // one line high.
            graphics.fillRect(0, lineHeight, GameCanvas.WIDTH, GameCanvas.HEIGHT - (lineHeight << 1));
            graphics.setColor(0x00695397);
            graphics.fillRect(0, 0, GameCanvas.WIDTH, lineHeight);
            graphics.fillRect(0, GameCanvas.HEIGHT - lineHeight, GameCanvas.WIDTH, lineHeight);
            graphics.setColor(0x00FFFFFF);
            // The clip keeps scrolled lines from drawing over the two bars.
            graphics.setClip(0, lineHeight, GameCanvas.WIDTH, GameCanvas.HEIGHT - (lineHeight << 1));

            int i = 0;
            while (textY < GameCanvas.HEIGHT - lineHeight && i < textLines.size()) {
                // A line at or above y = 0 is skipped, even though the clip would hide it anyway.
                if (textY > 0) {
                    graphics.drawString((String) textLines.elementAt(i), 64, textY, Graphics.TOP | Graphics.HCENTER);
                }
                textY += lineHeight;
                i++;
            }
            drawCenteredText(getText(textIndex));
            drawSoftKeys();
            needsRedraw = false;
        }

        if (showScrollbar) {
            // Up is possible while the text sits above its starting offset (lineHeight + 2). Down
            // is possible while the text is still above scrollLimit.
            canScrollUp   = scrollY < lineHeight + 2;
            canScrollDown = scrollY > scrollLimit;
            // isKeyHeld allows continuous scrolling, one line per frame while the key is down.
            if (canScrollDown && GameCanvas.isKeyHeld(128)) {
                needsRedraw = true;
                scrollY    -= lineHeight;
            } else if (canScrollUp && GameCanvas.isKeyHeld(64)) {
                needsRedraw = true;
                scrollY    += lineHeight;
            }

            if (canScrollUp) {
                // Draw up-pointing arrow
                graphics.setColor(0x00C02D2D);
                for (int i = 4; i < 6; i++) {
                    // This is the dark shadow of the up arrow, offset two rows below it.
                    graphics.fillRect(59 - i, 120 + i, i << 1, 1);
                }
                graphics.setColor(GameCanvas.isKeyHeld(64) ? 0x00FFFFFF : 0x00FFE41B);
                for (int i = 0; i < 6; i++) {
                    // The up arrow is centred at x = 59. Its row widths grow downward, so it
                    // points up.
                    graphics.fillRect(59 - i, 118 + i, i << 1, 1);
                }
            }

            if (canScrollDown) {
                drawDownArrow(69);
            }
        }
    }

    /**
     * Draws a small down-pointing arrow near the bottom at {@code x}.
     * Colour changes to white while the down key is held.
     *
     * @param x horizontal centre of the arrow
     */
    private static void drawDownArrow(int x) {
        // down-pointing filled triangle with a shadow
        graphics.setColor(0x00C02D2D);
        // The shadow sits two rows below the arrow. Rows get narrower toward the top, so the
        // triangle points down.
        for (int i = 0; i < 6; i++) {
            graphics.fillRect(x - i, 126 - i, i << 1, 1);
        }
        graphics.setColor(GameCanvas.isKeyHeld(128) ? 0x00FFFFFF : 0x00FFE41B);
        for (int i = 0; i < 6; i++) {
            graphics.fillRect(x - i, 124 - i, i << 1, 1);
        }
    }

    // ------------------------------------------------------------------
    //  Main menu and text-wrap helpers
    // ------------------------------------------------------------------

    /**
     * Opens the main menu at the specified initial selection.
     *
     * @param initialSelection zero-based row index to pre-select
     */
    public static final void openMainMenu(int initialSelection) {
        // Level assets are released whenever the main menu opens, so its memory is freed after a
        // game ends.
        clearCaches();
        enterScreen(2, 0, -1);
        selection = initialSelection;
        options   = new String[]{
            getText(11),
            getText(12),
            getText(13),
            getText(14),
            getText(15),
            getText(16)
        };
        // If the theme is already loaded, startSound restarts it in place without reloading it.
        startSound(SND_MUSIC);
    }

    /**
     * Nulls out the level data and cached references so the garbage
     * collector can reclaim those blocks before a level starts loading.
     */
    private static void clearCaches() {
        GameCanvas.offscreenImage = null;
        GameCanvas.tileFlagsTable   = null;
        GameCanvas.tileMaskTable = null;
        GameCanvas.tileIds     = null;
        images[2]         = null;
        images[3]         = null;
        System.gc();
    }

    /**
     * Word-wraps {@code text} to fit within {@code maxWidth} pixels using
     * {@code textFont}, honouring explicit newline characters.
     *
     * <p>Wrapped lines are stored in {@link #textLines} and the minimum
     * scroll position is recorded in {@link #scrollLimit}.</p>
     *
     * @param text     the raw text to wrap
     * @param maxWidth maximum pixel width per line
     * @param textFont font used to measure string widths
     */
    public static final void wrapText(String text, int maxWidth, Font textFont) {
        int length = text.length();
        textLines = new Vector();
        int  lineStart   = 0;
        int  lineEnd     = 0;
        // The position of the next explicit newline, or -1 when none is left.
        int  pendingBreak = text.indexOf("\n", 0);

        while (lineStart < length) {
            // lineEnd has passed the end of the text, so the remaining characters become the last
            // line.
            if (lineEnd >= length) {
                // flush remaining text
                textLines.addElement(text.substring(lineStart, lineEnd));
                lineStart = length;
                continue;
            }

            int wordEnd = text.indexOf(" ", lineEnd);
            if (wordEnd == -1) {
                // With no further space, the word runs to the end of the text. Because this is
                // length - 1, the last character is only measured once lineEnd reaches length.
                wordEnd = length - 1;
            }

            // handle embedded newline before the next space
            if (pendingBreak != -1 && wordEnd > pendingBreak) {
                if (textFont.stringWidth(text.substring(lineStart, pendingBreak)) > maxWidth) {
                    // lineEnd - 1 drops the trailing space that was included when the last word
                    // was accepted.
                    textLines.addElement(text.substring(lineStart, lineEnd - 1));
                    lineStart = lineEnd;
                }
                textLines.addElement(text.substring(lineStart, pendingBreak));
                lineStart    = pendingBreak + 1;
                lineEnd      = pendingBreak + 1;
                pendingBreak = text.indexOf("\n", lineStart);
                continue;
            }

            // measure up to the next word boundary
            int lineWidth = textFont.stringWidth(text.substring(lineStart, wordEnd));
            if (lineWidth > maxWidth) {
                // A single word wider than maxWidth gets a line of its own instead of looping
                // forever.
                if (lineEnd == lineStart) {
                    lineEnd = wordEnd;
                }
                textLines.addElement(text.substring(lineStart, lineEnd - 1));
                lineStart = lineEnd;
            } else {
                // The word fits. lineEnd moves past its trailing space, and the next word is
                // tested.
                lineEnd = wordEnd + 1;
            }
        }

        // This is the most negative scroll offset, at which the last line sits just above the
        // soft-key strip. Example: 20 lines at lineHeight 10 gives -200 + 116 = -84.
        scrollLimit = -(textLines.size() * lineHeight) + ((GameCanvas.HEIGHT - lineHeight) - 2);
        System.gc();
    }

    // ------------------------------------------------------------------
    //  Text screens
    // ------------------------------------------------------------------

    /**
     * Resets the saved progress and opens the scrolling story text shown
     * before a new game.
     */
    private static void openStoryScreen() {
        // Starting the story resets progress and the saved level but keeps the high scores, and
        // then saves.
        resetRecords(false);
        enterScreen(17, 21, 18);
        wrapText(getText(38), 126, font);
        scrollY = lineHeight + 4;
    }

    /**
     * Handles input and scrolling for the story screen.
     * Pressing cancel returns to the start menu; pressing select
     * starts loading the level.
     */
    private static void updateStoryScreen() {
        if (GameCanvas.consumeKey(256)) {
            textLines = null;
            System.gc();
            openStartMenu();
        } else if (GameCanvas.consumeKey(512)) {
            textLines = null;
            System.gc();
            startLoading();
        } else {
            drawScrollingText(7, true);
        }
    }

    /**
     * Opens the about screen: wraps the about text together with the
     * version string.
     */
    private static void openAboutScreen() {
        enterScreen(7, -1, 18);
        // Strings 31, 32 (plus the version), 115 and 30 are joined with blank lines between them
        // into one wrapped block.
        wrapText(getText(31)
                + "\n" + getText(32)
                + " " + Hulk.version
                + "\n\n" + getText(115)
                + "\n\n" + getText(30),
                126, font);
        scrollY = lineHeight + 8;
    }

    /**
     * Handles input and auto-scrolling for the about screen.
     * After a 3-second delay the text scrolls; once fully scrolled and
     * another 3 seconds pass, returns to the main menu.
     */
    private static void updateAbout() {
        if (GameCanvas.consumeKey(256)) {
            textLines = null;
            System.gc();
            openMainMenu(4);
        } else if (scrollY > scrollLimit) {
            // text hasn't fully scrolled — accelerate scroll or skip the delay
            if (GameCanvas.frameTime - stateStart > 3000L) {
                if (GameCanvas.isKeyHeld(128)) {
                    scrollY -= 4;
                } else {
                    scrollY--;
                }
                needsRedraw = true;
                if (scrollY <= scrollLimit) {
                    // The clock restarts once the bottom is reached, so the finished text stays up
                    // for another 3 seconds before the menu returns.
                    stateStart = GameCanvas.frameTime;
                }
            } else if (GameCanvas.isKeyHeld(128)) {
                // Pulling stateStart back by 3 seconds makes the wait count as already over.
                stateStart = GameCanvas.frameTime - 3000L;
            }
            drawScrollingText(15, false);
            // The down arrow is centred at x = 64 here. The help screen uses x = 69, next to its
            // up arrow.
            drawDownArrow(64);
        } else if (GameCanvas.frameTime - stateStart > 3000L) {
            textLines = null;
            System.gc();
            openMainMenu(4);
        } else {
            drawScrollingText(15, false);
        }
    }

    /**
     * Begins the splash-screen sequence: clears the screen, loads the
     * logo image, and enters state 51 (logo display).
     *
     * @param showMforma {@code true} to follow with the second logo screen;
     *                   {@code false} to show the copyright text and then exit
     */
    private static void openSplash(boolean showMforma) {
        logoMode = showMforma;
        GameCanvas.resetClip();
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
        state = 51;
        loadImage(0);
        // The splash is timed from the system clock. Case 52 uses the same clock when it resets
        // the timer.
        stateStart = System.currentTimeMillis();
    }

    // ------------------------------------------------------------------
    //  Drawing helpers
    // ------------------------------------------------------------------

    /**
     * Loads image slot {@code slot} from the JAR if it has not already
     * been loaded. Slots are named alphabetically: 0 = 'a', 1 = 'b', etc.
     *
     * @param slot zero-based image slot to populate
     */
    private static void loadImage(int slot) {
        if (images[slot] == null) {
            try {
                // The image resource name is "/" plus a letter: slot 0 is "/a", slot 2 is "/c".
                images[slot] = Image.createImage("/" + (char) ('a' + slot));
            } catch (Exception e) {
            }
        }
        System.gc();
    }

    /**
     * Draws the standard menu frame: a dark text area, a title bar at the
     * top, and a matching soft-key strip at the bottom. Redraws only when
     * {@link #needsRedraw} is set, then updates the option list if any.
     *
     * @param titleStringIndex string index for the title bar text, or {@code -1}
     */
    private static void drawHeader(int titleStringIndex) {
        boolean redrawn = false;
        if (needsRedraw) {
            GameCanvas.resetClip();
            graphics.setColor(0);
            graphics.fillRect(0, lineHeight, GameCanvas.WIDTH, GameCanvas.HEIGHT - (lineHeight << 1));
            graphics.setColor(0x00695397);
            graphics.fillRect(0, 0, GameCanvas.WIDTH, lineHeight);
            graphics.fillRect(0, GameCanvas.HEIGHT - lineHeight, GameCanvas.WIDTH, lineHeight);
            // With -1 the title is skipped, but the bar colour is still set for the soft keys.
            if (titleStringIndex != -1) {
                drawCenteredText(getText(titleStringIndex));
            } else {
                graphics.setColor(0x00A091C0);
            }
            drawSoftKeys();
            needsRedraw = false;
            redrawn     = true;
        }
        if (options != null) {
            // A full repaint makes every option draw again, not only the ones whose highlight
            // changed.
            updateOptions(redrawn);
        }
    }

    /**
     * Renders the left- and right-aligned soft-key labels.
     */
    private static void drawSoftKeys() {
        graphics.setColor(0x00A091C0);
        if (leftLabel != null) {
            graphics.drawString(leftLabel, 1, 127, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (rightLabel != null) {
            graphics.drawString(rightLabel, 127, 127, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Draws {@code text} horizontally centred at y=1, rendering each
     * character individually with a 3-pixel gap between them (title style).
     *
     * @param text string to draw
     */
    private static void drawCenteredText(String text) {
        int textLen  = text.length();
        int totalWidth = font.stringWidth(text);
        // The width includes 3 pixels of spacing between letters. Example: 40 pixels of text over
        // 5 letters gives 40 + 12 = 52, so x = 38.
        int x        = GameCanvas.WIDTH - (totalWidth + (textLen - 1) * 3) >> 1;
        GameCanvas.resetClip();
        graphics.setColor(0x00A091C0);
        for (int i = 0; i < textLen; i++) {
            graphics.drawString(text.substring(i, i + 1), x, 1, Graphics.TOP | Graphics.LEFT);
            x += 3;
            x += font.stringWidth(text.substring(i, i + 1));
        }
    }

    /**
     * Draws the given number right-aligned at the top of the HUD,
     * followed by the elapsed-time display below it.
     *
     * @param score number to display
     */
    static final void drawTimer(int score) {
        graphics.setColor(0x000FFFFF);
        graphics.drawString(Integer.toString(score), 126, 2, Graphics.TOP | Graphics.RIGHT);

        int elapsedSec;
        if (timeOverride != 0L) {
            // A non-zero override replaces the running clock. Zero means "measure from startTime".
            elapsedSec = (int) timeOverride;
        } else {
            elapsedSec = (int) ((GameCanvas.frameTime - startTime) / 1000L);
        }
        String timeStr = Integer.toString(elapsedSec / 60) + ":";
        String secStr = Integer.toString(elapsedSec % 60);
        // Single-digit seconds are padded with a zero, so 65 seconds shows as "1:05".
        if (secStr.length() == 1) {
            timeStr += "0";
        }
        timeStr += secStr;

        graphics.drawString(timeStr, 126, 8 + lineHeight, Graphics.TOP | Graphics.RIGHT);
        // A small icon is drawn to the left of the time text, and its position follows the text
        // width.
        GameCanvas.drawSprite(3198, 122 - font.stringWidth(timeStr), 10 + (lineHeight << 1), 7, 5, false, -1);
    }

    /** Opens the two-option menu of state 15. */
    private static void openResumeMenu() {
        enterScreen(15, 0, 18);
        // The resume menu opens on option 1 (string 6), which starts loading directly.
        selection = 1;
        options   = new String[]{getText(5), getText(6)};
    }

    // ------------------------------------------------------------------
    //  Record persistence
    // ------------------------------------------------------------------

    /**
     * Loads settings and high-score records from RMS record-store {@code "s"}.
     * Falls back to defaults when the store is missing or unreadable.
     */
    private static void loadRecords() {
        byte[]         data     = null;

        try {
            RecordStore rs;
            // openRecordStore with false throws RecordStoreNotFoundException when the store does
            // not exist, and every failure falls back to defaults.
            if ((rs = RecordStore.openRecordStore("s", false)) != null) {
                if (rs.getNumRecords() > 0) {
                    data = rs.getRecord(1);
                }
                rs.closeRecordStore();
                // Byte 0 is a format tag equal to 4. When the store is empty, data stays null, the
                // read throws NullPointerException, and the catch resets the records.
                if (data[0] == 4) {
                    soundOn             = data[1] == 1;
                    GameCanvas.powered         = data[4] == 1;
                    savedLevel          = data[2];
                    savedEnergy         = data[5];
                    savedCheckpoint     = data[3];
                    int offset          = 6;
                    for (int slot = 0; slot < 3; slot++) {
                        // Name letters are stored as single bytes, so only characters up to 255
                        // survive a save and reload.
                        nameChars[slot][0]   = (char) data[offset];
                        nameChars[slot][1]   = (char) data[offset + 1];
                        nameChars[slot][2]   = (char) data[offset + 2];
                        int lo = data[offset + 3] & 0xFF;
                        int mid = data[offset + 4] & 0xFF;
                        int hi = data[offset + 5] & 0xFF;
                        // Scores are stored in 3 bytes, low byte first, so the highest value that
                        // survives is 16,777,215.
                        highScores[slot] = lo | mid << 8 | hi << 16;
                        offset += 6;
                    }
                } else {
                    resetRecords(true);
                }
            } else {
                resetRecords(true);
            }
        } catch (RecordStoreNotFoundException rsnfe) {
            resetRecords(true);
        } catch (Exception e) {
            resetRecords(true);
        }
    }

    /**
     * Resets the saved settings to defaults, optionally resets the
     * high-score table, and saves.
     * @param includeHiscores {@code true} to reset the three high-score
     *                        name/score slots to their default values
     */
    private static void resetRecords(boolean includeHiscores) {
        savedCheckpoint = 0;
        savedLevel      = 0;
        savedEnergy     = 43;
        // The level is reset along with the saved values, so the next game starts on level 0.
        GameCanvas.levelIndex      = savedLevel;
        GameCanvas.powered     = false;
        if (includeHiscores) {
            for (int slot = 0; slot < 3; slot++) {
                nameChars[slot][0]  = (char) ('A' + slot);   // default names: "AAA", "BBB", "CCC"
                nameChars[slot][1]  = (char) ('A' + slot);
                nameChars[slot][2]  = (char) ('A' + slot);
                // The default scores are 3000, 2500 and 2000, which keeps the table in descending
                // order.
                highScores[slot]    = 3000 - slot * 500;
            }
        }
        saveRecords();
    }

    /**
     * Serialises all settings and high-score records to RMS record-store
     * {@code "s"}, replacing any existing record.
     */
    public static final void saveRecords() {
        // The record is 24 bytes: 6 bytes of settings followed by 3 slots of 6 bytes (three
        // letters and a 3-byte score).
        byte[] data = new byte[24];
        data[0] = 4;
        data[1] = (byte) (soundOn ? 1 : 0);
        data[3] = savedCheckpoint;
        data[4] = (byte) (GameCanvas.powered ? 1 : 0);
        data[5] = savedEnergy;
        data[2] = savedLevel;
        int offset = 6;
        for (int slot = 0; slot < 3; slot++) {
            data[offset]     = (byte) nameChars[slot][0];
            data[offset + 1] = (byte) nameChars[slot][1];
            data[offset + 2] = (byte) nameChars[slot][2];
            data[offset + 3] = (byte) (highScores[slot] & 0xFF);
            data[offset + 4] = (byte) (highScores[slot] >> 8 & 0xFF);
            data[offset + 5] = (byte) (highScores[slot] >> 16 & 0xFF);
            offset += 6;
        }
        try {
            RecordStore rs;
            // A store with no records gets record 1 added directly. Otherwise the whole store is
            // deleted and rebuilt, so the data always sits in record 1, which loadRecords reads.
            if ((rs = RecordStore.openRecordStore("s", true)).getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.closeRecordStore();
                RecordStore.deleteRecordStore("s");
                rs = RecordStore.openRecordStore("s", true);
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
    
    public static final void openIntroMenu() {
    	   // Popup 21 has one header line (string 22) and one selectable item (string 23).
    	   // Confirming it returns to state 1 and starts the theme.
    	   beginMenu((byte)21);
    	   addItem(22, false);
    	   addItem(23, true);
    }

    // ------------------------------------------------------------------
    //  Level loading
    // ------------------------------------------------------------------

    /**
     * Loads the current level from the JAR into shared arrays. The level
     * resource is {@link #levelResource}; in challenge mode the resource
     * {@code "/s"} is loaded instead. The second half of the tile flag table
     * is the first half with the lowest bit set.
     */
    private static void loadLevel() {
        if (GameCanvas.tileIds != null) {
            GameCanvas.tileIds = null;
            System.gc();
        }
        InputStream       stream;  
        DataInputStream   input;
        if (GameCanvas.challengeMode) {
            stream = Hulk.canvas.getClass().getResourceAsStream("/s");
        } else {
            stream = Hulk.canvas.getClass().getResourceAsStream("/" + levelResource);
        }
        input = new DataInputStream(stream);
        try {
            // The width and height are read as signed bytes, so each must be at most 127.
            GameCanvas.mapCols  = input.readByte();
            GameCanvas.mapRows = input.readByte();
            GameCanvas.mapLayerOffset = GameCanvas.mapRows * GameCanvas.mapCols;

            // Two bytes per cell are read, mapRows * mapCols * 2 in total.
            GameCanvas.tileIds = new byte[GameCanvas.mapRows *  GameCanvas.mapCols * 2];
            for (int i = 0; i < GameCanvas.tileIds.length; i++) {
                GameCanvas.tileIds[i] = input.readByte();
            }
            
            if (GameCanvas.tileFlagsTable == null) {
                GameCanvas.tileFlagsTable = new byte[256];
            }
            for (int i = 0; i < 128; i++) {
                GameCanvas.tileFlagsTable[ i ] = input.readByte();
                // Each flag entry in the upper half is its lower-half counterpart with bit 0
                // set.
                GameCanvas.tileFlagsTable[i + 128] = (byte) (GameCanvas.tileFlagsTable[ i ] | 1);
            }
            // This is one bit per column rounded up to whole bytes. Example: a width of 20 gives
            // (19 >> 3) + 1 = 3 bytes per row.
            GameCanvas.maskStride = (GameCanvas.mapCols - 1 >> 3) + 1;
            // Two bitmap rows are read for each map row.
            GameCanvas.tileMaskTable     = new byte[(GameCanvas.mapRows<< 1) * GameCanvas.maskStride];
            for (int i = 0; i < GameCanvas.tileMaskTable.length; i++) {
                GameCanvas.tileMaskTable[i] = input.readByte();
            }
            
            input.close();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the string at {@code index} from the localised table.
     * Uses {@link #stringOffsets} to locate the UTF-8 bytes in
     * {@link #stringData}, decodes them, and uppercases the result unless
     * the index is a preserve-case entry (39, 117, 38, 30, 115).
     *
     * <p>Result is also stored in {@link #decodedText}.</p>
     *
     * @param index index into the 118-entry string table
     * @return the decoded (and conditionally uppercased) string
     */
    static final String getText(int index) {
        int pos = index << 1;
        // The offset and size are shorts, so stringData must stay below 32,768 bytes for them to
        // remain non-negative.
        ByteArrayInputStream byteStream = new ByteArrayInputStream(stringData, stringOffsets[pos], stringOffsets[pos + 1]);
        DataInputStream      input = new DataInputStream(byteStream);
        try {
            decodedText = input.readUTF();
            // These five entries are long texts that keep their mixed case. Every other string is
            // shown in upper case.
            if (index != 39 && index != 117 && index != 38 && index != 30 && index != 115) {
                decodedText = decodedText.toUpperCase();
            }
        } catch (Exception e) {
        }
        // When decoding fails, the value from the previous call is returned unchanged.
        return decodedText;
    }

    // ------------------------------------------------------------------
    //  Sound engine
    // ------------------------------------------------------------------

    /**
     * Plays sound {@code id} if sound is enabled.
     */
    public static final void playSound(int id) {
        startSound(id);
    }

    /**
     * Stops the current sound and plays sound {@code id}, loading it if
     * needed. The theme loops; all other sounds play once.
     * Does nothing if {@link #soundOn} is {@code false}.
     */
    private static void startSound(int id) {
        if (soundOn) {
            // The current sound is kept only if it has the same id. Any other sound is released
            // first, so the branch below loads the new one.
            stopSound(id);
            if (currentSound == null || currentSoundId == -1) {
                loadSound(id);
            }
            if (currentSound != null) {
                if (id == SND_MUSIC) {
                    // The argument to Sound.play is the loop count, and 0 means repeat forever.
                    currentSound.play(0);   // loop indefinitely
                } else {
                    currentSound.play(1);   // play once
                }
                currentSoundId = id;
            }
        }
    }

    /**
     * Loads the {@link Sound} player for sound {@code id} from its
     * {@code .ott} resource. Disables sound on any failure.
     *
     * @param id sound id to prepare
     */
    private static void loadSound(int id) {
        try {
            // Each buffer is the fixed size listed in soundSizes, and a single read call fills it.
            byte[]    buffer = new byte[soundSizes[id]];
            InputStream is = Hulk.canvas.getClass().getResourceAsStream(soundFiles[id] + ".ott");
            is.read(buffer);
            is.close();
            currentSound = new Sound(buffer, 1);
        } catch (Exception e) {
            // Any load failure turns sound off for the session, and the setting is saved the next
            // time records are written.
            soundOn      = false;
            currentSound = null;
        }
    }

    /**
     * Stops playback of the current sound and releases it unless its id
     * equals {@code id}. Pass {@code -1} to stop and release it.
     */
    public static final void stopSound(int id) {
        if (currentSound != null) {
            currentSound.stop();
            // Passing the current id stops playback but keeps the player, so startSound can replay
            // it without loading it again.
            if (id != currentSoundId) {
                currentSound   = null;
                currentSoundId = -1;
            }
        }
    }
}
