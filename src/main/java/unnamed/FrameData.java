package unnamed;

/**
 * Bullet templates and the effect patterns that spawn them.
 */
public final class FrameData {
    // frames[template][bullet] = the 14 leading values of a bullet slot.
    public static short[][][] frames = new short[0][][];
    // effectIds[pattern] = rows of {template}.
    public static short[][][] effectIds = new short[32][0][];
}
