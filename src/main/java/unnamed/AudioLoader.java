package unnamed;

import javax.microedition.media.Player;

/**
 * Builds the players of a sound bank.
 */
public final class AudioLoader {

    public static final Player[] loadPlayers(String path, byte count) {
        return new Player[count];
    }
}
