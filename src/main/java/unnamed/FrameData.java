package unnamed;

/**
 * Bullet templates and the effect patterns that fire them.
 */
public final class FrameData {
    // A bullet's 14 leading slot values: kind (0 straight, 3 bouncing), animation, action, damage,
    // angle, speed, impact action, acceleration x, y, offset x, y, flags (32 walls stop it, 16 loop), delay, spare.
    public static final short[][][] frames = {
        {{0, 4, 0, 25, 0, 9, 1, 0, 0, 0, 0, 32, 0, 0}},                         // 0 pistol
        {{0, 4, 2, 20, 0, 11, 1, 0, 0, 0, 0, 32, 0, 0}},                        // 1 rifle
        {{0, 4, 3, 15, 10, 8, 1, 0, 0, 0, 0, 32, 0, 0},
         {0, 4, 3, 15, 0, 8, 1, 0, 0, 0, 0, 32, 0, 0},
         {0, 4, 3, 15, -10, 8, 1, 0, 0, 0, 0, 32, 0, 0}},                       // 2 shotgun
        {{3, 4, 4, 60, 45, 6, 5, 0, 1, 0, 0, 32, 0, 0}},                        // 3 grenade
        {{0, 4, 6, 10, 0, 5, 1, 0, 0, 0, 0, 32, 0, 0}},                         // 4 enemy bullet
        {{0, 4, 5, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0}},                          // 5 explosion
    };
    // effectIds[pattern] = rows of {template}; 0-15 are fired by the hero's frames, 16 on by the enemies'.
    public static final short[][][] effectIds = new short[32][][];

    static {
        for (int i = 0; i < effectIds.length; i++) {
            effectIds[i] = new short[][]{{4}};
        }
        for (short i = 0; i < 4; i++) {
            effectIds[i] = new short[][]{{i}};
        }
        effectIds[5] = effectIds[21] = new short[][]{{5}};
    }
}
