/*
 * Loads the game's data tables from files under /bin into static fields. Each loader reads its
 * file front to back, in a fixed order that must match the file's layout. open buffers a whole
 * file, readShorts reads arrays of a given length, and skipToLevel jumps through an offset table
 * to one level's block. loadHeader sizes the animation and module arrays that
 * ActorData.loadAnimations fills later, and loadLevel also replaces GameCanvas's per-actor arrays.
 * On an IOException a loader prints the stack trace and keeps whatever fields it had already set.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The game's tables: actor classes, the level's actors and stages, dialog choices and text styles.
 * Each loader reads its own file under /bin, written by tools/GameData.java.
 */
public final class ActorTables {
    /**
     * Created by getInstance on the first call and returned on every later one; the tables
     * themselves are static.
     */
    private static ActorTables instance;
    // The level's actors: data words of each actor, one after another.
    public static int actorCount;
    public static short[] actorData;
    public static int[] actorOffsets;
    // By actor type: class id, class flags, animation and draw layer.
    public static short[] classIds;
    public static short[] classFlags;
    public static short[] animationIds;
    public static short[] frameBases;
    public static short publicAnim0;
    public static short publicAnim1;
    public static short publicAnim2;
    public static short publicAnim3;
    public static int animationCount;
    /**
     * Indexed by animation id; every slot starts null, and ActorData.loadAnimations fills only the
     * ones still null.
     */
    public static ActorData[] animations;
    /**
     * Indexed by the entries of ActorData.currentActors, as ActorData.getModule reads it.
     */
    public static SpriteModule[] animationResources;
    public static short speakerAnimationIndex;
    public static String[] choiceTexts;
    public static short[][] choiceSigns;
    public static String[][] choiceOptions;
    /**
     * Allocated with one zero entry per choice; loadDialogData reads nothing into it.
     */
    public static int[] choiceResults;
    public static short[][] textStyles;
    public static int stageCount;
    public static short[] stageLengths;
    public static short[] stageActorCounts;
    public static short[][] stageActors;
    /**
     * stageData[stage][k] holds the bytes for stageActors[stage][k], and each block is read with
     * its own length.
     */
    public static byte[][][] stageData;
    public static byte featureFlags;

    public static final ActorTables getInstance() {
        if (instance == null) {
            instance = new ActorTables();
        }
        return instance;
    }

    // The whole file, so that skips are exact.
    public static final DataInputStream open(String path) throws IOException {
        InputStream in = ActorTables.class.getResourceAsStream(path);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    public static final short[] readShorts(DataInputStream in, int count) throws IOException {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    // Skips to a level's part of a file: a count, then the offsets of the parts.
    public static final void skipToLevel(DataInputStream in, int level) throws IOException {
        // A count n is followed by n + 1 offsets, so offsets[n] marks the end of the last part.
        int[] offsets = new int[in.readShort() + 1];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = in.readInt();
        }
        // The offset counts from the end of the table, because skip moves from the current
        // position; with count 3 there are four ints, and level 2 skips offsets[2] bytes past
        // them.
        in.skip(offsets[level]);
    }

    public final void loadHeader() {
        try {
            DataInputStream in = open("/bin/header.bin");
            // The file's fields come in this order: the two array sizes, the four publicAnim
            // values, then speakerAnimationIndex.
            animationCount = in.readShort();
            animations = new ActorData[animationCount];
            animationResources = new SpriteModule[in.readShort()];
            publicAnim0 = in.readShort();
            publicAnim1 = in.readShort();
            publicAnim2 = in.readShort();
            publicAnim3 = in.readShort();
            speakerAnimationIndex = in.readShort();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void loadClassData() {
        try {
            DataInputStream in = open("/bin/class.bin");
            int types = in.readShort();
            classIds = new short[types];
            classFlags = new short[types];
            animationIds = new short[types];
            frameBases = new short[types];
            // Each type's four values are stored together in the file, one type after another.
            for (int i = 0; i < types; i++) {
                classIds[i] = in.readShort();
                classFlags[i] = in.readShort();
                animationIds[i] = in.readShort();
                frameBases[i] = in.readShort();
            }
            ScriptedActor.paths = new short[in.readShort()][][];
            for (int i = 0; i < ScriptedActor.paths.length; i++) {
                // Each path is a count of entries followed by three shorts per entry.
                ScriptedActor.paths[i] = new short[in.readShort()][];
                for (int j = 0; j < ScriptedActor.paths[i].length; j++) {
                    ScriptedActor.paths[i][j] = readShorts(in, 3);
                }
            }
            ScriptedActor.motions = new short[in.readShort()][];
            for (int i = 0; i < ScriptedActor.motions.length; i++) {
                // Motions vary in length, and each is preceded by its own count.
                ScriptedActor.motions[i] = readShorts(in, in.readShort());
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void loadDialogData() {
        try {
            DataInputStream in = open("/bin/dialog.bin");
            textStyles = new short[in.readShort()][];
            for (int i = 0; i < textStyles.length; i++) {
                textStyles[i] = readShorts(in, 2);
            }
            int choices = in.readShort();
            choiceTexts = new String[choices];
            choiceSigns = new short[choices][];
            choiceOptions = new String[choices][];
            choiceResults = new int[choices];
            for (int i = 0; i < choices; i++) {
                choiceTexts[i] = in.readUTF();
                // The sign count is multiplied by three, as each sign takes three shorts.
                choiceSigns[i] = readShorts(in, in.readShort() * 3);
                choiceOptions[i] = new String[in.readShort()];
                for (int j = 0; j < choiceOptions[i].length; j++) {
                    choiceOptions[i][j] = in.readUTF();
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // The level's actors and its stages (cut-scenes with the keyframes of their actors).
    public final void loadLevel(int level) {
        try {
            DataInputStream in = open("/bin/level.bin");
            // Leaves the stream at this level's block; the level must lie within the file's offset
            // table.
            skipToLevel(in, level);
            featureFlags = in.readByte();
            actorCount = in.readShort();
            actorOffsets = new int[actorCount];
            int[] lengths = new int[actorCount];
            int total = 0;
            for (int i = 0; i < actorCount; i++) {
                actorOffsets[i] = total;
                // Example: lengths 4, 2 and 5 give offsets 0, 4 and 6, and a total of 11 shorts
                // read into actorData.
                total += lengths[i] = in.readShort();
            }
            actorData = readShorts(in, total);
            // These per-actor arrays are replaced with fresh zeroed ones sized to the new actor
            // count.
            GameCanvas.actorSlotIndex = new short[actorCount];
            GameCanvas.actorVisibleMask = new long[actorCount];
            stageCount = in.readShort();
            stageLengths = new short[stageCount];
            stageActorCounts = new short[stageCount];
            stageActors = new short[stageCount][];
            stageData = new byte[stageCount][][];
            for (int i = 0; i < stageCount; i++) {
                stageLengths[i] = in.readShort();
                stageActorCounts[i] = in.readShort();
                stageActors[i] = readShorts(in, stageActorCounts[i]);
                stageData[i] = new byte[stageActorCounts[i]][];
                for (int j = 0; j < stageActorCounts[i]; j++) {
                    // Each actor's keyframe block is prefixed with its length, so blocks can
                    // differ in size.
                    in.readFully(stageData[i][j] = new byte[in.readShort()]);
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
