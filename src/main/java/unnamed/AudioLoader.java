package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Builds the players of a sound bank: a count, then for each sound its MIME type, length and bytes.
 * A sound that cannot be played here (no audio device) stays without a player.
 */
public final class AudioLoader {

    public static final Player[] loadPlayers(String path, byte count) {
        Player[] players = new Player[count];
        try {
            DataInputStream in = ActorTables.open(path);
            int sounds = Math.min(in.readShort(), count);
            for (int i = 0; i < sounds; i++) {
                String type = in.readUTF();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                try {
                    players[i] = Manager.createPlayer(new ByteArrayInputStream(data), type);
                    players[i].realize();
                    players[i].prefetch();
                } catch (Exception e) {
                    players[i] = null;
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return players;
    }
}
