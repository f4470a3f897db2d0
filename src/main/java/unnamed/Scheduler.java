package unnamed;

/**
 * The level script engine.
 */
public final class Scheduler {
    public static boolean active;
    public static Actor triggerActor;
    public static int slowMotionFrames;
    public static int freezeFrames;
    public static int[] variables = new int[0];
    public static byte[] variableScopes = new byte[0];
    public static int[] counters = new int[0];
    public static short[][] scripts;
    public static short[][] triggers;
    public static String[] texts;
    public static short[][] textSigns;
    public static String[] statusTexts;

    public static final void init() {
    }

    public static final void loadLevel(int level) {
    }

    public static final void register(Actor actor) {
    }

    public static final void trigger(Actor actor) {
    }

    public static final void update() {
    }

    public static final Actor findActor(int actorId) {
        return actorId < 0 ? null : GameCanvas.getActor(actorId);
    }

    public static final boolean tickSlowMotion() {
        return slowMotionFrames > 0;
    }

    public static final boolean tickFreeze() {
        return freezeFrames > 0;
    }

    public static final int getStatusIndex() {
        return -1;
    }
}
