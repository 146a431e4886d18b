package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A sprite's "CACT" block: named actions, each the part set to play and its trigger mode (0 loops,
 * 1 and 2 hold the last tick).
 */
public final class Animation implements Loadable {
    public String[] names;
    public int[] frames;
    public int[] modes;

    public final String getName() {
        return "CACT";
    }

    /**
     * Reads a count byte, then for each action its name, part set byte and mode byte.
     */
    public final void load(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // The count is an unsigned byte, so a block holds at most 255 actions; a count of 0 leaves
        // all three arrays empty.
        int count = in.readByte() & 255;
        names = new String[count];
        frames = new int[count];
        modes = new int[count];
        for (int i = 0; i < count; i++) {
            names[i] = StreamUtil.readString(in);
            frames[i] = in.readByte() & 255;
            // The mode byte is read signed, unlike the part set byte, so a stored value above 127
            // comes out negative.
            modes[i] = in.readByte();
        }
    }

    /**
     * Index of the named action, -1 when absent.
     */
    public final int indexOf(String name) {
        for (int i = 0; i < names.length; i++) {
            // A null name matches no entry and gives -1.
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
