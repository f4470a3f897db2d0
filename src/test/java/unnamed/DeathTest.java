/*
 * Kills the hero on level 2 and answers the continue question both ways. The left soft key sets
 * game mode 1 and reloads the level with the hero back at x 48 and full health of 400. The right
 * soft key leads to scene 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.*;

import org.junit.Test;

/** The hero's death, "Bạn đã chết", and both answers of the continue question. */
public class DeathTest {

    static void die() throws Exception {
        Object hero = hero();
        place(hero, 300, 303);
        call(hero, "tryTakeDamage", 400);
        waitFor(() -> getInt(hero, "typeIndex") == 4, 2000);
        assertEquals(10, getInt(hero, "actionID"));
        waitFor(() -> scene() == 23, 5000);
        // Scene 23 first counts down its pause frames, and the answers are keyed only after the
        // count reaches 0.
        assertTrue(getInt("GameCanvas", "pauseFrames") > 0);
        waitFor(() -> getInt("GameCanvas", "pauseFrames") == 0, 4000);
    }

    @Test
    public void theHeroDiesThenContinueReloadsTheLevelAndNoGoesToTheMenu() throws Exception {
        startAt(2);
        die();
        key(SOFT_LEFT);
        assertEquals(1, ((Number) get("GameCanvas", "gameMode")).intValue());
        waitFor(() -> scene() == 4, 15000);
        assertEquals(48, x(hero()));
        assertEquals(400, stat(hero(), 1));

        die();
        key(SOFT_RIGHT);
        assertEquals(2, scene());
    }
}
