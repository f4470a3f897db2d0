/*
 * Pauses level 2 in two tests that run in name order. The first hides the game through the
 * canvas's hideNotify, checks the hero stays still until the right soft key resumes play, and
 * checks that music restarts on a new player. The second walks the pause menu through its four
 * items. The first test sets sound back to disabled so the second runs silent.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Hiding the game pauses it; the pause menu (right soft key in play) and its four items. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    @BeforeClass
    public static void startLevelTwo() throws Exception {
        startAt(2);
    }

    /**
     * Reads the flag that hideNotify sets and the right soft key clears.
     */
    static boolean hidden() {
        return (Boolean) get("GameCanvas", "pausedByHide");
    }

    @Test
    public void aHidingPausesUntilTheRightSoftKeyThenPlayAndMusicGoOn() throws Exception {
        set("SoundPlayer", "enabled", true);
        call("MusicPlayer", "play", 3);
        Object music = get("MusicPlayer", "player");
        call(get(get("CMIDlet", "instance"), "canvas"), "hideNotify");
        assertTrue(hidden());
        int x = x(hero());
        hold(RIGHT, 10);
        assertEquals(x, x(hero()));
        key(SOFT_RIGHT);
        assertTrue(!hidden());
        // Resuming builds a new player for the same track 3, and the old one must report state 0.
        assertNotSame(music, get("MusicPlayer", "player"));
        assertEquals(3, getInt("MusicPlayer", "currentTrack"));
        assertEquals(0, call(music, "getState"));
        hold(RIGHT, 10);
        assertTrue(x(hero()) > x);
        set("SoundPlayer", "enabled", false);
    }

    static void choose(int item) throws Exception {
        // Presses DOWN until menuCursor equals item, then selects it with FIRE.
        while (getInt("GameCanvas", "menuCursor") != item) {
            key(DOWN);
        }
        key(FIRE);
    }

    @Test
    public void bThePauseMenuContinuesHelpsLeavesForTheMenuAndExits() throws Exception {
        long played = (Long) get("GameCanvas", "elapsedPausedMillis");
        key(SOFT_RIGHT);
        assertEquals(7, scene());
        frames(15);
        choose(1);
        assertEquals(9, scene());
        key(SOFT_RIGHT);
        assertEquals(7, scene());
        choose(0);
        assertEquals(4, scene());
        // The 15 frames spent on the pause screen must add at least 975 ms of paused time, which
        // is 65 ms a frame.
        assertTrue((Long) get("GameCanvas", "elapsedPausedMillis") - played >= 975);

        key(SOFT_RIGHT);
        choose(2);
        assertEquals(true, get("GameCanvas", "showingMenuConfirm"));
        // The right soft key cancels the confirm. The two FIREs reopen item 2 and accept it, which
        // lands on scene 2 with actorData released.
        key(SOFT_RIGHT);
        assertEquals(false, get("GameCanvas", "showingMenuConfirm"));
        key(FIRE);
        key(FIRE);
        assertEquals(2, scene());
        assertNull(get("ActorTables", "actorData"));

        newGame(2);
        key(SOFT_RIGHT);
        choose(3);
        assertEquals(8, scene());
        // Exiting stops the loop later, so the test polls running for up to 5 s.
        waitFor(() -> !(Boolean) get("GameCanvas", "running"), 5000);
    }
}
