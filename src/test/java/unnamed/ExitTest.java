/*
 * Starts the game, or reuses the running one, enters scene 8 and waits until the host's current
 * MIDlet is a different one. It then checks that GameCanvas stopped running.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static unnamed.GameHost.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void theExitScreenEndsTheMidlet() throws Exception {
        start();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        scene(8);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        assertEquals(false, get("GameCanvas", "running"));
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
