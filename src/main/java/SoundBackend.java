import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The low-level audio behind GameState: the clips of pack "/23" (WAV files, one per entry) and the
 * MMAPI player of each channel. A channel plays one clip at a time; a player is made for each
 * play and closed once it has ended or is stopped.
 */
final class SoundBackend implements PlayerListener {

    // master volume in percent, set from the options (33, 66 or 100)
    static int volume = 100;

    /**
     * Indexed by clip id, which is also the clip's entry number in its pack.
     */
    static byte[][] clips = new byte[48][];

    /**
     * One channel. players, ids, levels and playing are all indexed by channel and must have the
     * same length.
     */
    static Player[] players = new Player[1];

    // the clip id on each channel and its own level in percent of the master volume
    static int[] ids = { -1 };
    static int[] levels = { 100 };
    static boolean[] playing = new boolean[1];

    private static final SoundBackend listener = new SoundBackend();

    static void preload(String pack, int id) throws Exception {
        Graphics2.openArchive(pack);
        clips[id] = Graphics2.readEntry(id);
        Graphics2.closeArchive();
    }

    // Puts clip id on a channel, ready to start: the channel's last player is stopped and closed.
    static void prepare(int channel, int id, int count) throws Exception {
        // Stops the old player first, so it is freed even when the new clip is missing.
        stop(channel);
        if (clips[id] == null) {
            return;
        }
        Player p = Manager.createPlayer(new ByteArrayInputStream(clips[id]), "audio/x-wav");
        if (p == null) {
            return;
        }
        p.addPlayerListener(listener);
        // Realizing and prefetching here keeps that work out of play's start.
        p.realize();
        p.prefetch();
        players[channel] = p;
        ids[channel] = id;
    }

    // Starts the clip stored on the channel; loops 0 means forever, level is in percent.
    static void play(int channel, int id, int loops, int level, int count) throws Exception {
        Player p = players[channel];
        // Starts only if prepare put this same id on the channel; otherwise the call does nothing.
        if (p == null || ids[channel] != id) {
            return;
        }
        levels[channel] = level;
        applyVolume(channel);
        // For setLoopCount, -1 loops forever; 1 is the default, so it is left unset.
        if (loops != 1) {
            p.setLoopCount(loops == 0 ? -1 : loops);
        }
        // Set before start. The listener clears it when the clip ends.
        playing[channel] = true;
        p.start();
    }

    static boolean isPlaying(int channel) {
        return playing[channel];
    }

    static void setVolume(int percent) {
        volume = percent;
        for (int ch = 0; ch < players.length; ch++) {
            applyVolume(ch);
        }
    }

    private static void applyVolume(int channel) {
        if (players[channel] != null) {
            VolumeControl vc = (VolumeControl) players[channel].getControl("VolumeControl");
            if (vc != null) {
                // For example, a master volume of 66 and a channel level of 50 give 33.
                vc.setLevel(volume * levels[channel] / 100);
            }
        }
    }

    // Stops every channel.
    static void close() {
        for (int ch = 0; ch < players.length; ch++) {
            stop(ch);
        }
    }

    // Stops and frees the players of clips 0 to count - 1.
    static void flush(int count) {
        for (int ch = 0; ch < players.length; ch++) {
            // An empty channel has id -1, which is below any count; stopping it is harmless.
            if (ids[ch] < count) {
                stop(ch);
            }
        }
    }

    // Once per frame: frees the players whose clip has ended.
    static void tick() {
        for (int ch = 0; ch < players.length; ch++) {
            // playing is cleared by the player listener; closing happens here, in the frame loop,
            // rather than inside the callback.
            if (!playing[ch] && players[ch] != null) {
                stop(ch);
            }
        }
    }

    private static void stop(int channel) {
        Player p = players[channel];
        players[channel] = null;
        ids[channel] = -1;
        playing[channel] = false;
        if (p != null) {
            try {
                // An exception from stop is ignored so that close still runs.
                p.stop();
            } catch (Exception e) {
            }
            p.close();
        }
    }

    public void playerUpdate(Player player, String event, Object data) {
        // By the time a player closed by stop reports, it has already left players[], so it
        // matches no channel.
        if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.STOPPED.equals(event) || PlayerListener.CLOSED.equals(event)) {
            for (int ch = 0; ch < players.length; ch++) {
                if (players[ch] == player) {
                    playing[ch] = false;
                }
            }
        }
    }
}
