/*
 * Plays through one level feature per test, steering the player with Midlet's key presses, walks
 * and waits, and checks the outcome in GameCanvas fields read by name. Each test starts from the
 * main menu and ends with quitToMenu. count and first read the object list the same way: from
 * listHead through nextLink, with each entry's type taken from objType. walkTo moves along y first
 * and then along x, so its routes are L-shaped and must be clear in that order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** What a level offers a player: pickups, doors, forms, lifting, smashing, enemies, turrets. */
public class PlayTest {

    @Before
    public void atTheMainMenu() {
        Midlet.start();
    }

    private static Object game(String field) {
        return Midlet.get(GameCanvas.class, field);
    }

    private static boolean large() {
        return (Boolean) game("largeForm");
    }

    /**
     * collectedCount is a byte field, so it comes back as a Byte and must be cast to Byte before
     * widening; a cast to Integer would throw ClassCastException.
     */
    private static int keys() {
        return (Byte) game("collectedCount");
    }

    /** How many objects of a type the game's object list holds. */
    private static int count(int type) {
        byte[] types = (byte[]) game("objType");
        byte[] next = (byte[]) game("nextLink");
        int n = 0;
        // Only objects linked into the list are counted, however many slots objType has; -1 ends
        // the list.
        for (byte cur = (Byte) game("listHead"); cur != -1; cur = next[cur]) {
            if (types[cur] == type) {
                n++;
            }
        }
        return n;
    }

    /**
     * Each leg runs only when the player is more than 0.3 tiles off, and it stops once within 0.3.
     * For example, from (11.5, 17.5) to (11.5, 9.5) only the upward leg runs.
     */
    private static void walkTo(double x, double y) {
        if (Math.abs(Midlet.playerY() - y) > 0.3) {
            Midlet.walk(Midlet.playerY() > y ? Midlet.UP : Midlet.DOWN, () -> Math.abs(Midlet.playerY() - y) <= 0.3);
        }
        if (Math.abs(Midlet.playerX() - x) > 0.3) {
            Midlet.walk(Midlet.playerX() > x ? Midlet.LEFT : Midlet.RIGHT, () -> Math.abs(Midlet.playerX() - x) <= 0.3);
        }
    }

    private static void expectMessage(String text) {
        Midlet.await("the message " + text, () -> Midlet.messageMode() != 0);
        assertEquals(text, String.join(" ", MenuScreen.textLines));
        Midlet.readMessages();
    }

    @Test
    public void pickupsRestoreEnergyKeysOpenDoorsAndFormsSwitch() {
        Midlet.newStory();
        Midlet.readMessages();
        walkTo(11.5, 9.5);
        Midlet.press(Midlet.LEFT_SOFT);
        expectMessage("THIS DOOR NEEDS A KEY.");
        // Energy is set directly and the bar is given time to catch up to within 4, so the pickup
        // below is measured from exactly 10000.
        GameCanvas.energy = 10000;
        Midlet.await("the energy bar follows", () -> Math.abs((Integer) game("energyBarValue") - 10000) < 4);
        // A pickup is taken by feet from 7/16 to 27/16 of a tile below the top of its row, so the
        // walks to pickups stop 0.9 below it, whichever way they come.
        walkTo(4.5, 11.9);
        Midlet.await("energy", () -> GameCanvas.energy == 10000 + 5504);
        assertEquals("the view scrolls to the left edge", 0, game("cameraX"));
        walkTo(15.5, 11.9);
        Midlet.await("the key", () -> keys() == 1);
        // This is the right scroll limit: 23 tiles of 16 pixels less 256, which is 112.
        assertEquals("the view scrolls to the right edge", 23 * 16 - 256, game("cameraX"));
        walkTo(19.5, 15.9);
        // The growth pickup switches to the large form with a hit radius of 12; the shrink pickup
        // below brings it back to 7.
        Midlet.await("grown", () -> large() && (Integer) game("hitRadius") == 12);
        Midlet.await("the large form's label", () -> Midlet.leftLabelIs(3));
        walkTo(11.5, 9.5);
        Midlet.press(Midlet.LEFT_SOFT);
        expectMessage("DOORS STAY SHUT FOR LARGE BODIES. TURN SMALL FIRST.");
        walkTo(21.5, 13.9);
        Midlet.await("shrunk", () -> !large() && (Integer) game("hitRadius") == 7);
        Midlet.await("the small form's label", () -> Midlet.leftLabelIs(2));
        walkTo(11.5, 9.5);
        Midlet.press(Midlet.LEFT_SOFT);
        // Opening the door turns column 11 into tile 55 at row 7 and tile 1 at row 8, and it
        // spends the key.
        Midlet.await("the door opens", () -> Midlet.tile(11, 7) == 55 && Midlet.tile(11, 8) == 1);
        assertEquals("the key is spent", 0, keys());
        // Waits for cameraMode 0 before moving on, then walks up past row 7 through the open
        // doorway.
        Midlet.await("the camera back", () -> (Integer) game("cameraMode") == 0);
        Midlet.walk(Midlet.UP, () -> Midlet.playerY() < 7);
        Midlet.quitToMenu();
    }

    @Test
    public void anAnimatedTileOfTheOverlayBlinksInItsOwnCell() {
        Midlet.newStory();
        Midlet.readMessages();
        // Index of column 12, row 17 in the layer that starts at mapLayerOffset, where each row
        // holds mapCols cells.
        int cell = GameCanvas.mapLayerOffset + 17 * GameCanvas.mapCols + 12;
        GameCanvas.tileIds[cell] = 117;
        // The tile is written before the scan runs, so the scan finds 117 in that cell; the test
        // then expects the cell to switch to 55 and back.
        Midlet.call(GameCanvas.class, "findAnimatedTiles");
        Midlet.await("the light off", () -> GameCanvas.tileIds[cell] == 55);
        Midlet.await("the light on", () -> GameCanvas.tileIds[cell] == 117);
        Midlet.quitToMenu();
    }

    @Test
    public void theLargeFormLiftsCarriesAndThrowsAndTheObjectComesBack() {
        Midlet.playLevel(1);
        walkTo(4.5, 12.5);
        Midlet.await("grown", () -> large() && (Integer) game("state") == 6);
        // The liftable object is the first type 5 in the list; its starting x is kept so the test
        // can check that it comes back.
        int object = first(5);
        int[] x = (int[]) game("posX");
        int homeX = x[object];
        walkTo(13.25, 10.5);
        Midlet.press(Midlet.LEFT_SOFT);
        Midlet.await("lifted", () -> (Integer) game("lockedTarget") == object && (Integer) game("state") == 6);
        Midlet.await("the carrying label", () -> Midlet.leftLabelIs(116));
        Midlet.walk(Midlet.LEFT, () -> Midlet.playerX() <= 11.5);
        assertEquals("carried along", (Integer) game("playerX"), x[object], 0);
        Midlet.press(Midlet.LEFT_SOFT);
        Midlet.await("thrown", () -> (Integer) game("lockedTarget") == -1);
        Midlet.await("broken where it lands", () -> ((short[]) game("timer"))[object] > 0);
        // Thrown to the left, it lands more than 4096 units short of its home x.
        assertTrue("landed ahead", x[object] < homeX - 4096);
        // While its timer is above 0 the object stays broken; at 0 it must be back at its home x.
        Midlet.await("back home", () -> ((short[]) game("timer"))[object] == 0 && x[object] == homeX);
        Midlet.quitToMenu();
    }

    @Test
    public void threeSmashesBreakAWallAndAThrownObjectBreaksItAtOnce() {
        Midlet.playLevel(1);
        walkTo(4.5, 12.5);
        Midlet.await("grown", () -> large() && (Integer) game("state") == 6);
        walkTo(7.75, 5.5);
        // Two smashes 300 ms apart leave wall tile 7 standing; the third clears both tiles to 1.
        for (int smash = 1; smash <= 2; smash++) {
            Midlet.press(Midlet.FIRE);
            Midlet.sleep(300);
        }
        assertEquals("still standing", 7, Midlet.tile(7, 4));
        Midlet.press(Midlet.FIRE);
        Midlet.await("the wall gives way", () -> Midlet.tile(7, 4) == 1 && Midlet.tile(8, 4) == 1);
        assertEquals(250, GameCanvas.score);
        Midlet.quitToMenu();

        // The level starts over, so the thrown object alone must bring the score to the same 250.
        Midlet.playLevel(1);
        walkTo(4.5, 12.5);
        Midlet.await("grown", () -> large() && (Integer) game("state") == 6);
        walkTo(13.25, 10.5);
        Midlet.press(Midlet.LEFT_SOFT);
        Midlet.await("lifted", () -> (Integer) game("lockedTarget") != -1 && (Integer) game("state") == 6);
        walkTo(7.75, 8.0);
        Midlet.walk(Midlet.UP, () -> Midlet.playerY() <= 7.5);
        Midlet.press(Midlet.LEFT_SOFT);
        Midlet.await("the wall gives way", () -> Midlet.tile(7, 4) == 1 && Midlet.tile(8, 4) == 1);
        assertEquals(250, GameCanvas.score);
        Midlet.quitToMenu();
    }

    @Test
    public void enemiesComeOutAreSmashedAndTheClearedRegionLeavesItsReward() {
        Midlet.playLevel(4);
        // Walks up until inRegion is set; entering the region forces the large form and shows hint
        // 35.
        Midlet.walk(Midlet.UP, () -> (Boolean) game("inRegion"));
        Midlet.await("the region turns the player large", () -> large());
        Midlet.await("the hint", () -> (Integer) game("messageId") == 35);
        Midlet.await("enemies", () -> count(12) == 2);
        int before = GameCanvas.score;
        Midlet.huntEnemies();
        // After huntEnemies, message 33 is expected, along with exactly one type 4 object as the
        // reward.
        assertEquals(33, game("messageId"));
        assertTrue("smashed enemies score", GameCanvas.score > before);
        assertEquals("the reward", 1, count(4));
        expectMessage("A KEY DROPPED WHERE THE LAST ENEMY FELL.");
        walkTo(83.5, 13.6);
        Midlet.await("the key", () -> keys() == 1);
        Midlet.quitToMenu();
    }

    @Test
    public void aTurretWakesFiresAndAThrownObjectDestroysIt() {
        Midlet.playLevel(3);
        walkTo(52.5, 16.5);
        Midlet.await("grown", () -> large() && (Integer) game("state") == 6);
        walkTo(59.5, 14.0);
        Midlet.walk(Midlet.UP, () -> Midlet.playerY() <= 13.2);
        assertEquals(1, count(6));
        // The only type 6 object wakes when its hp becomes 1.
        Midlet.await("the turret wakes", () -> ((short[]) game("hp"))[first(6)] == 1);
        // Firing shows either as a type 11 object in the list or as energy falling below 22016.
        Midlet.await("it fires", () -> count(11) > 0 || GameCanvas.energy < 22016);
        Midlet.press(Midlet.LEFT_SOFT);
        Midlet.await("lifted", () -> (Integer) game("lockedTarget") != -1 && (Integer) game("state") == 6);
        int score = GameCanvas.score;
        Midlet.press(Midlet.LEFT_SOFT);
        Midlet.await("destroyed", () -> count(6) == 0);
        assertEquals(0, game("turretCount"));
        assertEquals(score + 200, GameCanvas.score);
        Midlet.quitToMenu();
    }

    /** The first object of a type in the game's object list. */
    private static int first(int type) {
        byte[] types = (byte[]) game("objType");
        byte[] next = (byte[]) game("nextLink");
        for (byte cur = (Byte) game("listHead"); cur != -1; cur = next[cur]) {
            if (types[cur] == type) {
                return cur;
            }
        }
        return -1;
    }
}
