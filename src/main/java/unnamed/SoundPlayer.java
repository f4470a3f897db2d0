/*
 * Loads the players of one sound pack through AudioLoader and stops a single player on request;
 * play must run before stop can find anything.
 */
package unnamed;

import javax.microedition.media.Player;

public final class SoundPlayer {
    public static boolean enabled = false;
    public static byte currentSound;
    private static Player[] players;

    public static final void play(String soundPack, byte soundIndex) {
        setCurrentSound(soundIndex);
        players = AudioLoader.loadPlayers(soundPack, currentSound);
    }

    public static final void setCurrentSound(byte soundIndex) {
        currentSound = soundIndex;
    }

    /**
     * Stops the slot only if it is playing. An empty slot prints a message, and any exception,
     * such as no pack loaded yet or an index out of range, is swallowed.
     */
    public static final void stop(int slotIndex) {
        try {
            if (players[slotIndex] == null) {
                System.out.println(">>>>>>>  m_sound[" + slotIndex + "]" + "\u4e0d\u5b58\u5728 ");
            } else if (players[slotIndex].getState() == Player.STARTED) {
                players[slotIndex].stop();
            }
        } catch (Exception exception) {
        }
    }
}
