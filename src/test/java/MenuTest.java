/*
 * Starts each main-menu job with the key presses a user makes, then reads the game's private
 * statics to check what it did. Every test begins at the main menu, and each job that returns
 * leaves the selection on its own row. The record test instead calls the save and load methods on
 * the game thread and compares what the store keeps.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The jobs of the main menu, each started from the menu as a user starts it. */
public class MenuTest {

    @Before
    public void atTheMainMenu() {
        Midlet.start();
    }

    /**
     * The label of the first option row, which the sound screen rewrites on each toggle.
     */
    private static String option() {
        return ((String[]) Midlet.get(MenuScreen.class, "options"))[0];
    }

    /**
     * The playing theme, or null while nothing plays.
     */
    private static Object theme() {
        return Midlet.get(MenuScreen.class, "currentSound");
    }

    @Test
    public void soundTogglesTheSettingItsLabelAndTheSavedRecord() {
        Midlet.choose(1);
        Midlet.await("sound screen", () -> Midlet.menuState() == 3);
        assertEquals("SOUND ON", option());
        assertNotNull("the theme plays", theme());
        Midlet.press(Midlet.FIRE);
        Midlet.await("label", () -> "SOUND OFF".equals(option()));
        assertFalse(MenuScreen.soundOn);
        assertNull("the theme stops", theme());
        // Byte 1 of the saved record is the sound flag, 1 on and 0 off, written on each toggle
        // without leaving the screen.
        assertEquals("saved at once", 0, Midlet.savedRecord()[1]);
        Midlet.press(Midlet.FIRE);
        Midlet.await("label", () -> "SOUND ON".equals(option()));
        assertNotNull(theme());
        assertEquals(1, Midlet.savedRecord()[1]);
        Midlet.press(Midlet.RIGHT_SOFT);
        Midlet.await("main menu", () -> Midlet.menuState() == 2);
        assertEquals(1, Midlet.selection());
    }

    @Test
    public void highScoresShowTheDefaultTableAndGoBack() {
        Midlet.choose(2);
        Midlet.await("table", () -> Midlet.menuState() == 4);
        assertArrayEquals(new char[][] {"AAA".toCharArray(), "BBB".toCharArray(), "CCC".toCharArray()},
                (char[][]) Midlet.get(MenuScreen.class, "nameChars"));
        assertArrayEquals(new int[] {3000, 2500, 2000}, (int[]) Midlet.get(MenuScreen.class, "highScores"));
        Midlet.press(Midlet.RIGHT_SOFT);
        Midlet.await("main menu", () -> Midlet.menuState() == 2);
        assertEquals(2, Midlet.selection());
    }

    @Test
    public void helpScrollsWhileAKeyIsHeldAndGoesBack() {
        Midlet.choose(3);
        Midlet.await("help", () -> Midlet.menuState() == 6);
        String text = String.join(" ", MenuScreen.textLines);
        assertTrue(text, text.startsWith("Walk with the arrow keys") && text.contains("In the challenge"));
        int top = (Integer) Midlet.get(MenuScreen.class, "scrollY");
        // Holding down for 400 ms must scroll more than one text line; the 2000 ms hold up must
        // then stop at the first position, not pass it.
        Midlet.hold(Midlet.DOWN, 400);
        int scrolled = (Integer) Midlet.get(MenuScreen.class, "scrollY");
        assertTrue("scrolled down from " + top + " to " + scrolled, scrolled < top - MenuScreen.lineHeight);
        Midlet.hold(Midlet.UP, 2000);
        assertEquals(top, Midlet.get(MenuScreen.class, "scrollY"));
        Midlet.press(Midlet.RIGHT_SOFT);
        Midlet.await("main menu", () -> Midlet.menuState() == 2);
        assertEquals(3, Midlet.selection());
    }

    @Test
    public void aboutShowsTheVersionScrollsByItselfAndReturns() {
        Midlet.choose(4);
        Midlet.await("about", () -> Midlet.menuState() == 7);
        assertTrue(String.join(" ", MenuScreen.textLines).contains("VERSION 1.0.0"));
        int top = (Integer) Midlet.get(MenuScreen.class, "scrollY");
        // No key is pressed: the text scrolls and the screen then goes back to the menu by itself.
        Midlet.await("scrolling", () -> (Integer) Midlet.get(MenuScreen.class, "scrollY") < top);
        Midlet.await("main menu", () -> Midlet.menuState() == 2);
        assertEquals(4, Midlet.selection());
    }

    @Test
    public void hidingTheGameInTheMenuStopsSoundAndShowsTheResumePopup() {
        // Calls hideNotify on the game thread, as the platform does when the game leaves the
        // screen; the menu then turns into popup 21.
        Midlet.onGameThread(() -> Hulk.canvas.hideNotify());
        assertNull("sound stops", theme());
        assertEquals(2, GameCanvas.gameMode);
        assertEquals(21, MenuScreen.menuKind);
        // The wait lasts until the popup has a width, so that the fire press reaches it.
        Midlet.await("the popup drawn", () -> (Integer) Midlet.get(MenuScreen.class, "menuWidth") != 0);
        Midlet.press(Midlet.FIRE);
        Midlet.await("the menu back", () -> GameCanvas.gameMode == 1);
        assertEquals(2, Midlet.menuState());
        assertNotNull("the theme again", theme());
    }

    @Test
    public void recordsAreReadBackAndAnUnreadableStoreGivesDefaults() {
        int[] scores = (int[]) Midlet.get(MenuScreen.class, "highScores");
        // Saves sound off and a top score of 4321, then changes both in memory so that only
        // loading the record can bring them back.
        Midlet.onGameThread(() -> {
            MenuScreen.soundOn = false;
            scores[0] = 4321;
            MenuScreen.saveRecords();
            MenuScreen.soundOn = true;
            scores[0] = 0;
        });
        // The asserts read through the array fetched before loading, so loadRecords must fill that
        // array in place.
        Midlet.call(MenuScreen.class, "loadRecords");
        assertFalse(MenuScreen.soundOn);
        assertEquals(4321, scores[0]);
        Midlet.onGameThread(() -> {
            try {
                RecordStore store = RecordStore.openRecordStore("s", false);
                // A one-byte record cannot be read, so loading falls back to the default table and
                // writes it again.
                store.setRecord(1, new byte[] {9}, 0, 1);
                store.closeRecordStore();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        Midlet.call(MenuScreen.class, "loadRecords");
        assertEquals(3000, scores[0]);
        assertEquals("the defaults are saved again", 4, Midlet.savedRecord()[0]);
        // Restores sound on in the saved record.
        Midlet.onGameThread(() -> {
            MenuScreen.soundOn = true;
            MenuScreen.saveRecords();
        });
    }
}
