/*
 * Runs level scripts in name order, each test picking up the state the last one left. touch()
 * places the hero and runs three frames so trigger zones react, and read() dismisses a dialog page
 * once its window is ready. The tests cover a choice stored in variable 0, a pan and walk that
 * play once, and a trip to level 1 and back. They also cover the level 1 status screen and arena,
 * the last level's name entry and high score, and a repeating script put into the guide.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level scripts: the commands of levels 0 and 1, a level change there and back, the game's end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    /**
     * GROUND_0 and GROUND_1 are standing y values on levels 0 and 1. The others are actor ids, and
     * WELCOME is also passed as a putSavedState key.
     */
    static final int GROUND_0 = 303, GROUND_1 = 367, SOLDIER = 8, GUIDE = 9, GUARD1 = 6, GUARD2 = 7, BARREL = 29,
        WELCOME = 10;

    @BeforeClass
    public static void startGame() throws Exception {
        startAt(0);
    }

    /** Reads a dialog page to its end once its window is open. */
    static void read() throws Exception {
        waitFor(() -> scene() == 15 && (Boolean) get("Painter", "windowReady"), 3000);
        key(FIRE);
    }

    /**
     * Three frames after placing the hero give trigger zones time to fire.
     */
    static void touch(int x, int y) throws Exception {
        place(hero(), x, y);
        frames(3);
    }

    @Test
    public void a_dialogWithSignsAndAChoiceThatALaterScriptReads() throws Exception {
        // Not ready yet: the script that needs the answer does not start.
        touch(300, GROUND_0);
        assertEquals(4, scene());

        touch(130, GROUND_0);
        waitFor(() -> scene() == 15, 2000);
        assertEquals("Ch\u00e0o Mike!\u0110\u01b0\u1eddng n\u00e0y \u0111\u1ea7y l\u00ednh kh\u1ee7ng b\u1ed1.", get("GameCanvas", "dialogText"));
        short[] signs = (short[]) get("GameCanvas", "dialogSigns");
        assertEquals(5, signs[0]);
        assertEquals(2, signs[1]);
        assertEquals(1, signs[2]);
        assertNotNull(get("GameCanvas", "dialogBox"));
        waitFor(() -> get(actor(GUIDE), "publicAnimator") != null, 2000);
        read();

        // After the page, scene 18 opens. DOWN then FIRE picks the second answer, stored as 1 in
        // choiceResults[0] and in variable 0 once play resumes.
        waitFor(() -> scene() == 18 && (Boolean) get("Painter", "windowReady"), 2000);
        key(DOWN);
        key(FIRE);
        assertEquals(1, ((int[]) get("ActorTables", "choiceResults"))[0]);
        waitFor(() -> scene() == 4, 2000);
        assertEquals(1, ((int[]) get("Scheduler", "variables"))[0]);
    }

    @Test
    public void b_cameraPanMoveAndActionWaitForTheScript() throws Exception {
        int guideX = x(actor(GUIDE));
        touch(300, GROUND_0);
        read();
        // Scene 17 holds the pan, after which a second page shows with the camera centred past x
        // 400.
        waitFor(() -> scene() == 17, 2000);
        waitFor(() -> scene() == 15, 5000);
        assertTrue(getInt("Camera", "centerX") > 400);
        read();
        // One move and one action run together while play resumes, and the guide ends 31 to 40
        // pixels further right.
        waitFor(() -> getInt("Scheduler", "movingCount") == 1 && getInt("Scheduler", "actingCount") == 1, 2000);
        assertEquals(4, scene());
        waitFor(() -> getInt("Scheduler", "actingCount") == 0, 5000);
        assertTrue(x(actor(GUIDE)) > guideX + 30 && x(actor(GUIDE)) <= guideX + 40);
        waitFor(() -> get("Scheduler", "triggerActor") == null, 2000);

        // It plays once: neither its own return into view nor its trigger starts it again.
        int walked = x(actor(GUIDE));
        touch(300, GROUND_0);
        frames(60);
        assertEquals(4, scene());
        assertEquals(walked, x(actor(GUIDE)));
    }

    @Test
    public void c_theTallyAndALevelChangeThatKeepsTheLevelLeft() throws Exception {
        int guideX = x(actor(GUIDE));
        touch(560, GROUND_0);
        call(actor(SOLDIER), "tryTakeDamage", 1000);
        waitFor(() -> getInt("GameCanvas", "bonusTarget") == 1, 5000);
        int score = getInt(hero(), "score");
        touch(700, GROUND_0);
        // Touching x 700 opens the tally (scene 16). Two FIREs add the 100 points, then scene 3
        // loads level 1, which may open on a dialog.
        waitFor(() -> (Boolean) get("GameCanvas", "inBonusMode"), 2000);
        assertEquals(16, scene());
        key(FIRE);
        key(FIRE);
        assertEquals(score + 100, getInt(hero(), "score"));
        waitFor(() -> scene() == 3, 2000);
        waitFor(() -> scene() == 4 || scene() == 15, 15000);
        assertEquals(1, getInt("GameCanvas", "currentLevel"));

        // And back: the guide stands where the script left him.
        read();
        waitFor(() -> scene() == 4, 3000);
        // Level 1's left edge returns to level 0 with the hero at x 560, facing left.
        touch(12, GROUND_1);
        waitFor(() -> scene() == 3, 3000);
        waitFor(() -> scene() == 4, 15000);
        assertEquals(0, getInt("GameCanvas", "currentLevel"));
        assertEquals(560, x(hero()));
        assertEquals(-1, (int) call(hero(), "getDirection"));
        assertEquals(guideX, x(actor(GUIDE)));

        // A saved actor out of view does not keep the others' states from coming back.
        call("GameCanvas", "putSavedState", 0, 0, WELCOME, new short[0]);
        place(actor(GUIDE), guideX + 50, GROUND_0);
        call("GameCanvas", "restoreSavedStates", 0);
        assertEquals(guideX, x(actor(GUIDE)));
    }

    @Test
    public void d_keysStatusArenaAndOnToTheNextLevel() throws Exception {
        newGame(1);
        // The arrival script walks Mike in with its own keys.
        waitFor(() -> x(hero()) > 70, 3000);
        read();
        waitFor(() -> scene() == 4, 2000);

        touch(300, GROUND_1);
        waitFor(() -> scene() == 20, 2000);
        // The trigger at x 300 shows scene 20 with status index 1, and the right soft key closes
        // it.
        assertEquals(1, (int) call("Scheduler", "getStatusIndex"));
        key(SOFT_RIGHT);
        assertEquals(4, scene());

        touch(600, GROUND_1);
        read();
        // The dialog at x 600 focuses actor 4 and bounds the camera from x 560. It also records
        // two triggered ids and sets counter 0 to 1.
        waitFor(() -> getInt("GameCanvas", "focusedActorIndex") == 4, 2000);
        assertEquals(true, get("Camera", "bounded"));
        assertEquals(560, ((short[]) get("Camera", "clampBounds"))[0]);
        assertEquals(2, ((java.util.Vector<?>) get("Tracker", "triggeredIds")).size());
        assertEquals(1, ((int[]) get("Scheduler", "counters"))[0]);
        for (int guard = GUARD1; guard <= GUARD2; guard++) {
            place(hero(), x(actor(guard)) - 60, GROUND_1);
            call(actor(guard), "tryTakeDamage", 1000);
        }
        waitFor(() -> getInt("GameCanvas", "bonusTarget") == 2, 5000);

        touch(1200, GROUND_1);
        waitFor(() -> (Boolean) get("GameCanvas", "inBonusMode"), 2000);
        key(FIRE);
        key(FIRE);
        read();
        waitFor(() -> scene() == 3, 3000);
        waitFor(() -> scene() == 4, 15000);
        assertEquals(2, getInt("GameCanvas", "currentLevel"));
    }

    @Test
    public void e_theLastScriptPlaysAStageThenEndsTheGameWithCreditsNameAndHighScores() throws Exception {
        newGame(3);
        // Points to enter: the first bonus of the level.
        touch(96, 303);
        waitFor(() -> getInt(hero(), "score") == 500, 2000);
        touch(3100, 303);
        call(actor(BARREL), "tryTakeDamage", 1000);
        // The barrel must be gone before the trigger at x 3150 plays its stage (scene 19).
        waitFor(() -> actor(BARREL) == null, 5000);
        int score = getInt(hero(), "score");
        touch(3150, 303);
        waitFor(() -> scene() == 19, 2000);
        waitFor(() -> getInt(hero(), "animIndex") >= 0 && x(hero()) > 3160, 3000);
        waitFor(() -> (Boolean) get("GameCanvas", "inBonusMode"), 5000);
        // animIndex is -1 again once the stage has ended and the tally has begun.
        assertEquals(-1, getInt(hero(), "animIndex"));
        key(FIRE);
        key(FIRE);
        read();
        waitFor(() -> scene() == 28, 2000);
        press(FIRE);
        waitFor(() -> scene() == 26, 20000);
        release(FIRE);

        // Multi-tap: 6 then 0 is M; 4 then 3 is I; the right soft key clears; 2 then 2 is B.
        int[][] letters = {{54, 48}, {52, 51}};
        for (int[] tap : letters) {
            key(tap[0]);
            key(tap[1]);
        }
        assertEquals("MI", get(get("GameCanvas", "nameEntry"), "name"));
        key(SOFT_RIGHT);
        assertEquals("", get(get("GameCanvas", "nameEntry"), "name"));
        key(50);
        key(50);
        // The left soft key stores the name with the pre-stage score as the top high score and
        // shows scene 25.
        key(SOFT_LEFT);
        assertEquals(25, scene());
        assertEquals("B", ((String[]) get("GameCanvas", "saveNames"))[0]);
        assertEquals(score, ((int[]) get("GameCanvas", "saveScores"))[0]);
    }

    @Test
    public void f_aScriptThatRepeatsRunsOnAfterItsDialogAndStartsAgain() throws Exception {
        newGame(0);
        waitFor(() -> actor(GUIDE) != null, 2000);
        Object guide = actor(GUIDE);
        int[] variables = (int[]) get("Scheduler", "variables");
        // If variable 7 is 0: repeat, a dialog on the right without a portrait, set variable 7 to 1.
        onGame(() -> {
            set(guide, guide.getClass(), "collisionDataA", new byte[][]{{3, 0, 7, 0, 0}});
            set(guide, guide.getClass(), "collisionDataB", new byte[][]{{16}, {0, 0, 0, 0, GUIDE, 0, 1, -1, -1, 0, 0}, {12, 0, 7, 0, 1}});
            set(guide, guide.getClass(), "variant", 0);
            return null;
        });
        waitFor(() -> scene() == 15 && (Boolean) get("Painter", "windowReady"), 3000);
        // Painting the dialog once checks that a right-side window with no portrait draws without
        // throwing.
        call("GameCanvas", "paintDialogScene", Image.createImage(240, 320).getGraphics());
        key(FIRE);
        waitFor(() -> scene() == 4, 2000);
        assertEquals(1, variables[7]);
        assertNull(get("Scheduler", "triggerActor"));

        // Clearing variable 7 makes the repeating script show its dialog again and set the
        // variable back to 1.
        variables[7] = 0;
        read();
        waitFor(() -> variables[7] == 1 && scene() == 4, 2000);
    }
}
