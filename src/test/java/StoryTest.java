/*
 * Plays the story's flow through menus and levels with Midlet's key presses and waits, checking
 * GameCanvas and MenuScreen state. Screens are told apart by Midlet.menuState (1 start menu, 2
 * main menu, 15 resume, 17 story, 18 start again, 50 loading), popups by MenuScreen.menuKind (0
 * pause, 1 quit, 3 game over, 20 help), and play by gameMode 3. Each test opens from the main
 * menu, and most end with quitToMenu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The story jobs: a new game, checkpoints and continue, the level chain, pause, game over. */
public class StoryTest {

    @Before
    public void atTheMainMenu() {
        Midlet.start();
    }

    private static Object game(String field) {
        return Midlet.get(GameCanvas.class, field);
    }

    @Test
    public void theStoryScrollsGoesBackAndStartsLevelZero() {
        Midlet.choose(0);
        Midlet.await("start menu", () -> Midlet.menuState() == 1);
        Midlet.choose(0);
        Midlet.await("story", () -> Midlet.menuState() == 17);
        assertTrue(String.join(" ", MenuScreen.textLines).startsWith("A quiet scientist"));
        int top = (Integer) Midlet.get(MenuScreen.class, "scrollY");
        // Holding down for 300 ms lowers scrollY, which moves the text up.
        Midlet.hold(Midlet.DOWN, 300);
        assertTrue("scrolls", (Integer) Midlet.get(MenuScreen.class, "scrollY") < top);
        // The right soft key backs out of the story to the start menu; choosing item 0 again
        // reopens it.
        Midlet.press(Midlet.RIGHT_SOFT);
        Midlet.await("start menu", () -> Midlet.menuState() == 1);
        Midlet.choose(0);
        Midlet.await("story", () -> Midlet.menuState() == 17);
        Midlet.press(Midlet.FIRE);
        Midlet.await("the loading bar", () -> Midlet.menuState() == 50);
        Midlet.await("play", () -> GameCanvas.gameMode == 3);
        assertEquals(0, GameCanvas.levelIndex);
        assertEquals(22016, GameCanvas.energy);
        assertEquals(11.5, Midlet.playerX(), 0);
        assertEquals(17.5, Midlet.playerY(), 0);
        // The view is centred on the player: 11.5 * 16 - 128 = 56.
        assertEquals("the view is on the player", (int) (Midlet.playerX() * 16) - 128, game("cameraX"));
        Midlet.quitToMenu();
    }

    @Test
    public void aCheckpointSavesAndContinueLoadsIt() {
        Midlet.newStory();
        Midlet.readMessages();
        // the key, then the door, then up to the checkpoint
        Midlet.walk(Midlet.UP, () -> Midlet.playerY() <= 11.5);
        // Walks right until the key is collected, then back to column 11 and up to the door.
        Midlet.walk(Midlet.RIGHT, () -> (Byte) game("collectedCount") == 1);
        Midlet.walk(Midlet.LEFT, () -> Midlet.playerX() <= 11.5);
        Midlet.walk(Midlet.UP, () -> Midlet.playerY() <= 9.5);
        Midlet.press(Midlet.LEFT_SOFT);
        Midlet.await("the door opens", () -> Midlet.tile(11, 7) == 55 && Midlet.tile(11, 8) == 1 && (Integer) game("cameraMode") == 0);
        // The double cast unboxes the value so that assertEquals compares numbers; comparing an
        // Integer 0 with a Byte object would fail.
        assertEquals("the key is spent", 0, (byte) (Byte) game("collectedCount"));
        // Energy is set before the checkpoint is reached, so the saved energy is a known value.
        GameCanvas.energy = 15000;
        Midlet.walk(Midlet.UP, () -> Midlet.playerY() <= 5.5);
        // Reaching row 5.5 sets checkpoint 1, shows message 34 and stores the checkpoint in
        // savedCheckpoint.
        Midlet.await("checkpoint", () -> GameCanvas.checkpoint == 1);
        assertEquals(34, game("messageId"));
        assertEquals(1, MenuScreen.savedCheckpoint);
        Midlet.quitToMenu();

        Midlet.choose(0);
        Midlet.await("start menu", () -> Midlet.menuState() == 1);
        Midlet.choose(0);
        Midlet.await("resume menu", () -> Midlet.menuState() == 15);
        // The resume menu opens with continue, item 1, selected.
        assertEquals("opens on continue", 1, Midlet.selection());
        Midlet.press(Midlet.FIRE);
        Midlet.await("play", () -> GameCanvas.gameMode == 3);
        assertEquals(1, GameCanvas.checkpoint);
        assertEquals(11.5, Midlet.playerX(), 0);
        assertEquals(5.5, Midlet.playerY(), 0);
        assertEquals("the door stays open", 55, Midlet.tile(11, 7));
        // Energy is saved in steps of 512: 15000 >> 9 << 9 = 14848.
        assertEquals("the energy saved at the checkpoint", 15000 >> 9 << 9, GameCanvas.energy);
        Midlet.quitToMenu();

        // As at the next start, only the saved checkpoint is known.
        GameCanvas.checkpoint = 0;
        Midlet.choose(0);
        Midlet.await("start menu", () -> Midlet.menuState() == 1);
        Midlet.choose(0);
        Midlet.await("resume menu", () -> Midlet.menuState() == 15);
        // Item 0 of the resume menu asks before starting again.
        Midlet.choose(0);
        Midlet.await("start again?", () -> Midlet.menuState() == 18);
        assertEquals("opens on no", 1, Midlet.selection());
        // Answering no returns to the resume menu.
        Midlet.press(Midlet.FIRE);
        Midlet.await("resume menu", () -> Midlet.menuState() == 15);
        Midlet.choose(0);
        Midlet.await("start again?", () -> Midlet.menuState() == 18);
        // UP moves the selection to yes, which resets savedCheckpoint and opens the story.
        Midlet.press(Midlet.UP);
        Midlet.press(Midlet.FIRE);
        Midlet.await("story", () -> Midlet.menuState() == 17);
        assertEquals("progress reset", 0, MenuScreen.savedCheckpoint);
        Midlet.press(Midlet.RIGHT_SOFT);
        Midlet.await("start menu", () -> Midlet.menuState() == 1);
        Midlet.press(Midlet.RIGHT_SOFT);
        Midlet.await("main menu", () -> Midlet.menuState() == 2);
    }

    @Test
    public void eachLevelsEndLoadsTheNextAndTheLastOpensTheMainMenu() {
        Midlet.newStory();
        // For each of the five levels, the test waits for the opening message and reads it. It
        // then moves the player to row 2 of its own column to reach the end and reads the end
        // message.
        for (int level = 0; level < 5; level++) {
            int current = level;
            Midlet.await("level " + level, () -> GameCanvas.levelIndex == current && Midlet.messageMode() != 0);
            Midlet.readMessages();
            Midlet.teleport((int) Midlet.playerX(), 2);
            Midlet.await("the end message", () -> Midlet.messageMode() != 0);
            Midlet.readMessages();
        }
        // After the fifth level the game returns to the main menu with gameMode 1.
        Midlet.await("main menu", () -> Midlet.menuState() == 2 && GameCanvas.gameMode == 1);
    }

    @Test
    public void pauseResumesShowsHelpAndQuitsOnlyOnYes() {
        Midlet.newStory();
        Midlet.readMessages();
        Midlet.press(Midlet.RIGHT_SOFT);
        // The right soft key in play opens the pause popup (gameMode 2, menuKind 0), and FIRE on
        // it resumes play.
        Midlet.await("pause popup", () -> GameCanvas.gameMode == 2 && MenuScreen.menuKind == 0);
        Midlet.press(Midlet.FIRE);
        Midlet.await("play", () -> GameCanvas.gameMode == 3);
        Midlet.await("the status bar", () -> Midlet.leftLabelIs(2));
        Midlet.press(Midlet.RIGHT_SOFT);
        Midlet.await("pause popup", () -> MenuScreen.menuKind == 0);
        // Pause item 1 opens help; its right soft key returns to play, and the status bar is
        // redrawn.
        Midlet.choose(1);
        Midlet.await("help", () -> MenuScreen.menuKind == 20);
        assertTrue(String.join(" ", MenuScreen.textLines).startsWith("Walk with the arrow keys"));
        Midlet.press(Midlet.RIGHT_SOFT);
        Midlet.await("play", () -> GameCanvas.gameMode == 3);
        Midlet.await("the status bar redrawn over the help", () -> Midlet.leftLabelIs(2));
        Midlet.press(Midlet.RIGHT_SOFT);
        Midlet.await("pause popup", () -> MenuScreen.menuKind == 0);
        // Pause item 2 asks to quit with no selected first, so FIRE goes back to play.
        Midlet.choose(2);
        Midlet.await("quit popup", () -> MenuScreen.menuKind == 1);
        assertEquals("opens on no", 1, Midlet.selection());
        Midlet.press(Midlet.FIRE);
        Midlet.await("play", () -> GameCanvas.gameMode == 3);
        Midlet.walk(Midlet.UP, () -> Midlet.playerY() < 16);
        // hideNotify is called on the game thread, and the checks right after it expect the pause
        // popup to be open already.
        Midlet.onGameThread(() -> Hulk.canvas.hideNotify());
        assertEquals("hiding the game pauses it", 0, MenuScreen.menuKind);
        assertEquals(2, GameCanvas.gameMode);
        Midlet.press(Midlet.FIRE);
        Midlet.await("play", () -> GameCanvas.gameMode == 3);
        Midlet.quitToMenu();
    }

    /** Walks into the fire with the energy left, no more than one burn takes from the small form. */
    private static void burnOut(int energyLeft) {
        Midlet.await("the level's first message", () -> Midlet.messageMode() != 0);
        Midlet.readMessages();
        GameCanvas.energy = energyLeft;
        Midlet.walk(Midlet.LEFT, () -> Midlet.playerX() <= 5.5);
        // Walks up into the fire until energy reaches 0, which brings up the game over popup.
        Midlet.walk(Midlet.UP, () -> GameCanvas.energy == 0);
        Midlet.await("game over", () -> GameCanvas.gameMode == 2 && MenuScreen.menuKind == 3);
    }

    @Test
    public void gameOverRetriesFromTheCheckpointAndQuitAsksFirst() {
        Midlet.newStory();
        burnOut(100);
        // FIRE on game over retries; with no checkpoint reached, the level restarts at full energy
        // at row 17.5.
        Midlet.press(Midlet.FIRE);
        Midlet.await("retry", () -> GameCanvas.gameMode == 3 && GameCanvas.energy == 22016);
        assertEquals(17.5, Midlet.playerY(), 0);
        burnOut(512 << 2);
        // Game over item 1 asks to quit; FIRE on its default no starts the level again.
        Midlet.choose(1);
        Midlet.await("quit popup", () -> MenuScreen.menuKind == 1);
        Midlet.press(Midlet.FIRE);
        Midlet.await("started again", () -> GameCanvas.gameMode == 3 && GameCanvas.energy == 22016);
        burnOut(100);
        Midlet.choose(1);
        Midlet.await("quit popup", () -> MenuScreen.menuKind == 1);
        // UP then selects yes, which quits to the main menu.
        Midlet.press(Midlet.UP);
        Midlet.press(Midlet.FIRE);
        Midlet.await("main menu", () -> Midlet.menuState() == 2 && GameCanvas.gameMode == 1);
    }
}
