package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// A sound registered under a name (native 22178): the media player of its file from the file store
public final class NamedValue {
    // null when the file is not in the store or cannot be played
    public Player player;

    /**
     * name and flag are not kept.
     */
    public NamedValue(String name, String file, boolean flag) {
        byte[] data = AppContext.fileStore.readBytes(file);
        if (data == null)
            return;
        // The text after the last dot is the type. A file with no dot gives lastIndexOf -1, so the
        // whole name is used.
        String ext = file.substring(file.lastIndexOf('.') + 1);
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data),
                    ext.equals("mid") ? "audio/midi" : ext.equals("wav") ? "audio/x-wav" : "audio/" + ext);
        } catch (Exception e) {
            // A failure is only printed, and player stays null.
            e.printStackTrace();
        }
    }
}
