/*
 * Starts level 3 once and checks its objects in name order on that run, moving the hero by place
 * and keys and waiting on score, ammo, health, positions and camera fields. The level is not reset
 * between tests, so pickups and destroyed objects stay gone. dropOn first parks the hero 40 pixels
 * left of an object so it becomes active and actor() can return it, then puts him above it to fall
 * on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 3's objects, each by its main rule. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelObjectsTest {
    /**
     * Level 3 actor numbers; the spring in test b is used by its number 15.
     */
    static final int BONUS = 4, FERRY = 12, ELEVATOR = 13, CRUMBLE = 14, SWEEPER = 16, TURNER = 17, BLINKER = 18,
        BARREL = 29, CURSOR = 27;

    @BeforeClass
    public static void startLevelThree() throws Exception {
        startAt(3);
    }

    /** Puts the hero near an object so that it is active, then drops him from above it. */
    static Object dropOn(int actorId, int x, int y) throws Exception {
        place(hero(), x - 40, 303);
        frames(3);
        Object object = actor(actorId);
        place(hero(), x, y);
        return object;
    }

    @Test
    public void a_pickUpsScoreWithATextArmAndHeal() throws Exception {
        Object hero = hero();
        // Fetched once and read after the walk; index 3 is the medkit count that test d also
        // reads.
        int[] ammo = (int[]) get("Hero", "ammo");
        place(hero, 70, 303);
        frames(3);
        press(RIGHT);
        // The first pickup scores 500 and adds a floating text to the bonus actor's list.
        waitFor(() -> getInt(hero, "score") == 500, 2000);
        assertEquals("Th\u01b0\u01a1\u0309ng +500", ((String[]) ((Vector) get(actor(BONUS), "floatingTexts")).elementAt(0))[0]);
        waitFor(() -> x(hero) > 280, 5000);
        release(RIGHT);
        // Walking on past 280 brings the score to 3500, stat 37 to 20, ammo to 1, 50 and 30, and
        // animationID to 10.
        assertEquals(3500, getInt(hero, "score"));
        assertEquals(20, stat(hero, 37));
        assertEquals(1, ammo[3]);
        assertEquals(50, ammo[1]);
        assertEquals(30, ammo[2]);
        assertEquals(10, getInt(hero, "animationID"));
    }

    @Test
    public void b_platformsCarryTheHeroTheCrumblingOneGivesWayTheSpringThrowsHimUp() throws Exception {
        Object hero = hero();
        Object ferry = dropOn(FERRY, 560, 250);
        // Riding sets the hero's target to the ferry; as it moves past 580 he keeps its x plus 1,
        // within 1, and stands 8 pixels above its y.
        waitFor(() -> get(hero, "target") == ferry, 2000);
        waitFor(() -> x(ferry) > 580, 4000);
        assertEquals(x(ferry) + 1, x(hero), 1);
        assertEquals(y(ferry) - 8, y(hero));

        Object elevator = dropOn(ELEVATOR, 720, 250);
        waitFor(() -> y(elevator) < 260, 4000);
        assertEquals(y(elevator) - 8, y(hero));

        place(hero, 806, 271);
        frames(3);
        // Standing first at 806, 271 for three frames puts him by the crumbling platform before
        // the drop. He lands idle at 239, the platform reaches state 3, and he falls to the ground
        // at 303.
        Object crumble = dropOn(CRUMBLE, 840, 230);
        waitFor(() -> y(hero) == 239 && getInt(hero, "typeIndex") == 0, 2000);
        waitFor(() -> getInt(crumble, "typeIndex") == 3, 5000);
        waitFor(() -> y(hero) == 303, 2000);

        dropOn(15, 968, 250);
        waitFor(() -> y(hero) < 150, 3000);
    }

    @Test
    public void c_laserBeamsStopAtTheFirstActorOrWall() throws Exception {
        Object hero = hero();
        place(hero, 1110, 303);
        waitFor(() -> y(hero) == 303 && getInt(hero, "typeIndex") == 0, 3000);
        Object sweeper = actor(SWEEPER);
        // The beam walks in steps of 2 pixels: it stops on the hero's top (271), and burns him.
        int health = stat(hero, 1);
        // targetY is 8.8 fixed point, so >> 8 gives pixels; the beam must reach 272, within 1,
        // then burn at least 10 health, then pass on to 304 or more.
        waitFor(() -> Math.abs((getInt(sweeper, "targetY") >> 8) - 272) <= 1, 5000);
        waitFor(() -> stat(hero, 1) <= health - 10, 2000);
        waitFor(() -> getInt(sweeper, "targetY") >> 8 >= 304, 5000);
        Object turner = actor(TURNER);
        // flagCounters[4] of the turner changes within about 3 frames.
        int angle = ((int[]) get(turner, "flagCounters"))[4];
        frames(3);
        assertTrue(((int[]) get(turner, "flagCounters"))[4] != angle);
        Object blinker = actor(BLINKER);
        // The blinker reaches action 3 with its beam end at x 1300 or beyond.
        waitFor(() -> getInt(blinker, "actionID") == 3 && getInt(blinker, "targetX") >> 8 >= 1300, 5000);
    }

    @Test
    public void d_theBarrelHoldsTheArenaBlowsUpShakesAndDropsAMedkit() throws Exception {
        Object hero = hero();
        int[] ammo = (int[]) get("Hero", "ammo");
        int medkits = ammo[3];
        place(hero, 3040, 303);
        set(hero, "stateBits", getInt(hero, "stateBits") & ~1);
        frames(4);
        // At 3040 facing right, the camera is bounded and moves up to a y of 10 or less.
        assertTrue((Boolean) get("Camera", "bounded"));
        waitFor(() -> getInt("Camera", "cameraY") <= 10, 2000);
        Object barrel = actor(BARREL);
        // One shot blows the barrel up (state 4), starts the Painter cooldown and spawns casings.
        // Once the barrel is removed the camera is unbounded, and walking right picks up one
        // medkit while the camera y drops back to 30 or more.
        key(FIRE);
        waitFor(() -> getInt(barrel, "typeIndex") == 4, 2000);
        assertTrue(getInt("Painter", "cooldown") > 0);
        assertTrue(casings() > 0);
        waitFor(() -> actor(BARREL) == null, 2000);
        assertFalse((Boolean) get("Camera", "bounded"));
        hold(RIGHT, 25);
        assertEquals(medkits + 1, ammo[3]);
        assertTrue(getInt("Camera", "cameraY") >= 30);
    }

    /**
     * Counts active actors with action 76 or 77 along the activeHead/actorNext list, reading the
     * next array again at each step.
     */
    static int casings() {
        int count = 0;
        Object[] actors = (Object[]) get("GameCanvas", "actors");
        for (int slot = getInt("GameCanvas", "activeHead"); slot >= 0; slot = ((int[]) get("GameCanvas", "actorNext"))[slot]) {
            if (getInt(actors[slot], "actionID") == 76 || getInt(actors[slot], "actionID") == 77) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void e_theCursorTakesTheCameraUntilPound() throws Exception {
        Object hero = hero();
        // Walking into the lookout, its script hands the camera to the cursor.
        place(hero, 2836, 303);
        press(RIGHT);
        // Walking into the lookout makes the cursor the selected actor; RIGHT then scrolls the
        // camera over 40 pixels while the hero stays put.
        waitFor(() -> get("Actor", "selectedActor") == actor(CURSOR) && actor(CURSOR) != null, 3000);
        release(RIGHT);
        int cameraX = getInt("Camera", "cameraX");
        int stood = x(hero);
        hold(RIGHT, 6);
        int freeLook = getInt("Camera", "cameraX");
        assertTrue(freeLook > cameraX + 40);
        assertEquals(stood, x(hero));
        // POUND clears the selection and removes the cursor; after that, LEFT walks him and brings
        // the camera back more than 40 pixels.
        key(KEY_POUND);
        assertNull(get("Actor", "selectedActor"));
        assertNull(actor(CURSOR));
        // Mike stands where he stood, until he walks.
        frames(10);
        assertEquals(stood, x(hero));
        assertEquals(0, getInt(hero, "typeIndex"));
        hold(LEFT, 8);
        assertTrue(x(hero) < stood);
        assertTrue(getInt("Camera", "cameraX") < freeLook - 40);
    }
}
