/*
 * Plays one MIDI track at a time from the resources under /bin through the MIDP media API. play
 * closes any current player, builds and prefetches a new one for the chosen track, records the
 * track and loop count in static fields, and starts it; a listener clears those fields when the
 * player stops and the track is releasable. All state is static, so every instance shares it.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MusicPlayer {

    /**
     * Indexes 0 to 5 are the track numbers play accepts.
     */
    private static final String[] trackFiles = {
        "main.mid", "1.mid", "2.mid", "3.mid", "4.mid", "5.mid"
    };

    private static final int trackCount = trackFiles.length;

    private static Player player;

    public static int currentTrack;
    public static int loopCount;

    // Lookup: extension, MIME type
    private static final String[][] mimeTypes = {
        {"mid", "audio/midi"},
        {"amr", "audio/amr"},
        {"wav", "audio/x-wav"},
        {"aac", "audio/3gp"}
    };

    /**
     * Resets the shared static currentTrack to -1, meaning no track.
     */
    public MusicPlayer() {
        currentTrack = -1;
    }

    /**
     * Determine MIME type from file extension.
     */
    private static String mimeTypeFor(String file) {
        // Scans from the last entry back and matches by suffix, so "main.mid" gives "audio/midi";
        // a name that matches no entry gives null.
        for (int i = mimeTypes.length; --i >= 0;) {
            if (file.endsWith(mimeTypes[i][0])) {
                return mimeTypes[i][1];
            }
        }
        return null;
    }

    /**
     * Create and prefetch a player for the given track index.
     */
    private static Player createPlayer(int track) throws Exception {
        Player p = Manager.createPlayer(
                "".getClass().getResourceAsStream("/bin/" + trackFiles[track]),
                mimeTypeFor(trackFiles[track])
        );
        // Realizing and prefetching here loads the data before start is called, so start need not
        // wait for it.
        p.realize();
        p.prefetch();
        return p;
    }

    /**
     * Always false: no track is locked.
     */
    private static boolean isTrackLocked(int track) {
        return false;
    }

    /**
     * Play a track with default loop count (-1 = loop forever).
     */
    public static final void play(int track) {
        // -1 is the media API's value for looping forever.
        play(track, -1);
    }

    /**
     * Play a track with the specified loop count.
     */
    public static final void play(int track, int loops) {
        // With sound disabled nothing is closed or changed, so a track already playing keeps
        // going.
        if (!SoundPlayer.enabled) {
            return;
        }
        if (0 <= track && track <= trackCount - 1) {
            // Keeps a locked current track from being replaced by an unlocked one.
            if (player != null && !isTrackLocked(track) && isTrackLocked(currentTrack)) {
                return;
            }
            try {
                // The previous player is closed before the new one is made, so only one player
                // holds resources at a time.
                if (player != null) {
                    player.close();
                    player = null;
                }
                player = createPlayer(track);
                currentTrack = track;
                loopCount = loops;
                player.addPlayerListener(new PlayerListener() {
                    public final void playerUpdate(Player p, String event, Object data) {
                        if (event.equals("stopped") && isTrackReleasable(currentTrack)) {
                            currentTrack = -1;
                            loopCount = -1;
                        }
                    }
                });
                player.setLoopCount(loops);
                player.start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Stop the currently playing track.
     */
    public static final void stop() {
        try {
            // Only a started player is stopped; it stays open and is closed by the next play.
            if (player != null && player.getState() == Player.STARTED) {
                player.stop();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Public access to isTrackLocked.
     */
    public static final boolean isTrackReleasable(int track) {
        return isTrackLocked(track);
    }
}
