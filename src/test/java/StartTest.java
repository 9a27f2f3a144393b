/*
 * Launches the app cold and records each change of the nonzero menu state until the main menu,
 * state 2, expecting the two logo states 51 and 52 before it. It then checks the main menu's
 * setup: the logo image released, sound on, sound 9 playing and six options.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest {

    @Test
    public void showsBothLogosThenTheMainMenu() {
        Midlet.launch();
        List<Integer> states = new ArrayList<>();
        Midlet.await("the main menu", () -> {
            int state = Midlet.menuState();
            // 0 is skipped and only changes are added, so each state is listed once per visit.
            if (state != 0 && (states.isEmpty() || states.get(states.size() - 1) != state)) {
                states.add(state);
            }
            return state == 2;
        });
        assertEquals("first logo, second logo, main menu", "[51, 52, 2]", states.toString());
        Midlet.start();
        assertNull("the logo is released", MenuScreen.images[0]);
        assertTrue("sound is on, as the descriptor says", MenuScreen.soundOn);
        assertEquals("the theme plays", 9, Midlet.get(MenuScreen.class, "currentSoundId"));
        assertArrayEquals(new String[] {"START", "SOUND", "HIGH SCORES", "HELP", "ABOUT", "EXIT"},
                (String[]) Midlet.get(MenuScreen.class, "options"));
    }
}
