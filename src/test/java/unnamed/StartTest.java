package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Goes from the logos to the sound question and turns sound on. It checks the menu cursor wraps
 * from 0 to 5 going up, and that choosing item 5 prints the expected message and stays on scene 2.
 */
public class StartTest {

    @Test
    public void logosSoundQuestionAndMainMenuWithTheEmulatorRefusal() throws Exception {
        start();
        waitFor(() -> scene() == 22, 10000);
        key(UP);
        key(FIRE);
        waitFor(() -> scene() == 2, 2000);
        assertEquals(true, get("SoundPlayer", "enabled"));

        key(DOWN);
        assertEquals(1, getInt("GameCanvas", "optionCursor"));
        key(UP);
        key(UP);
        assertEquals(5, getInt("GameCanvas", "optionCursor"));

        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures standard output as UTF-8 so the message can be matched, and restores the
        // console even if the key throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            key(FIRE);
        } finally {
            System.setOut(console);
        }
        assertTrue(printed.toString("UTF-8").contains("Kh\u00f4ng cha\u0323y tr\u00ean gia\u0309 l\u00e2\u0323p"));
        assertEquals(2, scene());
    }
}
