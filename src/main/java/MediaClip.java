import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One sound resource and the MMAPI player made from it. The player can be
 * rebuilt at any time from the loaded bytes; nothing here throws.
 */
public final class MediaClip {

    /** The clip's player; null until {@link #load} succeeds. */
    public Player player;

    /** Stream over the clip's bytes that the player reads. */
    public InputStream stream;

    /** A playing clip is not interrupted by one of lower or equal priority. */
    public int priority;

    public boolean looping;

    private byte[] data;

    /** Loads the clip's bytes (a WAV file) from the resource {@code resourceId}. */
    public final void open(int resourceId) {
        data = RICApp.loadResource(resourceId);
        if (data != null) {
            stream = new ByteArrayInputStream(data);
        }
    }

    /** Creates and realizes a new player over the clip's bytes; leaves it null on failure. */
    public final void load(boolean loop) {
        if (data == null) {
            return;
        }
        try {
            stream = new ByteArrayInputStream(data);
            player = Manager.createPlayer(stream, "audio/x-wav");
            player.realize();
            if (loop) {
                player.setLoopCount(-1);
            }
        } catch (Exception e) {
            if (player != null) {
                player.close();
            }
            player = null;
        }
    }
}
