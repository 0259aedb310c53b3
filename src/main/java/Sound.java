import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music through MMAPI. Track n is the resource /music<n>.mid. Audio that is missing or fails
 * is skipped silently: the player then stays null and the game goes on without music.
 */
public final class Sound {

    /** Sound setting: 0 off, 1 on. With 0 nothing plays. */
    public static byte enabled = 1;
    /** Player state: 0 paused, 1 playing, 2 stopped (no player). */
    public static int state = 2;
    /** The current player, or null. */
    public static Player player;

    private static final int PAUSED = 0;
    private static final int PLAYING = 1;
    private static final int STOPPED = 2;

    /** Id of the track in player, -1 for none. */
    private static int track = -1;

    private Sound() {
    }

    /** Plays track id once. */
    public static void play(int id, byte restart) {
        play(id, restart, 1);
    }

    /**
     * Plays track id with the given loop count (-1 = for ever). The same track that is already
     * playing goes on unless restart is non-zero.
     */
    public static void play(int id, byte restart, int loops) {
        if (enabled == 0) {
            stop();
            return;
        }
        // If the same track is already playing and no restart was asked for, it goes on without
        // starting over.
        if (player != null && state == PLAYING && track == id && restart == 0) {
            return;
        }
        // Any other player is closed first, so at most one player exists at a time.
        stop();
        InputStream in = null;
        try {
            in = Sound.class.getResourceAsStream("/music" + id + ".mid");
            if (in == null) {
                // A missing track leaves no player and state STOPPED, set by the stop() above.
                return;
            }
            Player p = Manager.createPlayer(in, "audio/midi");
            p.realize();
            // MMAPI rejects a loop count of 0, so 0 is played once.
            p.setLoopCount(loops == 0 ? 1 : loops);
            p.prefetch();
            p.start();
            // player, track and state are set only after start() succeeds, so a failure on the way
            // leaves STOPPED.
            player = p;
            track = id;
            state = PLAYING;
        } catch (Throwable t) {
            stop();
        }
    }

    /** Stops and frees the player. */
    public static void stop() {
        // The fields are cleared before close(), so a failing close cannot leave a stale player
        // behind.
        Player p = player;
        player = null;
        track = -1;
        state = STOPPED;
        if (p != null) {
            try {
                p.close();
            } catch (Throwable t) {
                // the player is gone either way
            }
        }
    }

    /** Pauses the playing track; resume() continues it. */
    public static void pause() {
        if (player == null || state != PLAYING) {
            return;
        }
        try {
            player.stop();
            state = PAUSED;
        } catch (Throwable t) {
            stop();
        }
    }

    /** Continues a paused track (only while sound is on). */
    public static void resume() {
        if (player == null || state != PAUSED) {
            return;
        }
        // If sound was turned off during the pause, the player is dropped instead of resumed.
        if (enabled == 0) {
            stop();
            return;
        }
        try {
            player.start();
            state = PLAYING;
        } catch (Throwable t) {
            stop();
        }
    }

    /** Per frame: frees a track that has ended and stops the music when sound was turned off. */
    public static void update() {
        if (player == null) {
            return;
        }
        if (enabled == 0) {
            stop();
            return;
        }
        if (state == PLAYING) {
            try {
                // A track that has played out is no longer STARTED. Freeing it means the next play
                // creates a new player.
                if (player.getState() != Player.STARTED) {
                    stop();
                }
            } catch (Throwable t) {
                stop();
            }
        }
    }
}
