package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameHost.*;

import org.junit.Test;

/**
 * Answers the startup sound question to reach the menu, then opens scene 21 twice. UP then FIRE
 * turns sound on, FIRE alone turns it off, and each returns to scene 2.
 */
public class SoundTest {

    @Test
    public void theSoundQuestionTurnsSoundOnAndOff() throws Exception {
        start();
        waitFor(() -> scene() == 22, 10000);
        key(FIRE);
        waitFor(() -> scene() == 2, 2000);

        // The in-game question (21) goes back where it was entered from.
        scene(21);
        key(UP);
        key(FIRE);
        assertEquals(true, get("SoundPlayer", "enabled"));
        assertEquals(2, scene());
        scene(21);
        key(FIRE);
        assertEquals(false, get("SoundPlayer", "enabled"));
        assertEquals(2, scene());
    }
}
