/*
 * Checks the exit prompt: it opens on no, no returns to the menu on the Exit row, and yes shows
 * the closing screen before the MIDlet stops and destroys itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void noReturnsToTheMenuAndYesShowsTheClosingScreenThenEnds() {
        Midlet.start();
        Midlet.choose(5);
        Midlet.await("exit prompt", () -> Midlet.menuState() == 8);
        assertEquals("opens on no", 1, Midlet.selection());
        Midlet.press(Midlet.FIRE);
        Midlet.await("main menu", () -> Midlet.menuState() == 2);
        assertEquals(5, Midlet.selection());
        Midlet.press(Midlet.FIRE);
        Midlet.await("exit prompt", () -> Midlet.menuState() == 8);
        // Up moves from no to yes.
        Midlet.press(Midlet.UP);
        Midlet.press(Midlet.FIRE);
        Midlet.await("closing screen", () -> Midlet.menuState() == 51);
        // The game still runs while the closing screen shows.
        assertTrue(Hulk.running);
        Midlet.await("the end", () -> !Hulk.running);
        Midlet.await("notifyDestroyed", () -> MIDletBridge.getCurrentMIDlet() != Hulk.midlet);
    }
}
