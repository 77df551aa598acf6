package unnamed;

import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The sound singleton: plays one WAV clip at a time through javax.microedition.media. Any failure
// of the sound system (no device, no mixer line, bad clip) silences it instead of stopping the game.
final class GameContext {
    /**
     * Created on the first getInstance call and kept for the rest of the run.
     */
    private static GameContext instance;

    private Updatable owner;
    private Player player;
    private byte[] playing;
    private boolean looping;
    private boolean broken;

    private GameContext() {
    }

    static GameContext getInstance() {
        if (instance == null) {
            instance = new GameContext();
        }
        return instance;
    }

    /** Binds the context to the game whose clips it will play; nothing plays before this. */
    synchronized void init(Updatable owner) {
        // Stops whatever the previous owner left playing before the context is rebound.
        close();
        this.owner = owner;
    }

    /**
     * Plays a WAV clip once, or looping; it replaces the clip playing. A looping clip asked for
     * again while it loops keeps playing rather than restarting.
     */
    synchronized void play(byte[] clip, boolean loop) {
        if (owner == null || clip == null) {
            return;
        }
        // The test is on array identity, not content: a loop keeps running only when the same
        // array is passed again.
        if (loop && looping && clip == playing && player != null
                && player.getState() == Player.STARTED) {
            return;
        }
        close();
        // The clip counts as playing from here: on a machine without sound the player below
        // fails, and the game goes on silent.
        playing = clip;
        looping = loop;
        // Once broken, later calls only record the clip; only reset clears the flag.
        if (broken) {
            return;
        }
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(clip), "audio/x-wav");
            player.realize();
            player.prefetch();
            // -1 repeats without end, 1 plays the clip once.
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Throwable t) {
            // Errors too: Manager's own set-up can fail with one on a machine without sound.
            closePlayer();
            broken = true;
        }
    }

    /** Stops the clip playing, if any. */
    synchronized void stopAll() {
        close();
    }

    /** A new game: stops the sound and gives a sound system that failed earlier another try. */
    synchronized void reset() {
        close();
        broken = false;
    }

    /**
     * Also forgets the clip and the loop flag, so the next looping request starts afresh.
     */
    private void close() {
        closePlayer();
        playing = null;
        looping = false;
    }

    private void closePlayer() {
        if (player != null) {
            try {
                // Any failure while closing is swallowed so that stopping the sound cannot stop
                // the game.
                player.close();
            } catch (Throwable t) {
            }
            player = null;
        }
    }
}
