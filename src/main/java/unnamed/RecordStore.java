package unnamed;

/**
 * The saved game and high scores, in the MIDP record store.
 */
public final class RecordStore {

    public static final boolean load(String name, int record) {
        return false;
    }

    public static final void save(String name, int record) {
    }

    public static final boolean hasSave() {
        return false;
    }
}
