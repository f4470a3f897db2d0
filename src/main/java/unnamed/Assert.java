/*
 * Holds static debug switches, all off by default, and logging to standard output. check logs an
 * ASSERT line instead of throwing, and countActivation keeps a running total of activations, which
 * it prints only when debug is on.
 */
package unnamed;

/**
 * Debug switches and checks.
 */
public final class Assert {
    public static boolean debug = false;
    public static boolean traceKeys = false;
    public static boolean collisionView = false;
    public static boolean showCollision = false;
    public static int activeActorCount;

    public static final void check(boolean condition, String message) {
        if (!condition) {
            log(new StringBuffer().append("ASSERT: ").append(message).toString());
        }
    }

    public static final void log(String message) {
        System.out.println(message);
    }

    public static final void countActivation() {
        ++activeActorCount;
        if (debug) {
            log(new StringBuffer().append(" ++ _active_actors_count ").append(activeActorCount).toString());
        }
    }
}
