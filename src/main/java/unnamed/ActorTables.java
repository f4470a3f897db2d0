package unnamed;

/**
 * The game's tables: actor classes, the level's actors and stages, dialog choices and text styles.
 */
public final class ActorTables {
    private static ActorTables instance;
    public static int actorCount;
    public static short[] actorData;
    public static int[] actorOffsets;
    public static short[] classIds = new short[0];
    public static short[] classFlags = new short[0];
    public static short[] animationIds = new short[0];
    public static short[] frameBases = new short[0];
    public static short publicAnim0;
    public static short publicAnim1;
    public static short publicAnim2;
    public static short publicAnim3;
    public static int animationCount;
    public static ActorData[] animations = new ActorData[0];
    public static SpriteModule[] animationResources = new SpriteModule[0];
    public static short speakerAnimationIndex;
    public static String[] choiceTexts;
    public static short[][] choiceSigns;
    public static String[][] choiceOptions;
    public static int[] choiceResults;
    public static short[][] textStyles;
    public static int stageCount;
    public static short[] stageLengths;
    public static short[] stageActorCounts;
    public static short[][] stageActors;
    public static byte[][][] stageData;
    public static byte featureFlags;

    public static final ActorTables getInstance() {
        if (instance == null) {
            instance = new ActorTables();
        }
        return instance;
    }

    public final void loadHeader() {
    }

    public final void loadClassData() {
    }

    public final void loadDialogData() {
    }

    public final void loadLevel(int level) {
    }
}
