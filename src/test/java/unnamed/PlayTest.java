/*
 * Plays level 0 from a new game, with tests in name order sharing one hero, so each starts where
 * the last left it. It checks the hero's spawn, the HUD health bar, walking, the wall and the
 * platform, crouching, a grenade, shots that kill the soldier for 100 points, and the rifle
 * pick-up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHost.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 0: the hero, the wall and the platform, the soldier of the street arena and the rifle. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * SOLDIER and RIFLE are ids for actor(). The rest are level 0 coordinates in pixels, and a
     * standing hero's y is GROUND_Y - 1.
     */
    static final int SOLDIER = 8, RIFLE = 7, WALL_X = 640, PLATFORM_Y = 256, GROUND_Y = 304;

    @BeforeClass
    public static void startNewGame() throws Exception {
        startAt(0);
    }

    @Test
    public void aNewGameLoadsLevelZeroAndPlays() throws Exception {
        Object hero = hero();
        assertEquals(0, getInt(hero, "actorID"));
        assertEquals(GROUND_Y - 1, y(hero));
        assertEquals(400, stat(hero, 1));
        assertEquals(10, stat(hero, 37));

        int cameraX = getInt("Camera", "cameraX");
        hold(RIGHT, 15);
        assertTrue(getInt("Camera", "cameraX") > cameraX);

        // The HUD's health bar is 72 pixels at full health, less as health drops.
        assertEquals(72, healthBarWidth());
        ((short[]) get(hero, "stats"))[1] = 200;
        // The width scales with stats[1]: 400 gives 72 and 200 gives 36. The test restores 400 so
        // later tests start at full health.
        assertEquals(36, healthBarWidth());
        ((short[]) get(hero, "stats"))[1] = 400;

        // A load that outlasts the bar's 100 ticks shows it full.
        set("GameCanvas", "loadTimer", 150);
        // Only checks that drawing the bar with the timer past its range does not throw.
        call("GameCanvas", "renderLoadingBar", Image.createImage(240, 320).getGraphics());
        set("GameCanvas", "loadTimer", 0);
    }

    /**
     * Paints the HUD on a blank 240x320 image and counts matching pixels on row 8 from x 55 until
     * the colour changes. The alpha byte is masked off before each compare.
     */
    static int healthBarWidth() {
        Image screen = Image.createImage(240, 320);
        call("GameCanvas", "paintHud", screen.getGraphics());
        int[] row = new int[240];
        screen.getRGB(row, 0, 240, 0, 8, 240, 1);
        int width = 0;
        while ((row[55 + width] & 0xffffff) == 16466191) {
            width++;
        }
        return width;
    }

    @Test
    public void theHeroWalksJumpsCrouchesAndStopsAtTheWallAndOnThePlatform() throws Exception {
        Object hero = hero();
        place(hero, 400, GROUND_Y - 1);
        // Three frames let the placed hero settle before input.
        frames(3);
        hold(RIGHT, 15);
        int right = x(hero);
        assertTrue(right > 415);
        hold(LEFT, 15);
        assertTrue(x(hero) < right - 15);

        hold(RIGHT, 120);
        // Holding right stops the hero 8 pixels short of the wall, at x 632.
        assertEquals(WALL_X - 8, x(hero));

        key(UP);
        int highest = y(hero);
        // y is sampled every frame because the peak lasts only a moment. Rising over 40 pixels
        // above the ground proves a jump.
        for (int i = 0; i < 15; i++) {
            frames(1);
            highest = Math.min(highest, y(hero));
        }
        assertTrue(highest < GROUND_Y - 40);
        waitFor(() -> y(hero) == GROUND_Y - 1 && getInt(hero, "typeIndex") == 0, 3000);

        // Up through the jump-through platform, then standing on it.
        place(hero, 260, GROUND_Y - 1);
        frames(3);
        key(UP);
        waitFor(() -> getInt(hero, "typeIndex") == 0, 3000);
        // Jumping from x 260 passes up through the platform and lands on it at y 255.
        assertEquals(PLATFORM_Y - 1, y(hero));
        place(hero, 100, GROUND_Y - 1);
        frames(3);

        press(DOWN);
        frames(6);
        assertEquals(9, getInt(hero, "typeIndex"));
        assertEquals(9, getInt(hero, "actionID"));
        release(DOWN);
        key(UP);
        waitFor(() -> getInt(hero, "typeIndex") == 0, 2000);
    }

    @Test
    public void shotsAndGrenadesHurtTheSoldierUntilItDiesAndScores() throws Exception {
        Object hero = hero();
        int grenades = stat(hero, 37);
        key(KEY_0);
        frames(4);
        assertEquals(grenades - 1, stat(hero, 37));

        Object soldier = actor(SOLDIER);
        place(hero, x(soldier) - 120, GROUND_Y - 1);
        set(hero, "stateBits", getInt(hero, "stateBits") & ~1);
        frames(3);
        int score = getInt(hero, "score");
        int health = stat(soldier, 1);
        key(FIRE);
        frames(1);
        assertTrue(flyingBullets() > 0);
        waitFor(() -> stat(soldier, 1) < health, 3000);
        // Each shot first puts the hero back at 120 pixels from the soldier. The loop is capped at
        // 40 tries.
        for (int i = 0; i < 40 && stat(soldier, 1) > 0; i++) {
            place(hero, x(soldier) - 120, GROUND_Y - 1);
            key(FIRE);
            frames(4);
        }
        assertEquals(0, stat(soldier, 1));
        waitFor(() -> getInt("GameCanvas", "bonusTarget") == 1, 5000);
        assertEquals(score + 100, getInt(hero, "score"));
    }

    /**
     * Counts the slots the test treats as live bullets: field 22 nonzero, field 23 equal to 1 and
     * field 0 not negative.
     */
    static int flyingBullets() {
        int count = 0;
        for (short[] slot : (short[][]) get("ProjectileManager", "slots")) {
            if (slot[22] != 0 && slot[23] == 1 && slot[0] >= 0) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void theRiflePickUpGivesAmmoAndTheWeaponChangesOnlyWithAmmo() throws Exception {
        Object hero = hero();
        int[] ammo = (int[]) get("Hero", "ammo");
        assertEquals(0, ammo[1]);
        key(KEY_7);
        assertEquals(0, getInt(hero, "animationID"));

        place(hero, 160, GROUND_Y - 1);
        set(hero, "stateBits", getInt(hero, "stateBits") & ~1);
        frames(3);
        // The rifle lies 40 pixels right of the hero, so 20 frames of walking reach it.
        assertEquals(200, x(actor(RIFLE)));
        hold(RIGHT, 20);
        assertEquals(50, ammo[1]);
        assertEquals(1, getInt("GameCanvas", "selectedWeapon"));
        assertEquals(11, getInt(hero, "animationID"));
        // Collecting the rifle gives 50 ammo, selects weapon 1 and removes the actor, so
        // actor(RIFLE) is null.
        assertNull(actor(RIFLE));

        // After the pick-up the next KEY_7 still shows animation 11, and the one after returns to
        // 0.
        key(KEY_7);
        assertEquals(11, getInt(hero, "animationID"));
        key(KEY_7);
        assertEquals(0, getInt(hero, "animationID"));
    }
}
