/*
 * Walks level 2 from left to right, one enemy kind per test, running in name order a to g on one
 * shared run. Each test places the hero by the next enemy and waits on the hero's health, the
 * enemy's state (typeIndex) and its position. Hero health, score and the drone found in the first
 * test carry over to the later tests, so the order matters. The generous timeouts cover waitFor's
 * wall-clock polling.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 2, left to right: each enemy kind that Unit runs, doing what it does. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyTest {
    /**
     * Level 2 actor numbers as indexes into actorSlotIndex; GROUND is the hero's standing y in
     * pixels.
     */
    static final int SOLDIER = 9, TRAP = 10, STRIKE = 11, BLAST = 12, THROWN = 13, ROLLER = 14, BOSS = 15, GROUND = 303;
    /**
     * Set by the soldier test and used by the drone test, so bTheDrone... must run after
     * aTheSoldier...
     */
    static Object drone;

    @BeforeClass
    public static void startLevelTwo() throws Exception {
        start();
        // The enemies' choices, the same in every run.
        set("DrawUtil", "random", new java.util.Random(2));
        waitFor(() -> scene() == 22, 10000);
        newGame(2);
    }

    static int health() {
        return stat(hero(), 1);
    }

    @Test
    public void aTheSoldierWalksItsPathFightsAndCallsTheDroneWhenLow() throws Exception {
        Object soldier = actor(SOLDIER);
        int start = x(soldier);
        place(hero(), 450, GROUND);
        // The soldier leaves its wait state 8 only after walking at least 78 pixels left of where
        // it began.
        waitFor(() -> getInt(soldier, "typeIndex") != 8, 6000);
        assertTrue(x(soldier) <= start - 78);
        waitFor(() -> health() < 400, 30000);
        // Its bursts and its melee, nothing else is near.
        assertTrue(400 - health() == 20 || 400 - health() == 15);

        // It sees the hero on its ground, not 100 pixels above it.
        Object hero = hero();
        for (int above : new int[]{0, 100}) {
            // GROUND - above << 8 parses as (GROUND - above) << 8, the 8.8 fixed-point y. The move
            // and the canAttackTarget(300, false) query share one onGame call, so no frame runs
            // between them; the query is true for 0 and false for 100.
            assertEquals(above == 0, onGame(() -> {
                set(hero, hero.getClass(), "posY", GROUND - above << 8);
                return call(soldier, soldier.getClass(), "canAttackTarget", 300, false);
            }));
        }
        // Its wait (state 8) lasts its ticks before it chooses again.
        call(soldier, "enterState", 8, true);
        // Still in state 8 after about 8 frames, then leaving it within 2 seconds, shows the wait
        // lasts a fixed number of ticks.
        frames(8);
        assertEquals(8, getInt(soldier, "typeIndex"));
        waitFor(() -> getInt(soldier, "typeIndex") != 8, 2000);

        // At 100 health it calls the drone.
        call(soldier, "tryTakeDamage", stat(soldier, 1) - 100);
        // Scans the active list from activeHead through actorNext for an actor whose class maps to
        // id 53 and whose actorID is negative.
        short[] classIds = (short[]) get("ActorTables", "classIds");
        Object[] actors = (Object[]) get("GameCanvas", "actors");
        int[] next = (int[]) get("GameCanvas", "actorNext");
        waitFor(() -> {
            for (int slot = getInt("GameCanvas", "activeHead"); slot >= 0; slot = next[slot]) {
                if (classIds[getInt(actors[slot], "classID")] == 53 && getInt(actors[slot], "actorID") < 0) {
                    drone = actors[slot];
                }
            }
            return drone != null;
        }, 2000);
        // Repeats the 1000 damage on each poll until a call returns true.
        waitFor(() -> (Boolean) call(soldier, "tryTakeDamage", 1000), 3000);
        // The soldier counts as gone once its slot is empty or it is no longer targetable.
        waitFor(() -> actor(SOLDIER) == null || !(Boolean) get(actor(SOLDIER), "targetable"), 5000);
    }

    @Test
    public void bTheDroneFliesToTheHeroAndStrikes() throws Exception {
        place(hero(), 450, GROUND);
        int health = health();
        // The drone is in state 3 within 40 pixels of the hero horizontally and more than 20
        // pixels above the ground; one strike then costs exactly 8.
        waitFor(() -> getInt(drone, "typeIndex") == 3 && Math.abs(x(drone) - x(hero())) <= 40 && y(drone) < GROUND - 20, 20000);
        waitFor(() -> health() == health - 8, 3000);

        // The hero's shots take its health down as it swoops in; at 0 it plays its death and is gone.
        for (int hits = 0; hits < 2; hits++) {
            int before = stat(drone, 1);
            // Waits for the drone to leave state 2 and come back into it low, at y 240 or below
            // the hero's head height, before firing toward it.
            waitFor(() -> getInt(drone, "typeIndex") != 2, 3000);
            waitFor(() -> getInt(drone, "typeIndex") == 2 && y(drone) >= 240, 10000);
            set(hero(), "stateBits", getInt(hero(), "stateBits") & ~1 | (x(drone) < x(hero()) ? 1 : 0));
            press(FIRE);
            waitFor(() -> stat(drone, 1) < before, 5000);
            release(FIRE);
            // One more hit is its last.
            ((short[]) get(drone, "stats"))[1] = (short) Math.min(1, stat(drone, 1));
        }
        // State 4 is its death; a negative slotIndex means it has left the actor slots.
        waitFor(() -> getInt(drone, "typeIndex") == 4, 2000);
        waitFor(() -> getInt(drone, "slotIndex") < 0, 3000);
        int after = health();
        frames(40);
        // No health lost over about 40 frames shows nothing of the drone strikes any more.
        assertEquals(after, health());
    }

    @Test
    public void cTheTrapHurtsWhileTheHeroStandsOnIt() throws Exception {
        int health = health();
        place(hero(), 960, GROUND);
        // The trap costs 10 on contact and another 10 while the hero stays on it.
        waitFor(() -> health() == health - 10, 2000);
        waitFor(() -> health() == health - 20, 3000);
    }

    @Test
    public void dTheAirStrikeMarksTheHeroThenBlastsTheMark() throws Exception {
        place(hero(), 1030, GROUND);
        Object strike = actor(STRIKE);
        // Bit 8 of stateBits marks the strike as armed; its mark is put at the hero's x and one
        // pixel below the ground.
        waitFor(() -> (getInt(strike, "stateBits") & 8) != 0, 2000);
        assertEquals(1030, x(strike));
        assertEquals(GROUND + 1, y(strike));
        int health = health();
        // Action 1 with y above 200 is the blast coming down; it costs 12, then the strike actor
        // is removed.
        waitFor(() -> getInt(strike, "actionID") == 1 && y(strike) < 200, 3000);
        waitFor(() -> health() == health - 12, 5000);
        waitFor(() -> actor(STRIKE) == null, 2000);
    }

    @Test
    public void eTheBarrelRollsUntilTheWall() throws Exception {
        place(hero(), 1140, GROUND);
        waitFor(() -> actor(ROLLER) != null, 2000);
        Object roller = actor(ROLLER);
        int[] last = {x(roller)};
        // Records the roller's x on each poll until it is removed; its last seen x must be at or
        // before 1180.
        waitFor(() -> {
            if (actor(ROLLER) == null) {
                return true;
            }
            last[0] = x(roller);
            return false;
        }, 6000);
        assertTrue(last[0] <= 1180);
    }

    @Test
    public void fTheBlastHurtsAndTheThrownGrenadeBlowsUpByItself() throws Exception {
        int health = health();
        place(hero(), 1420, GROUND);
        // The blast costs 15 as the hero arrives and then disappears; the grenade is read only
        // after that.
        waitFor(() -> health() == health - 15, 2000);
        waitFor(() -> actor(BLAST) == null, 2000);
        Object grenade = actor(THROWN);
        // Waits for a negative velY with the grenade lower than y 280, then for its state 1, which
        // costs another 15.
        waitFor(() -> getInt(grenade, "velY") < 0 && y(grenade) > 280, 4000);
        int hurt = health();
        waitFor(() -> getInt(grenade, "typeIndex") == 1, 4000);
        waitFor(() -> health() == hurt - 15, 2000);
        waitFor(() -> actor(THROWN) == null, 2000);
    }

    @Test
    public void gTheBossFiresShakesWhenHitAndExplodes() throws Exception {
        Object boss = actor(BOSS);
        place(hero(), 1640, GROUND);
        waitFor(() -> (Boolean) get(boss, "targetable"), 2000);
        int health = health();
        // Once targetable, the boss's fire costs the hero 20.
        waitFor(() -> health() == health - 20, 5000);

        int score = getInt(hero(), "score");
        boolean shook = false;
        // Fires up to 60 times facing right (bit 0 of stateBits cleared), stopping early when the
        // boss's health reaches 0. Any shot after which the boss is off GROUND counts as a shake.
        for (int i = 0; i < 60 && stat(boss, 1) > 0; i++) {
            set(hero(), "stateBits", getInt(hero(), "stateBits") & ~1);
            key(FIRE);
            shook |= y(boss) != GROUND;
            frames(2);
        }
        assertTrue(shook);
        boolean[] exploded = {false};
        waitFor(() -> {
            // Counts a projectile slot with slot[22] nonzero, slot[23] equal to 2 and slot[2]
            // equal to 5 as the boss's explosion. Polling ends when bonusTarget reaches 2, and the
            // kill must add exactly 500 to the score.
            for (short[] slot : (short[][]) get("ProjectileManager", "slots")) {
                exploded[0] |= slot[22] != 0 && slot[23] == 2 && slot[2] == 5;
            }
            return getInt("GameCanvas", "bonusTarget") == 2;
        }, 8000);
        assertTrue(exploded[0]);
        assertEquals(score + 500, getInt(hero(), "score"));
    }
}
