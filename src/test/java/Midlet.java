import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode and presses its keys. A MIDlet starts
 * once per JVM, so each test class runs in a JVM of its own.
 */
final class Midlet {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static boolean started;

    private Midlet() {
    }

    /** Starts the MIDlet and waits for the main menu. */
    static void start() {
        launch();
        await("main menu", () -> menuState() == 2);
    }

    static synchronized void launch() {
        if (!started) {
            started = true;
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
        hold(keyCode, 200);
        sleep(150);
    }

    static void hold(int keyCode, long millis) {
        Hulk.canvas.keyPressed(keyCode);
        sleep(millis);
        Hulk.canvas.keyReleased(keyCode);
    }

    /** Moves the selection of the current list to row and selects it. */
    static void choose(int row) {
        while (selection() != row) {
            press(DOWN);
        }
        press(FIRE);
    }

    static void await(String what, Condition condition) {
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
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    interface Condition {
        boolean holds();
    }
}
