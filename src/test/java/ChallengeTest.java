/*
 * Drives the timed challenge through the real MIDlet: each test starts it from the main menu,
 * plays it to its end screen and follows the key presses that come after. The first test clears
 * the enemies and checks the score lines, the time bonus, the high-score insertion and the saved
 * record; the second ends the run by energy and expects no bonus and a return to the menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The challenge against the clock, its end screen and the high-score table. */
public class ChallengeTest {

    @Before
    public void atTheMainMenu() {
        Midlet.start();
    }

    /**
     * Start, then the second row of the start menu, opens level 5, the challenge; the helper also
     * waits until the player stands in the first region, whose entry box holds the start cell.
     */
    private static void startChallenge() {
        Midlet.choose(0);
        Midlet.await("start menu", () -> Midlet.menuState() == 1);
        Midlet.choose(1);
        Midlet.await("play", () -> GameCanvas.gameMode == 3);
        assertEquals(5, GameCanvas.levelIndex);
        assertTrue(GameCanvas.challengeMode);
        Midlet.await("the first region, where the start stands", () -> (Boolean) Midlet.get(GameCanvas.class, "inRegion"));
    }

    private static Vector<?> endScreen() {
        Midlet.await("the end screen", () -> GameCanvas.gameMode == 2 && MenuScreen.menuKind == 4);
        return (Vector<?>) Midlet.get(MenuScreen.class, "menuItems");
    }

    @Test
    public void clearingTheEnemiesEndsItWithATimeBonusAndANewHighScoreIsEntered() {
        startChallenge();
        Midlet.await("the clock runs", () -> (GameCanvas.frameTime - MenuScreen.startTime) / 1000 >= 1);
        Midlet.huntEnemies();
        Vector<?> items = endScreen();
        // The bonus is 250 for each second under 120: 30 seconds give 90 * 250 = 22500.
        int seconds = (int) MenuScreen.timeOverride;
        assertTrue(seconds > 0 && seconds < 120);
        int bonus = (120 - seconds) * 250;
        int total = GameCanvas.score;
        assertEquals("[AREA CLEARED, SCORE " + (total - bonus) + ", TIME BONUS " + bonus + ", TOTAL " + total + ", OK]",
                items.toString());
        assertTrue("1000 for clearing the last region", total - bonus >= 1000);

        Midlet.press(Midlet.FIRE);
        Midlet.await("the name entry", () -> Midlet.menuState() == 5);
        char[][] names = (char[][]) Midlet.get(MenuScreen.class, "nameChars");
        int[] scores = (int[]) Midlet.get(MenuScreen.class, "highScores");
        // The new total takes the top place, so the default 3000 and 2500 move down and 2000 drops
        // out.
        assertArrayEquals(new int[] {total, 3000, 2500}, scores);
        assertEquals("AAA", new String(names[0]));
        Midlet.press(Midlet.DOWN);
        Midlet.press(Midlet.RIGHT);
        Midlet.press(Midlet.UP);
        Midlet.press(Midlet.FIRE);
        Midlet.press(Midlet.LEFT);
        Midlet.press(Midlet.DOWN);
        Midlet.press(Midlet.RIGHT);
        Midlet.press(Midlet.RIGHT);
        Midlet.await("main menu", () -> Midlet.menuState() == 2);
        assertArrayEquals(new String[] {"BAA", "AAA", "BBB"},
                new String[] {new String(names[0]), new String(names[1]), new String(names[2])});

        // The record keeps the first name at bytes 6..8 and its score as three bytes, low byte
        // first.
        byte[] record = Midlet.savedRecord();
        assertEquals("BAA", new String(record, 6, 3));
        assertEquals(total, (record[9] & 0xff) | (record[10] & 0xff) << 8 | (record[11] & 0xff) << 16);
    }

    @Test
    public void dyingEndsItWithoutABonusAndALowScoreGoesToTheMenu() {
        startChallenge();
        GameCanvas.energy = 1;
        Vector<?> items = endScreen();
        assertEquals("[GAME OVER, SCORE " + GameCanvas.score + ", OK]", items.toString());
        Midlet.press(Midlet.FIRE);
        Midlet.await("main menu", () -> Midlet.menuState() == 2);
    }
}
