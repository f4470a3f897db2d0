/*
 * Starts level 3 once for the class and runs its two tests in name order on that same running
 * level, so the intro test runs before the outro test. Each test walks the hero right into a
 * cut-scene trigger and then reads the game's fields while the stage plays. The first checks the
 * intro's letterbox, slow motion and director-led camera, then skips it with the left soft key.
 * The second checks that the outro ignores that key, moves the camera with the hero and hands
 * control back at its end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 3's cut-scenes: the hero walks into a trigger and its stage plays; the intro can be skipped. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CutSceneTest {
    static final int INTRO = 11, OUTRO = 31;

    @BeforeClass
    public static void startLevelThree() throws Exception {
        startAt(3);
    }

    /**
     * Reads -1 while no stage plays, which is why walkInto waits for a value of 0 or more.
     */
    static int stage() {
        return getInt("GameCanvas", "currentStage");
    }

    static int letterbox() {
        return getInt("Painter", "letterboxHeight");
    }

    /**
     * Puts the hero on the ground at x and gives the game about three frames to settle. It then
     * holds RIGHT only until a stage number appears, so the key is no longer down while the stage
     * runs.
     */
    static void walkInto(int x) throws Exception {
        place(hero(), x, 303);
        frames(3);
        press(RIGHT);
        waitFor(() -> stage() >= 0, 3000);
        release(RIGHT);
    }

    @Test
    public void a_theIntroPlaysWithLetterboxAndSlowMotionAndTheLeftSoftKeySkipsIt() throws Exception {
        Object hero = hero();
        walkInto(330);
        assertEquals(INTRO, getInt("GameCanvas", "trackedActorSlot"));
        waitFor(() -> letterbox() == 32, 2000);
        // The hero walks on by his keyframes, the camera goes with the director.
        int x = x(hero);
        waitFor(() -> (Boolean) get("Painter", "slowMotion"), 2000);
        assertTrue(x(hero) > x);
        // The camera sits 80 pixels left of the stage's director actor, within 6 pixels; a
        // director at x 500 gives a camera x near 420.
        assertEquals(x(get("GameCanvas", "stageScript")) - 80, getInt("Camera", "cameraX"), 6);
        int step = getInt("GameCanvas", "stageStep");
        frames(9);
        // Fewer than 5 steps in 9 frames means the script advances slower than one step a frame
        // while slow motion is on.
        assertTrue(getInt("GameCanvas", "stageStep") - step <= 4);

        key(SOFT_LEFT);
        assertEquals(-1, stage());
        assertFalse((Boolean) get("Painter", "slowMotion"));
        assertEquals(440, x(hero));
        assertEquals(0, getInt(hero, "typeIndex"));
        waitFor(() -> letterbox() == 0, 2000);
        // After the skip the hero walks again and the stage stays at -1, so the trigger does not
        // start the intro a second time.
        hold(RIGHT, 5);
        assertTrue(x(hero) > 450);
        assertEquals(-1, stage());
    }

    @Test
    public void b_theOutroFollowsTheHeroCannotBeSkippedAndHandsControlBack() throws Exception {
        Object hero = hero();
        walkInto(2680);
        int cameraX = getInt("Camera", "cameraX");
        key(SOFT_LEFT);
        // The stage is still 1 after the key, so the outro goes on to its end.
        assertEquals(1, stage());
        waitFor(() -> stage() < 0, 5000);
        assertEquals(2760, x(hero));
        assertTrue(getInt("Camera", "cameraX") > cameraX + 30);
        assertEquals(0, getInt(hero, "typeIndex"));
        hold(LEFT, 5);
        assertTrue(x(hero) < 2750);
    }
}
