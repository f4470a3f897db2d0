/*
 * Starts level 3 once and tests the hero's moves in name order on that run. Each test first calls
 * standAt, which resets his position, state and facing, so no test depends on where the previous
 * one left him. Keys go through the host's key events, and each test waits on pairs of state
 * (typeIndex) and action (actionID) values that the moves set. Positions are asserted in whole
 * pixels read from the 8.8 fixed-point fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The hero's moves with level 3's objects and tiles (Actions rows 14-26). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeroMovesTest {
    /**
     * Level 3 actor numbers, looked up with actor() only after the hero stands near them.
     */
    static final int CRATE = 20, LIFT = 21, WEIGHT = 22, HATCH = 23;

    @BeforeClass
    public static void startLevelThree() throws Exception {
        startAt(3);
    }

    static int state() {
        return getInt(hero(), "typeIndex");
    }

    static int action() {
        return getInt(hero(), "actionID");
    }

    /** Stands the hero at x, facing right, and lets the world settle. */
    static void standAt(int x, int y) throws Exception {
        Object hero = hero();
        place(hero, x, y);
        // setState(0, -1, true) forces the idle state; clearing bit 0 of stateBits on the next
        // line makes him face right, as bit 0 set means facing left.
        call(hero, "setState", 0, -1, true);
        set(hero, "stateBits", getInt(hero, "stateBits") & ~1);
        waitFor(() -> state() == 0, 3000);
        frames(2);
    }

    @Test
    public void a_theLadderIsClimbedUpOntoTheShelfAndDownAgain() throws Exception {
        Object hero = hero();
        standAt(2648, 303);
        press(UP);
        // UP at the ladder's foot starts climbing (state 24, action 72); holding it takes him to y
        // 191, the shelf's top, where he steps off rightward past 2652.
        waitFor(() -> state() == 24 && action() == 72, 2000);
        waitFor(() -> y(hero) == 191, 3000);
        release(UP);
        waitFor(() -> state() == 0, 2000);
        assertTrue(x(hero) > 2652);
        // Down from the shelf's edge, facing the ladder.
        standAt(2660, 191);
        // The tap turns him to face the ladder before DOWN, which he climbs to the ground between
        // 2632 and 2664.
        key(LEFT);
        press(DOWN);
        waitFor(() -> state() == 24, 1000);
        waitFor(() -> y(hero) == 303, 4000);
        release(DOWN);
        assertTrue(x(hero) > 2632 && x(hero) < 2664);
    }

    @Test
    public void b_thePoleByTheStepLeadsToTheLedgeHangAndTheClimbAndTheHighPoleIsClimbed() throws Exception {
        Object hero = hero();
        standAt(2280, 303);
        // A first UP grabs the low pole (state 25); holding UP reaches the ledge hang (14, 34) at
        // exactly 2287, 271.
        key(UP);
        waitFor(() -> state() == 25, 1000);
        press(UP);
        waitFor(() -> state() == 14 && action() == 34, 1000);
        release(UP);
        assertEquals(2287, x(hero));
        assertEquals(271, y(hero));
        // Another UP climbs over (15, 51) and leaves him idle on the step at the same y 271, right
        // of 2295.
        key(UP);
        waitFor(() -> state() == 15 && action() == 51, 1000);
        waitFor(() -> state() == 0, 2000);
        assertTrue(x(hero) > 2295);
        assertEquals(271, y(hero));

        standAt(2400, 303);
        key(UP);
        // The high pole is grabbed at y 260 with action 80. About 8 frames of UP lift him above
        // 250, and DOWN slides him (action 82) until he falls (state 6) to the ground.
        waitFor(() -> state() == 25 && action() == 80, 1000);
        assertEquals(260, y(hero));
        hold(UP, 8);
        assertTrue(y(hero) < 250);
        press(DOWN);
        waitFor(() -> action() == 82, 1000);
        waitFor(() -> state() == 6, 3000);
        release(DOWN);
        waitFor(() -> y(hero) == 303, 2000);
    }

    @Test
    public void c_theBarIsHungFromCrossedAndLeft() throws Exception {
        Object hero = hero();
        standAt(1420, 303);
        key(UP);
        // UP under the bar hangs him (18, 57) at y 256. RIGHT moves him along it at that same
        // height, and DOWN drops him.
        waitFor(() -> state() == 18 && action() == 57, 1000);
        assertEquals(256, y(hero));
        hold(RIGHT, 8);
        assertTrue(x(hero) > 1430);
        assertEquals(256, y(hero));
        key(DOWN);
        waitFor(() -> y(hero) == 303, 2000);
    }

    @Test
    public void d_theRopeIsCaughtSwungClimbedAndLeft() throws Exception {
        Object hero = hero();
        standAt(2500, 303);
        key(UP);
        // On the rope (state 26), RIGHT swings him more than 5 pixels from 2500 and UP shortens
        // swingPos. FIRE lets go at once into the fall state 6.
        waitFor(() -> state() == 26, 1000);
        hold(RIGHT, 4);
        assertTrue(Math.abs(x(hero) - 2500) > 5);
        int length = getInt(hero, "swingPos");
        hold(UP, 4);
        assertTrue(getInt(hero, "swingPos") < length);
        key(FIRE);
        assertEquals(6, state());
        waitFor(() -> y(hero) == 303, 2000);
    }

    @Test
    public void e_theCrateIsPushed() throws Exception {
        Object hero = hero();
        standAt(1860, 303);
        Object crate = actor(CRATE);
        int x = x(crate);
        press(RIGHT);
        // Walking into the crate enters the push (19, 63). After about 8 frames it has moved over
        // 10 pixels, with the hero 20 pixels behind it, give or take 2.
        waitFor(() -> state() == 19 && action() == 63, 2000);
        frames(8);
        release(RIGHT);
        assertTrue(x(crate) > x + 10);
        assertEquals(x(crate) - 20, x(hero), 2);
    }

    @Test
    public void f_theLiftRunsWithTheHeroAndTossesHimUp() throws Exception {
        Object hero = hero();
        // Standing at 1980 first makes the lift and its weight active so actor() can return them.
        // Dropping him on the lift at 2016 then runs actions 64, 65 (weight rising above 250) and
        // 66, and tosses him into a fall with action 15.
        standAt(1980, 303);
        Object lift = actor(LIFT);
        Object weight = actor(WEIGHT);
        place(hero, 2016, 260);
        waitFor(() -> state() == 20 && action() == 64, 1000);
        waitFor(() -> action() == 65 && y(weight) < 250, 2000);
        waitFor(() -> action() == 66, 1000);
        waitFor(() -> state() == 6 && action() == 15, 2000);
        assertEquals(0, getInt(lift, "actionID"));
    }

    @Test
    public void g_theHatchTakesTheHeroIntoTheDoorStateAndOpens() throws Exception {
        standAt(2140, 303);
        Object hatch = actor(HATCH);
        place(hero(), 2176, 260);
        // On the hatch he enters state 21 with action 69, the hatch opens (action 1) and his x
        // stays 2176. Scene 3 then scene 4 follow, and he ends idle at 2240.
        waitFor(() -> state() == 21 && action() == 69, 1000);
        assertEquals(1, getInt(hatch, "actionID"));
        assertEquals(2176, x(hero()));
        // Its script takes him on past it.
        waitFor(() -> scene() == 3, 2000);
        waitFor(() -> scene() == 4, 15000);
        assertEquals(2240, x(hero()));
        assertEquals(0, state());
    }

    @Test
    public void h_aWallSlideEndsInAJumpAwayFromTheWall() throws Exception {
        Object hero = hero();
        standAt(2792, 303);
        press(UP);
        // UP jumps; once he is in the air above 285, RIGHT presses him against the pillar until
        // the wall slide (state 16) starts.
        waitFor(() -> state() == 6 && y(hero) < 285, 1000);
        release(UP);
        // Falling against the pillar while pressing toward it.
        press(RIGHT);
        waitFor(() -> state() == 16, 2000);
        release(RIGHT);
        int y = y(hero);
        // UP during the slide jumps away (action 56), leaving him left of 2785 facing left (bit 0
        // set), and less than 10 pixels below where the slide began.
        key(UP);
        waitFor(() -> action() == 56, 1000);
        waitFor(() -> state() == 6, 2000);
        assertTrue(x(hero) < 2785);
        assertEquals(1, getInt(hero, "stateBits") & 1);
        assertTrue(y(hero) < y + 10);
    }

    @Test
    public void i_aHeroWhoseLeftCornerIsInThePillarIsPutBesideIt() throws Exception {
        Object hero = hero();
        standAt(2860, 303);
        // Moves, bounds and snaps in one onGame call, so no frame runs between the steps.
        // fillBoundsWorld(1, box) writes his world box with box[0] as its left edge. After
        // snapToTile, that left edge moves from inside the pillar to 2832.
        int left = (Integer) onGame(() -> {
            short[] box = new short[4];
            set(hero, hero.getClass(), "posX", 2836 << 8);
            call(hero, hero.getClass(), "fillBoundsWorld", 1, box);
            call(hero, hero.getClass(), "snapToTile", null, box);
            call(hero, hero.getClass(), "fillBoundsWorld", 1, box);
            return (int) box[0];
        });
        assertEquals(2832, left);
    }
}
