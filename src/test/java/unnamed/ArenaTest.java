package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.*;

import org.junit.Test;

/** Level 2's arenas: the gate locks the camera until its soldier dies, then the yard scrolls one way. */
public class ArenaTest {
    static final int GATE = 5, YARD = 6, SOLDIER = 9, GROUND = 303;

    @Test
    public void theGateLocksFightsTalliesAndChainsToTheYardWhosePitKills() throws Exception {
        startAt(2);
        Object hero = hero();
        assertEquals(GATE, getInt("GameCanvas", "focusedActorIndex"));
        place(hero, 700, GROUND);
        hold(RIGHT, 10);
        // The view ends at the gate's right edge (720) and the hero stops at the view's edge.
        assertEquals(720 - 1, getInt("Camera", "cameraX") + 240);
        assertEquals(720 - 1 - 7, x(hero));

        call(actor(SOLDIER), "tryTakeDamage", 1000);
        waitFor(() -> getInt("GameCanvas", "bonusTarget") == 1, 5000);
        assertEquals(YARD, getInt("GameCanvas", "focusedActorIndex"));
        assertEquals(1920, ((short[]) get("Camera", "clampBounds"))[2]);
        place(hero, 700, GROUND);
        hold(RIGHT, 12);
        assertTrue(x(hero) > 720);

        int cameraX = getInt("Camera", "cameraX");
        hold(LEFT, 20);
        assertTrue(getInt("Camera", "cameraX") >= cameraX);
        place(hero, 824, GROUND);
        waitFor(() -> scene() == 23, 3000);
        assertEquals(0, stat(hero, 1));
    }
}
