package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The level script engine. A script belongs to the actor whose data word 5 names it: its
 * conditions (triggers) are tested while the actor updates, and when they all hold its commands
 * (scripts) run in scene 16, one after another, until one hands over to another scene or waits
 * for actors; the game comes back to scene 16 to go on. Conditions and commands are rows of an
 * opcode byte and two-byte arguments, read from /bin/script.bin.
 */
public final class Scheduler {
    // Conditions.
    private static final int NEAR = 0, TOUCH = 1, KEY = 2, VARIABLE = 3, COUNTER = 4, CHOICE = 5, STATE = 6, DEAD = 7;
    // Commands.
    private static final int DIALOG = 0, ASK = 1, CAMERA = 2, MOVE = 3, ACTION = 4, WAIT = 5, STAGE = 6, BONUS = 7,
            STATUS = 8, LEVEL = 9, KEYS = 10, ARENA = 11, SET = 12, ADD = 13, COUNT = 14, END = 15, REPEAT = 16, LOOK = 17;
    public static boolean active;
    public static Actor triggerActor;
    // The running script said it repeats: it can start again once it has finished.
    private static boolean repeats;
    // Actors still moving, and still playing an action, for the command that waits for them.
    public static int movingCount;
    public static int actingCount;
    public static int[] variables;
    // 2: the variable belongs to the level and is cleared when a level loads.
    public static byte[] variableScopes;
    public static int[] counters;
    public static byte[][][] scripts;
    public static byte[][][] triggers;
    public static String[] texts;
    public static short[][] textSigns;
    // Pairs of a level's status title and text.
    public static String[] statusTexts;

    public static final void init() {
        try {
            DataInputStream in = ActorTables.open("/bin/script.bin");
            // File header: variable scopes (count, then one byte each), the counter count, then
            // the status texts. loadLevel skips these in the same order, so the two must change
            // together.
            variableScopes = new byte[in.readShort()];
            in.readFully(variableScopes);
            variables = new int[variableScopes.length];
            counters = new int[in.readShort()];
            statusTexts = new String[in.readShort()];
            for (int i = 0; i < statusTexts.length; i++) {
                statusTexts[i] = in.readUTF();
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // The level's scripts and its dialog texts with their signs (position, kind, argument).
    public static final void loadLevel(int level) {
        try {
            DataInputStream in = ActorTables.open("/bin/script.bin");
            // Skips the header read by init: the scope bytes, the counter count, then each status
            // text.
            in.skip(in.readShort());
            in.readShort();
            for (int i = in.readShort(); i > 0; i--) {
                in.readUTF();
            }
            ActorTables.skipToLevel(in, level);
            // Each script is its condition rows followed by its command rows, at the same index in
            // both arrays.
            int count = in.readShort();
            triggers = new byte[count][][];
            scripts = new byte[count][][];
            for (int i = 0; i < count; i++) {
                triggers[i] = readRows(in);
                scripts[i] = readRows(in);
            }
            texts = new String[in.readShort()];
            textSigns = new short[texts.length][];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = in.readUTF();
                // Three shorts per sign, so a text with 2 signs reads 6 shorts.
                textSigns[i] = ActorTables.readShorts(in, in.readShort() * 3);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static byte[][] readRows(DataInputStream in) throws IOException {
        // Each row is prefixed by its length in one byte.
        byte[][] rows = new byte[in.readShort()][];
        for (int i = 0; i < rows.length; i++) {
            in.readFully(rows[i] = new byte[in.readByte()]);
        }
        return rows;
    }

    /**
     * Argument i is the two bytes after the opcode at offsets 1+2i and 2+2i; argument 2 reads
     * bytes 5 and 6.
     */
    private static int arg(byte[] row, int index) {
        return DrawUtil.makeShort(row[1 + index * 2], row[2 + index * 2]);
    }

    // An actor keeps its script's conditions and commands, and where its commands are.
    public static final void register(Actor actor) {
        // While landed is false the script has not run; tagA is the index of the next command.
        actor.landed = false;
        actor.tagA = 0;
        // A variant outside the loaded scripts, or no level loaded yet, leaves the actor with no
        // script.
        if (actor.variant >= 0 && triggers != null && actor.variant < triggers.length) {
            actor.collisionDataA = triggers[actor.variant];
            actor.collisionDataB = scripts[actor.variant];
        } else {
            actor.collisionDataA = null;
            actor.collisionDataB = null;
        }
    }

    /**
     * Every condition must hold; an actor with an empty condition list fires on its first check.
     */
    public static final void trigger(Actor actor) {
        if (actor.collisionDataA == null) {
            return;
        }
        for (int i = 0; i < actor.collisionDataA.length; i++) {
            if (!holds(actor, actor.collisionDataA[i])) {
                return;
            }
        }
        // Starts the commands from the first one and clears any repeat left by an earlier run.
        actor.landed = true;
        actor.tagA = 0;
        repeats = false;
        // Kept active while its script runs, so that leaving the view does not register it anew.
        actor.setFlags(-2147483392);
        triggerActor = actor;
        active = true;
        GameCanvas.setScene(16);
    }

    private static boolean holds(Actor actor, byte[] row) {
        Hero hero = GameCanvas.player;
        switch (row[0]) {
            case NEAR:
                // Positions shift right by 8 to get pixels, so the distance in arg 0 is in pixels.
                return DrawUtil.approxMagnitude(hero.posX - actor.posX >> 8, hero.posY - actor.posY >> 8) <= arg(row, 0);
            case TOUCH:
                hero.fillBoundsWorld(1, Actor.tmpRectA);
                return DrawUtil.rectsOverlap(Actor.tmpRectA, Actor.readBounds(actor.actorID, Actor.tmpRectB));
            case KEY:
                return Input.isPressed(arg(row, 0));
            case VARIABLE:
                return variables[arg(row, 0)] == arg(row, 1);
            case COUNTER:
                // A counter condition holds at or above its value; a variable condition needs the
                // exact value.
                return counters[arg(row, 0)] >= arg(row, 1);
            case CHOICE:
                return ActorTables.choiceResults[arg(row, 0)] == arg(row, 1);
            case STATE:
                return ActorTables.actorData[ActorTables.actorOffsets[arg(row, 0)] + 3] == arg(row, 1);
            case DEAD:
                return (ActorTables.actorData[ActorTables.actorOffsets[arg(row, 0)] + 2] & 0x80) != 0;
            default:
                // An unknown condition never holds, so that script never fires.
                return false;
        }
    }

    // Scene 16: the running script's commands, until one hands over.
    public static final void update() {
        Actor actor = triggerActor;
        // With no script running, or its actor already finished, the game goes back to scene 4.
        if (actor == null || !actor.landed) {
            GameCanvas.setScene(4);
            return;
        }
        active = true;
        while (actor.tagA < actor.collisionDataB.length) {
            // The index moves past the command before it runs, so when the game comes back to
            // scene 16 the next command follows.
            byte[] row = actor.collisionDataB[actor.tagA++];
            if (run(actor, row)) {
                return;
            }
        }
        // Ran out of commands.
        finish(actor);
        GameCanvas.setScene(4);
    }

    // A script runs once, unless it said it repeats.
    private static void finish(Actor actor) {
        triggerActor = null;
        active = false;
        actor.clearFlags(-2147483392);
        // A repeating script leaves landed false so trigger can fire it again; a one-shot clears
        // data word 5 and its variant so register gives it no script next time.
        actor.landed = !repeats;
        if (actor.landed) {
            actor.setAttribute((short) 5, -1);
            actor.variant = -1;
        }
    }

    // Runs one command; true when it hands over to another scene.
    private static boolean run(Actor actor, byte[] row) {
        switch (row[0]) {
            case DIALOG:
                GameCanvas.dialogType = (short) arg(row, 0);
                GameCanvas.dialogActorIndex = (short) arg(row, 1);
                GameCanvas.dialogFlag = (short) arg(row, 2);
                GameCanvas.dialogBubbleType = (short) arg(row, 3);
                GameCanvas.dialogTextIndex = (short) arg(row, 4);
                GameCanvas.setScene(15);
                return true;
            case ASK:
                GameCanvas.currentDialogIndex = (byte) arg(row, 0);
                GameCanvas.setScene(18);
                return true;
            case CAMERA:
                // Arguments are in pixels; shifting left by 8 puts them in position units.
                GameCanvas.cameraTargetX = arg(row, 0) << 8;
                GameCanvas.cameraTargetY = arg(row, 1) << 8;
                GameCanvas.setScene(17);
                return true;
            case MOVE: {
                Actor mover = GameCanvas.getActor(arg(row, 0));
                mover.velX = arg(row, 1) << 8;
                mover.velY = arg(row, 2) << 8;
                mover.frictionX = mover.frictionY = arg(row, 3) << 8;
                mover.moving = true;
                ++movingCount;
                return false;
            }
            case ACTION: {
                Actor performer = GameCanvas.getActor(arg(row, 0));
                performer.delayedAction = arg(row, 1);
                performer.delayTicks = 0;
                performer.repeatTicks = arg(row, 2);
                performer.followUpAction = arg(row, 3);
                // A negative follow-up action means the action does not loop.
                performer.loops = performer.followUpAction >= 0;
                performer.effectActive = true;
                ++actingCount;
                return false;
            }
            case WAIT:
                // While anything still moves or acts, the game leaves for scene 4; once both
                // counts are zero the script goes straight on.
                if (movingCount > 0 || actingCount > 0) {
                    GameCanvas.setScene(4);
                    return true;
                }
                return false;
            case STAGE:
                GameCanvas.trackedActorSlot = arg(row, 0);
                GameCanvas.stageScript = GameCanvas.getActor(arg(row, 0));
                GameCanvas.currentStage = GameCanvas.findStageIndex(arg(row, 0));
                GameCanvas.stageStep = -1;
                GameCanvas.setScene(19);
                return true;
            case BONUS:
                GameCanvas.inBonusMode = true;
                // Hands over without changing scene, so the next scene 16 update carries on with
                // the next command.
                return true;
            case STATUS:
                // The script is finished before the scene changes, so triggerActor is already
                // cleared.
                finish(actor);
                GameCanvas.setScene(20);
                return true;
            case LEVEL:
                finish(actor);
                // The fifth argument is true only when it is exactly 1.
                GameCanvas.changeLevel(arg(row, 0), arg(row, 1), arg(row, 2), arg(row, 3), arg(row, 4) == 1);
                return true;
            case KEYS: {
                // Every two bytes after the opcode are one entry; a row of 7 bytes gives 3
                // entries, and an odd last byte is ignored.
                int[] entries = new int[(row.length - 1) / 2];
                for (int i = 0; i < entries.length; i++) {
                    entries[i] = arg(row, i);
                }
                Input.loadSequence(entries);
                GameCanvas.setScene(4);
                return true;
            }
            case ARENA:
                GameCanvas.focusedActorIndex = (short) arg(row, 0);
                GameCanvas.bindArena();
                return false;
            case SET:
                variables[arg(row, 0)] = arg(row, 1);
                return false;
            case ADD:
                variables[arg(row, 0)] += arg(row, 1);
                return false;
            case COUNT:
                counters[arg(row, 0)] += arg(row, 1);
                return false;
            case END:
                finish(actor);
                GameCanvas.setScene(28);
                return true;
            case REPEAT:
                // Takes effect when the script finishes, wherever it sits among the commands.
                repeats = true;
                return false;
            case LOOK:
                // The free-look cursor takes the camera and the arrow keys; '#' gives them back.
                Actor.selectedActor = GameCanvas.getActor(arg(row, 0));
                Camera.target = Actor.selectedActor;
                GameCanvas.player.setFlags(-2147483616);
                return false;
            default:
                return false;
        }
    }

    public static final Actor findActor(int actorId) {
        return actorId < 0 ? null : GameCanvas.getActor(actorId);
    }

    public static final boolean hasMovingActors() {
        return movingCount > 0;
    }

    public static final boolean hasActingActors() {
        return actingCount > 0;
    }

    // The status text of the level being played.
    public static final int getStatusIndex() {
        // Status texts come in pairs, so level L uses entries 2L and 2L+1; level 3 needs at least
        // 8 entries, otherwise -1.
        return 2 * GameCanvas.currentLevel + 1 < statusTexts.length ? GameCanvas.currentLevel : -1;
    }
}
