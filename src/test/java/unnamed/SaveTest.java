/*
 * Tests in name order the CS_GAME record store reached from the menu. They cover an empty store
 * with its load-error message, a saved game whose level, score and ammo survive a load, and
 * declining or confirming a new game over a save. The last test checks that high scores come back
 * from the store sorted. The tests share state, so the second test's save is the one the third
 * overwrites.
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

/** The record store "CS_GAME": continue, new game over a save, high scores. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    @BeforeClass
    public static void startGame() throws Exception {
        // Waits out the logos until scene 22 and answers it with FIRE to reach scene 2.
        start();
        waitFor(() -> scene() == 22, 10000);
        key(FIRE);
        waitFor(() -> scene() == 2, 2000);
    }

    @Test
    public void a_continueWithoutASaveSaysSoUntilAKey() throws Exception {
        assertFalse((Boolean) call("RecordStore", "hasSave"));
        assertFalse((Boolean) call("RecordStore", "load", "CS_GAME", 1));
        set("GameCanvas", "showingLoadError", true);
        frames(2);
        assertTrue((Boolean) get("GameCanvas", "showingLoadError"));
        key(FIRE);
        assertFalse((Boolean) get("GameCanvas", "showingLoadError"));
        assertEquals(2, scene());
    }

    @Test
    public void b_aSavedGameContinuesWithItsLevelScoreAndAmmunition() throws Exception {
        newGame(0);
        // newGame writes a save, so hasSave is now true.
        assertTrue((Boolean) call("RecordStore", "hasSave"));
        Object hero = hero();
        set(hero, "score", 1234);
        ((int[]) get("Hero", "ammo"))[1] = 20;
        call("RecordStore", "save", "CS_GAME", 1);
        scene(2);

        // What a restart loses, then the menu's continue.
        set(hero, "score", 0);
        ((int[]) get("Hero", "ammo"))[1] = 0;
        set("GameCanvas", "currentLevel", 3);
        // Zeroing score and ammo and moving to level 3 before the load shows each value comes from
        // the store.
        assertTrue((Boolean) call("RecordStore", "load", "CS_GAME", 1));
        set("GameCanvas", "gameMode", (byte) 1);
        // gameMode 1 followed by enterLevel for the loaded level leads to play at scene 4.
        call("GameCanvas", "enterLevel", getInt("GameCanvas", "currentLevel"));
        waitFor(() -> scene() == 4, 15000);
        assertEquals(0, getInt("GameCanvas", "currentLevel"));
        assertEquals(1234, getInt(hero(), "score"));
        assertEquals(20, ((int[]) get("Hero", "ammo"))[1]);
        assertEquals(400, stat(hero(), 1));
    }

    @Test
    public void c_aNewGameOverASaveAsksFirstAndStartsOverWithTheStoryOnlyOnYes() throws Exception {
        scene(2);
        set("GameCanvas", "showingConfirm", true);
        frames(2);
        key(SOFT_RIGHT);
        assertFalse((Boolean) get("GameCanvas", "showingConfirm"));
        assertEquals(2, scene());

        // Yes: the story (scene 27), then the new game.
        set("GameCanvas", "showingConfirm", true);
        frames(2);
        key(SOFT_LEFT);
        assertEquals(27, scene());
        // FIRE is pressed on every poll, paging through the story until scene 27 ends.
        waitFor(() -> {
            key(FIRE);
            return scene() != 27;
        }, 30000);
        waitFor(() -> scene() == 4, 15000);
        // Yes starts over with score and rifle ammo at 0, not the saved 1234 and 20.
        assertEquals(0, getInt(hero(), "score"));
        assertEquals(0, ((int[]) get("Hero", "ammo"))[1]);
    }

    @Test
    public void d_highScoresAreKeptInOrderAndComeBackFromTheStore() throws Exception {
        call("GameCanvas", "insertHighScore", 500, "AN");
        call("GameCanvas", "insertHighScore", 900, "MIKE");
        call("GameCanvas", "insertHighScore", 700, "BINH");
        int[] scores = (int[]) get("GameCanvas", "saveScores");
        String[] names = (String[]) get("GameCanvas", "saveNames");
        // Wipes the in-memory tables so the asserts see only what load reads back. The inserts
        // 500, 900, 700 must return as 900, 700, 500.
        for (int i = 0; i < scores.length; i++) {
            scores[i] = 0;
            names[i] = "";
        }
        assertTrue((Boolean) call("RecordStore", "load", "CS_GAME", 1));
        assertEquals(900, scores[0]);
        assertEquals("MIKE", names[0]);
        assertEquals(700, scores[1]);
        assertEquals(500, scores[2]);
        assertEquals("AN", names[2]);
    }
}
