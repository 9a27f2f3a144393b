import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode and presses its keys. A MIDlet starts
 * once per JVM, so each test class runs in a JVM of its own.
 */
final class Midlet {

    /**
     * Key codes passed straight to keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static boolean started;

    private Midlet() {
    }

    /** Starts the MIDlet and waits for the main menu. */
    static void start() {
        launch();
        // A non-null options array means the menu has been built, not just entered.
        await("main menu", () -> menuState() == 2 && get(MenuScreen.class, "options") != null);
    }

    static synchronized void launch() {
        if (!started) {
            started = true;
            // This uses the system class loader and takes its properties from Hulk.jad; Hulk is
            // the MIDlet class.
            Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "Hulk.jad", "Hulk"});
        }
    }

    static int menuState() {
        return ((Integer) get(MenuScreen.class, "state")).intValue();
    }

    static int selection() {
        return ((Integer) get(MenuScreen.class, "selection")).intValue();
    }

    /** A tap: held for a few frames so that the game reads it before it comes up. */
    static void press(int keyCode) {
        // The 150 ms gap lets two presses in a row register as two.
        hold(keyCode, 200);
        sleep(150);
    }

    static void hold(int keyCode, long millis) {
        Hulk.canvas.keyPressed(keyCode);
        sleep(millis);
        Hulk.canvas.keyReleased(keyCode);
    }

    /** Holds a direction key until the condition holds. */
    static void walk(int keyCode, Condition until) {
        Hulk.canvas.keyPressed(keyCode);
        // The finally releases the key even when poll times out, so a held key cannot leak into
        // later steps.
        try {
            poll("the walk to end", until);
        } finally {
            Hulk.canvas.keyReleased(keyCode);
        }
        sleep(150);
    }

    /** The player's position in tiles. */
    static double playerX() {
        // Positions have 12 fraction bits, so 6144 is 1.5 tiles.
        return ((Integer) get(GameCanvas.class, "playerX")).intValue() / 4096.0;
    }

    static double playerY() {
        return ((Integer) get(GameCanvas.class, "playerY")).intValue() / 4096.0;
    }

    /** Puts the player in the middle of a tile. */
    static void teleport(int tileX, int tileY) {
        onGameThread(() -> {
            set(GameCanvas.class, "playerX", (tileX << 12) + 2048);
            set(GameCanvas.class, "playerY", (tileY << 12) + 2048);
        });
    }

    static int messageMode() {
        return ((Integer) get(GameCanvas.class, "messageMode")).intValue();
    }

    /** Pages through the open message with the action key until its box has gone. */
    static void readMessages() {
        for (int pages = 0; messageMode() != 0; pages++) {
            if (pages == 20) {
                throw new AssertionError("the message does not close");
            }
            // LEFT_SOFT turns each page.
            press(LEFT_SOFT);
        }
        sleep(300);
    }

    /** From the main menu: Start, Story, and, where progress is saved, start again. */
    static void newStory() {
        choose(0);
        await("start menu", () -> menuState() == 1);
        choose(0);
        await("story or resume menu", () -> menuState() == 17 || menuState() == 15);
        // State 15 appears only where progress is saved. State 18 asks before starting again, and
        // UP then FIRE answers it.
        if (menuState() == 15) {
            choose(0);
            await("start again?", () -> menuState() == 18 || menuState() == 17);
            if (menuState() == 18) {
                press(UP);
                press(FIRE);
            }
        }
        await("story", () -> menuState() == 17);
        press(FIRE);
        await("play", () -> GameCanvas.gameMode == 3);
        await("the level's first message", () -> messageMode() != 0);
    }

    /** Pause, quit, yes: back to the main menu. */
    static void quitToMenu() {
        press(RIGHT_SOFT);
        await("pause popup", () -> GameCanvas.gameMode == 2 && MenuScreen.menuKind == 0);
        choose(2);
        await("quit popup", () -> MenuScreen.menuKind == 1);
        press(UP);
        press(FIRE);
        await("main menu", () -> menuState() == 2 && GameCanvas.gameMode == 1);
    }

    /** From the main menu, a story level from its start, as continue loads it. */
    static void playLevel(int level) {
        onGameThread(() -> {
            // Set on the game thread so the menu sees both values together.
            MenuScreen.savedLevel = (byte) level;
            MenuScreen.savedCheckpoint = 0;
        });
        choose(0);
        await("start menu", () -> menuState() == 1);
        choose(0);
        await("resume menu", () -> menuState() == 15);
        press(FIRE);
        await("play", () -> GameCanvas.gameMode == 3 && GameCanvas.levelIndex == level);
        await("the level's first message", () -> messageMode() != 0);
        readMessages();
    }

    /** Until the region is cleared: walks to the nearest enemy that walks or attacks, and smashes it. */
    static void huntEnemies() {
        long end = System.currentTimeMillis() + 60000;
        int detour = 0;
        while ((Boolean) get(GameCanvas.class, "inRegion")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the region is not cleared in time");
            }
            // Energy is reset every round so the player cannot die during the hunt.
            GameCanvas.energy = 22016;
            byte[] types = (byte[]) get(GameCanvas.class, "objType");
            byte[] ai = (byte[]) get(GameCanvas.class, "aiState");
            byte[] next = (byte[]) get(GameCanvas.class, "nextLink");
            int[] x = (int[]) get(GameCanvas.class, "posX");
            int[] y = (int[]) get(GameCanvas.class, "posY");
            double best = Double.MAX_VALUE;
            double dx = 0;
            double dy = 0;
            for (byte cur = (Byte) get(GameCanvas.class, "listHead"); cur != -1; cur = next[cur]) {
                if (types[cur] == 12 && (ai[cur] == 7 || ai[cur] == 10 || ai[cur] == 23)) {
                    double ex = x[cur] / 4096.0 - playerX();
                    double ey = y[cur] / 4096.0 - playerY();
                    // Manhattan distance in tiles.
                    if (Math.abs(ex) + Math.abs(ey) < best) {
                        best = Math.abs(ex) + Math.abs(ey);
                        dx = ex;
                        dy = ey;
                    }
                }
            }
            if (best == Double.MAX_VALUE) {
                // No enemy qualifies yet, so this waits for one to appear.
                sleep(100);
                continue;
            }
            int key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP);
            double fromX = playerX();
            double fromY = playerY();
            // Within 1.6 tiles, a short hold turns the player to face the enemy before striking.
            if (best < 1.6) {
                hold(key, 60);
                press(FIRE);
            } else {
                hold(key, 130);
                // An unchanged position after a 130 ms hold means something is in the way.
                if (playerX() == fromX && playerY() == fromY) {
                    // something stands in the way: step round it
                    hold(key == UP || key == DOWN ? (detour++ % 2 == 0 ? LEFT : RIGHT) : UP, 300);
                }
            }
        }
    }

    /** Record 1 of record store "s", where the game keeps its settings and high scores. */
    static byte[] savedRecord() {
        byte[][] record = new byte[1][];
        // Run on the game thread so the read cannot overlap a save by the game.
        Midlet.onGameThread(() -> {
            try {
                RecordStore store = RecordStore.openRecordStore("s", false);
                record[0] = store.getRecord(1);
                store.closeRecordStore();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return record[0];
    }

    /** The base-layer tile id at a map cell. */
    static int tile(int x, int y) {
        // The tiles are stored row-major, mapCols per row.
        return GameCanvas.tileIds[y * GameCanvas.mapCols + x];
    }

    /** What the phone's screen shows. */
    static BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
    }

    /** How far the left soft-key label of the status bar reaches, in pixels from the left. */
    static int leftLabelWidth() {
        BufferedImage screen = screen();
        // Scans columns 63 down to 0 over rows 114..127 and returns the rightmost column with a
        // white pixel, or 0 if there is none.
        for (int x = 63; x >= 0; x--) {
            for (int y = 114; y < 128; y++) {
                if ((screen.getRGB(x, y) & 0xffffff) == 0xffffff) {
                    return x;
                }
            }
        }
        return 0;
    }

    /** Whether the status bar's left label is the string id, measured in the game's font. */
    static boolean leftLabelIs(int stringId) {
        int[] width = new int[1];
        onGameThread(() -> width[0] = MenuScreen.font.stringWidth(MenuScreen.getText(stringId)));
        // The measured width stops at the last letter's ink, short of its advance.
        int measured = leftLabelWidth();
        // Up to 4 pixels may fall short of the string's width.
        return measured <= width[0] && measured >= width[0] - 4;
    }

    /** Moves the selection of the current list to row and selects it. */
    static void choose(int row) {
        // Only DOWN is pressed, and the attempt gives up after 12 presses.
        for (int tries = 0; selection() != row; tries++) {
            if (tries == 12) {
                throw new AssertionError("the list does not move to row " + row);
            }
            press(DOWN);
        }
        press(FIRE);
    }

    /** Waits until the condition holds, then for the end of the frame that made it hold. */
    static void await(String what, Condition condition) {
        poll(what, condition);
        // Once the game has stopped, no frame is left to wait for.
        if (Hulk.running) {
            // An empty action queued after the current frame means that frame has finished when
            // this returns.
            onGameThread(() -> { });
        }
    }

    static void poll(String what, Condition condition) {
        // Gives up after 20 seconds, checking every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static Object get(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            // Static fields only.
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a method of the game's own, on the thread that runs the game. */
    static Object call(Class<?> owner, String name) {
        Object[] result = new Object[1];
        onGameThread(() -> {
            try {
                Method method = owner.getDeclaredMethod(name);
                method.setAccessible(true);
                // Static methods with no parameters only.
                result[0] = method.invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        return result[0];
    }

    static void onGameThread(Runnable action) {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(Hulk.midlet).callSerially(() -> {
            try {
                action.run();
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(20, TimeUnit.SECONDS)) {
                throw new AssertionError("the game thread did not run the action");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Puts the interrupt flag back for the caller.
            Thread.currentThread().interrupt();
        }
    }

    interface Condition {
        boolean holds();
    }
}
