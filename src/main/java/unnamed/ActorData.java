package unnamed;

/**
 * One animation: its actions, frames, boxes and the sprite modules it draws with.
 */
public final class ActorData {
    public short[] actionLengths;
    public short[] actionStarts;
    public short[] sequenceData;
    public byte[] poseSelectors;
    public short[] partTableA;
    public short[] partTableB;
    public byte[] rawBytes;
    public short[] actionOffsets;
    public short[] defaultOverrides;
    public int partCount;
    public short[] currentActors;
    public short[] baseActors;
    public short[][] altActors;
    public byte[] frameCounts;
    public short[] frameOffsets;
    public int[] frameEntries;
    public int[] moduleRefs;

    public final SpriteModule getModule(int part) {
        return ActorTables.animationResources[currentActors[part]];
    }

    public final void release() {
        sequenceData = null;
        frameEntries = null;
    }

    public static final void loadAnimations(String path, int[] ids, ActorData[] animations, SpriteModule[] modules) {
    }

    public static final void loadImages(SpriteModule[] modules) {
        for (int i = 0; i < modules.length; i++) {
            if (modules[i] != null) {
                modules[i].prepare(true);
            }
        }
    }

    public static final int[] getAnimationIds(int level) {
        return new int[0];
    }
}
