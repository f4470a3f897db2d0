package unnamed;

/**
 * The game's settings holder, one per run.
 */
public final class Settings {
    private static Settings instance;

    private Settings() {
    }

    public static final Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }
}
