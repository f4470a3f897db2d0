package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;

/**
 * Runs the game in MicroEmulator's headless host and reaches into it. The host loads the MIDlet
 * through its own class loader, so the game's classes are reached by name.
 */
public final class GameHost {
    /**
     * Game-action codes go straight to the emulator's keyPressed. The numbered keys use their
     * character codes: 48 is '0' and 35 is '#'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final int KEY_0 = 48, KEY_7 = 55, KEY_9 = 57, KEY_POUND = 35;
    /**
     * Set once by start() and never cleared, so every test class in this JVM shares one running
     * game and its state.
     */
    private static ClassLoader loader;

    public static void start() throws Exception {
        // Only the first call launches the host. Later callers reuse the game as the previous test
        // class left it.
        if (loader != null) {
            return;
        }
        org.microemu.app.Headless.main(new String[]{"game.CMIDlet"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null, 10000);
        // The game's classes are visible only through the loader that loaded the MIDlet. type()
        // and get() need it, so it is set before the wait below.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // CMIDlet.instance can still be null once the MIDlet object exists, so this waits for the
        // field as well.
        waitFor(() -> get("CMIDlet", "instance") != null, 10000);
    }

    static Class<?> type(String name) {
        try {
            // Only CMIDlet lives in package game. Every other short name is taken as a class in
            // package unnamed.
            return loader.loadClass(name.equals("CMIDlet") ? "game.CMIDlet" : "unnamed." + name);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // getDeclaredField sees only a class's own fields, private ones included, so the search
        // walks up the superclasses.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of a game class. */
    public static Object get(String type, String name) {
        return get(null, type(type), name);
    }

    /** A field of a game object. */
    public static Object get(Object target, String name) {
        return get(target, target.getClass(), name);
    }

    private static Object get(Object target, Class<?> type, String name) {
        try {
            return field(type, name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int getInt(String type, String name) {
        // Going through Number reads byte, short and int fields alike.
        return ((Number) get(type, name)).intValue();
    }

    public static int getInt(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    public static void set(String type, String name, Object value) {
        // The write runs on the game's thread, so it lands between frames rather than in the
        // middle of an update.
        onGame(() -> {
            set(null, type(type), name, value);
            return null;
        });
    }

    public static void set(Object target, String name, Object value) {
        onGame(() -> {
            set(target, target.getClass(), name, value);
            return null;
        });
    }

    /** Sets a field on the game's thread, inside an onGame call. */
    static void set(Object target, Class<?> type, String name, Object value) {
        try {
            field(type, name).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a static method of a game class, found by name and argument count. */
    public static Object call(String type, String name, Object... args) {
        return onGame(() -> call(null, type(type), name, args));
    }

    public static Object call(Object target, String name, Object... args) {
        return onGame(() -> call(target, target.getClass(), name, args));
    }

    /** Runs between two of the game's frames, where the game runs its own code. */
    static Object onGame(java.util.concurrent.Callable<Object> action) {
        // Slot 0 holds the result and slot 1 whatever the action threw, to be rethrown on the test
        // thread.
        Object[] result = new Object[2];
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // callSerially queues the action on the display thread. The latch blocks this thread until
        // the action has run.
        MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(() -> {
            try {
                result[0] = action.call();
            } catch (Throwable t) {
                result[1] = t;
            }
            done.countDown();
        });
        try {
            // If the game stops serving the display queue, the test fails after 10 seconds instead
            // of hanging.
            if (!done.await(10, java.util.concurrent.TimeUnit.SECONDS)) {
                throw new AssertionError("the game did not run the call");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // Unchecked exceptions pass through as thrown. Checked exceptions and errors are wrapped.
        if (result[1] instanceof RuntimeException) {
            throw (RuntimeException) result[1];
        } else if (result[1] != null) {
            throw new IllegalStateException((Throwable) result[1]);
        }
        return result[0];
    }

    static Object call(Object target, Class<?> type, String name, Object... args) {
        // The first method found with this name and argument count wins, searching from the class
        // upward. Overloads with equal counts are not told apart.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        // This unwraps InvocationTargetException, so the game's own exception is
                        // what the caller sees.
                        throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Enters a scene the way the game does. */
    public static void scene(int scene) throws InterruptedException {
        // Two frames, about 130 ms, let the new scene run before the caller reads it or sends
        // keys.
        call("GameCanvas", "setScene", scene);
        frames(2);
    }

    public static int scene() {
        return getInt("GameCanvas", "sceneId");
    }

    /** Starts the host, lets the logos pass and starts a new game at the level. */
    public static void startAt(int level) throws Exception {
        start();
        // Scene 22 is reached once the logos have passed. Nothing is changed before then.
        waitFor(() -> scene() == 22, 10000);
        newGame(level);
    }

    /** Starts a new game at a level the way the main menu's first item does. */
    public static void newGame(int level) throws Exception {
        // Game mode 0 is a new game; SaveTest's continue uses mode 1.
        call("GameCanvas", "clearCaches");
        set("GameCanvas", "gameMode", (byte) 0);
        call("GameCanvas", "enterLevel", level);
        // Scene 4 is play. Loading a level can take long, hence the 15 seconds.
        waitFor(() -> scene() == 4, 15000);
        // Play can begin before the hero is in state 0, which the tests start from.
        waitFor(() -> getInt(hero(), "typeIndex") == 0, 3000);
    }

    public static Object hero() {
        return get("GameCanvas", "player");
    }

    /** An actor's position in pixels. */
    public static int x(Object actor) {
        // Positions are fixed point with 8 fraction bits: posX 512000 is pixel 2000.
        return getInt(actor, "posX") >> 8;
    }

    public static int y(Object actor) {
        return getInt(actor, "posY") >> 8;
    }

    /** Moves an actor; the camera, which keeps the hero in view, goes with the hero. */
    public static void place(Object actor, int x, int y) {
        // This uses the direct set and call overloads. An onGame call from inside onGame would
        // wait on the queue this thread is busy serving, and time out.
        onGame(() -> {
            set(actor, actor.getClass(), "posX", x << 8);
            set(actor, actor.getClass(), "posY", y << 8);
            // Only the hero gets the physics step and the camera move, in the same call, so no
            // frame draws him out of view.
            if (actor == hero()) {
                call(actor, actor.getClass(), "applyPhysics");
                call(null, type("Camera"), "moveCamera", false);
            }
            return null;
        });
    }

    public static int stat(Object actor, int index) {
        return ((short[]) get(actor, "stats"))[index];
    }

    /** The active actor with the given level actor number. */
    public static Object actor(int actorId) {
        // The index maps a level actor number to its slot in actors. A negative slot means the
        // actor is not active, so the result is null.
        short slot = ((short[]) get("GameCanvas", "actorSlotIndex"))[actorId];
        return slot < 0 ? null : ((Object[]) get("GameCanvas", "actors"))[slot];
    }

    public static void press(int keyCode) {
        // Key events go straight to the display from the test thread, not through onGame.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /** Presses and releases a key, a few frames apart. */
    public static void key(int keyCode) throws InterruptedException {
        // Two frames each way let the game see the key down and then up at least once.
        press(keyCode);
        frames(2);
        release(keyCode);
        frames(2);
    }

    /** Holds a key for the given number of frames. */
    public static void hold(int keyCode, int count) throws InterruptedException {
        press(keyCode);
        frames(count);
        release(keyCode);
        // One frame after release lets the key-up be seen before the caller's next step.
        frames(1);
    }

    public static void frames(int count) throws InterruptedException {
        // One frame is taken as 65 ms. These waits count time, not the game's own frames.
        Thread.sleep(65L * count);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            // Polls every 20 ms. An exception from the condition ends the wait at once instead of
            // counting as false.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
