/*
 * Keeps one static list of sound entries shared by every instance, and plays, stops and closes
 * them by position, alongside device vibration. createPlayer turns a byte array into a realized
 * Player, appends it and returns its position. playSound and stopSound take that position, checked
 * first by isValidIndex. An entry is either a Player or a Long tone, and only Players are stopped
 * or closed. The sound and vibration flags gate these calls, and playerUpdate tracks whether
 * playback is under way.
 */
import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class SoundPlayer implements PlayerListener {
    private boolean soundEnabled;
    private boolean vibrationEnabled;
    public static Vector players;
    private boolean playing;

    public SoundPlayer() {
        this.soundEnabled = true;
        this.vibrationEnabled = true;
        this.playing = false;
    }

    /**
     * Returns -1 when contentType is null or when creating or realizing the player throws;
     * otherwise returns the new entry's position, e.g. 0 for the first player added to an empty
     * list.
     */
    public final int createPlayer(byte[] data, String contentType) {
        int index = -1;
        
        if (contentType == null) {
            return -1;
        } else {
            Player player = null;
            try {
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                player = Manager.createPlayer(stream, contentType);
                player.realize();
                players.addElement(player);
                index = players.size() - 1;
            } catch (Exception ignored) {
                // A player that was created but could not be realized is closed, not kept.
                if (player != null) player.close();
            }
            
            return index;
        }
    }

    public final void playSound(int index, int loopCount, int unused) {
        if (!this.soundEnabled) return;
        if (!this.isValidIndex(index)) return;
        
        try {
            Object entry = players.elementAt(index);
            
            if (entry instanceof Long) {
                // Tone (long value contains note in the high and duration in the low 32 bits)
                long tone = (Long)entry;
                Manager.playTone((int)(tone >>> 32), (int)(tone & 0xFFFFFFFFL), 300);
            } else if (entry instanceof Player) {
                // Audio player
                Player player = (Player)entry;
                if (player != null) {
                    // Loop count is set after prefetch and before start; exceptions from any step
                    // are swallowed, so a failed play is silent.
                    player.prefetch();
                    player.setLoopCount(loopCount);
                    player.start();
                }
            }
        } catch (Exception ignored) {}
    }

    public final void stopSound(int index) {
        if (!this.soundEnabled) return;
        if (!this.isValidIndex(index)) return;
        
        Object entry = players.elementAt(index);
        if (entry instanceof Player) {
            Player player = (Player)entry;
            if (player != null) {
                try {
                    player.stop();
                    // Rewinding here makes the next playSound of this entry start from the
                    // beginning.
                    if (player.getMediaTime() > 0L) {
                        player.setMediaTime(0L);
                    }
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Goes through stopSound, so nothing is stopped while soundEnabled is false.
     */
    public final void stopAll() {
        for (int index = 0; index < players.size(); ++index) {
            this.stopSound(index);
        }
    }

    public final void closeAll() {
        for (int index = 0; index < players.size(); ++index) {
            Object entry = players.elementAt(index);
            if (entry instanceof Player) {
                ((Player)players.elementAt(index)).close();
            }
        }
        
        // Positions handed out earlier no longer refer to anything; until new entries are added,
        // isValidIndex rejects them all.
        players.removeAllElements();
    }

    public final void vibrate(int unused, int duration, MIDlet midlet) {
        if (this.vibrationEnabled) {
            Display.getDisplay(midlet).vibrate(duration);
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == "started") {
            this.playing = true;
        } else if ((event == "endOfMedia" || event == "stopped") && this.playing) {
            this.playing = false;
        }
    }

    /**
     * Accepts 0 <= index < size; with three entries, only 0, 1 and 2 pass.
     */
    private final boolean isValidIndex(int index) {
        if (players.size() <= index) {
            return false;
        } else {
            return index >= 0;
        }
    }

    static {
        // The list is created once per class load with room for three entries before it grows.
        players = new Vector(3);
    }
}
