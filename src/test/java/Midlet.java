import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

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
        for (int tries = 0; selection() != row; tries++) {
            if (tries == 12) {
                throw new AssertionError("the list does not move to row " + row);
            }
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

    /** Calls a method of the game's own, on the thread that runs the game. */
    static Object call(Class<?> owner, String name) {
        Object[] result = new Object[1];
        onGameThread(() -> {
            try {
                Method method = owner.getDeclaredMethod(name);
                method.setAccessible(true);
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
            Thread.currentThread().interrupt();
        }
    }

    interface Condition {
        boolean holds();
    }
}
