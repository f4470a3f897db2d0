package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One animation: its actions (sequences of frames), the frames' sprites and boxes, and the sprite
 * modules (parts) it draws with. Read from /bin/animation.bin.
 */
public final class ActorData {
    // By action: number of steps, first step in sequenceData, and its motion record in rawBytes.
    public short[] actionLengths;
    public short[] actionStarts;
    public short[] actionOffsets;
    // Two words a step: frame (bits 0-9) and duration (bits 10-14); hit action, hold, push and power (4 bits each).
    public short[] sequenceData;
    // Five bytes an action: velocity x, y and acceleration x, y in pixels, and one spare.
    public byte[] rawBytes;
    // By frame: its collision and attack boxes, and its sprites.
    public byte[] poseSelectors;
    public short[] partTableA;
    public short[] partTableB;
    public byte[] frameCounts;
    public short[] frameOffsets;
    // A sprite: transform (bits 28-30), module frame reference (18-27), x (9-17) and y (0-8).
    public int[] frameEntries;
    // A module frame reference: part (high half) and frame in the part's module (low half).
    public int[] moduleRefs;
    public int partCount;
    public short[] baseActors;
    public short[][] altActors;
    public short[] currentActors;
    public short[] defaultOverrides;

    public final SpriteModule getModule(int part) {
        return ActorTables.animationResources[currentActors[part]];
    }

    public final void release() {
        actionLengths = null;
        actionStarts = null;
        sequenceData = null;
        frameEntries = null;
        moduleRefs = null;
    }

    private static ActorData read(DataInputStream in) throws IOException {
        ActorData data = new ActorData();
        int actions = in.readShort();
        data.actionLengths = ActorTables.readShorts(in, actions);
        data.actionStarts = new short[actions];
        data.actionOffsets = new short[actions];
        for (int a = 1; a < actions; a++) {
            data.actionStarts[a] = (short) (data.actionStarts[a - 1] + data.actionLengths[a - 1] * 2);
            data.actionOffsets[a] = (short) a;
        }
        data.sequenceData = ActorTables.readShorts(in, in.readShort());
        int frames = in.readShort();
        in.readFully(data.frameCounts = new byte[frames]);
        data.frameOffsets = new short[frames];
        for (int f = 1; f < frames; f++) {
            data.frameOffsets[f] = (short) (data.frameOffsets[f - 1] + data.frameCounts[f - 1]);
        }
        data.frameEntries = new int[in.readShort()];
        for (int i = 0; i < data.frameEntries.length; i++) {
            data.frameEntries[i] = in.readInt();
        }
        in.readFully(data.poseSelectors = new byte[frames * 2]);
        data.partTableA = ActorTables.readShorts(in, in.readShort() * 4);
        data.partTableB = ActorTables.readShorts(in, in.readShort() * 4);
        in.readFully(data.rawBytes = new byte[actions * 5]);
        data.partCount = in.readByte();
        data.baseActors = new short[data.partCount];
        data.altActors = new short[data.partCount][];
        for (int p = 0; p < data.partCount; p++) {
            data.baseActors[p] = in.readShort();
            data.altActors[p] = ActorTables.readShorts(in, in.readByte());
        }
        data.currentActors = new short[data.partCount];
        data.defaultOverrides = new short[data.partCount];
        data.moduleRefs = new int[in.readShort()];
        for (int i = 0; i < data.moduleRefs.length; i++) {
            data.moduleRefs[i] = in.readInt();
        }
        return data;
    }

    // Reads the animations named by ids that are not loaded yet, then the sprite modules they use.
    public static final void loadAnimations(String path, int[] ids, ActorData[] animations, SpriteModule[] modules) {
        try {
            DataInputStream in = ActorTables.open(path);
            for (int levels = in.readShort(); levels > 0; levels--) {
                in.skip(in.readShort() * 2);
            }
            int[] offsets = new int[in.readShort() + 1];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = in.readInt();
            }
            boolean[] needed = new boolean[modules.length];
            int position = 0;
            for (int i = 0; i < ids.length; i++) {
                if (animations[ids[i]] == null) {
                    in.skip(offsets[ids[i]] - position);
                    ActorData data = animations[ids[i]] = read(in);
                    position = offsets[ids[i] + 1];
                    for (int p = 0; p < data.partCount; p++) {
                        needed[data.baseActors[p]] = true;
                        for (int k = 0; k < data.altActors[p].length; k++) {
                            needed[data.altActors[p][k]] = true;
                        }
                    }
                }
            }
            in.skip(offsets[offsets.length - 1] - position);
            offsets = new int[in.readShort() + 1];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = in.readInt();
            }
            position = 0;
            for (int m = 0; m < modules.length; m++) {
                if (needed[m] && modules[m] == null) {
                    in.skip(offsets[m] - position);
                    modules[m] = SpriteModule.read(in);
                    position = offsets[m + 1];
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static final void loadImages(SpriteModule[] modules) {
        for (int i = 0; i < modules.length; i++) {
            if (modules[i] != null) {
                modules[i].prepare(true);
            }
        }
    }

    // The animations a level needs: its actors', the hero's with his weapons, and the effects.
    public static final int[] getAnimationIds(int level) {
        try {
            DataInputStream in = ActorTables.open("/bin/animation.bin");
            in.readShort();
            for (int i = 0; i < level; i++) {
                in.skip(in.readShort() * 2);
            }
            short[] list = ActorTables.readShorts(in, in.readShort());
            in.close();
            int[] ids = new int[list.length];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = list[i];
            }
            return ids;
        } catch (IOException e) {
            e.printStackTrace();
            return new int[0];
        }
    }
}
