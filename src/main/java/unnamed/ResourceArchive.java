/*
 * Parses an in-memory archive into a name-keyed table. The header's string and int are read and
 * skipped, and a short then gives the entry count. Each entry is a name, a type byte, and then
 * either an int stored as an Integer (type 1) or an int length followed by that many bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class ResourceArchive {
    protected Hashtable entries;
    public int ldfCount;

    public ResourceArchive(byte[] buf) throws IOException {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
        StreamUtil.readString(dis);
        dis.readInt();
        short total = dis.readShort();
        entries = new Hashtable();

        for(int i = 0; i < total; ++i) {
            String name = StreamUtil.readString(dis);
            // Any name ending in .ldf is counted here, whatever its type.
            if (name.endsWith(".ldf")) {
                ++ldfCount;
            }

            byte type = dis.readByte();
            if (type == 1) {
                Integer off = new Integer(dis.readInt());
                entries.put(name, off);
            } else {
                int size = dis.readInt();
                byte[] data = new byte[size];
                dis.readFully(data);
                entries.put(name, data);
            }
        }

    }

    /**
     * Returns an Integer, a byte array or null.
     */
    public final Object get(Object key) {
        return entries.get(key);
    }
}
