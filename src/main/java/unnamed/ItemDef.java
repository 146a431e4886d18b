package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

// Item definitions that scripts register by id (natives 12800-12816): flags, named texts read from
// a data block, a mode and the range of ids it covers (the kind and value table are not read)
public final class ItemDef {

    /**
     * Keyed by Integer id and shared by the whole client.
     */
    private static Hashtable defs = new Hashtable();

    private int[] flags;
    private Hashtable texts = new Hashtable();
    private byte mode;
    // the item ids from first to last also use this definition; first > last covers none
    private int first = 1;
    private int last = 0;

    public static void create(int id, int kind, int[] values, int[] flags, byte[] data) throws IOException {
        // The entry must exist before load, because load finds it by id.
        createEmpty(id, kind, values, flags);
        boolean loaded = false;
        try {
            load(id, data);
            loaded = true;
        } finally {
            // a create whose data block cannot be read leaves no item behind
            if (!loaded)
                destroy(id);
        }
    }

    public static void createEmpty(int id, int kind, int[] values, int[] flags) {
        ItemDef def = new ItemDef();
        def.flags = flags;
        // An id that is already registered is replaced.
        defs.put(new Integer(id), def);
    }

    public static void destroy(int id) {
        defs.remove(new Integer(id));
    }

    public static void destroyAll() {
        defs.clear();
    }

    // The data block: u16 count, then count pairs of key and text in the script-file string layout
    public static void load(int id, byte[] data) throws IOException {
        // The id must already be registered; an unknown id fails once a pair is stored.
        ItemDef def = (ItemDef) defs.get(new Integer(id));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // A count of 0 reads nothing. Data that is too short throws EOFException. A repeated key
        // keeps the later text.
        for (int n = in.readUnsignedShort(); n > 0; n--)
            def.texts.put(StreamUtil.readString(in), StreamUtil.readString(in));
    }

    public static void setRange(int id, int first, int last) {
        // Only an exact id is looked up, so a range is never set through another definition's
        // range.
        ItemDef def = find(id, true);
        if (def != null) {
            def.first = first;
            def.last = last;
        }
    }

    public static String getText(int id, String key) {
        ItemDef def = find(id, false);
        return def == null ? null : (String) def.texts.get(key);
    }

    // The definition registered under id; unless exact, else one whose range holds id
    public static ItemDef find(int id, boolean exact) {
        ItemDef def = (ItemDef) defs.get(new Integer(id));
        if (def == null && !exact) {
            for (Enumeration e = defs.elements(); e.hasMoreElements();) {
                ItemDef d = (ItemDef) e.nextElement();
                // Hashtable order is unspecified, so with overlapping ranges any matching
                // definition may be returned.
                if (id >= d.first && id <= d.last)
                    return d;
            }
        }
        return def;
    }

    public final void setMode(byte mode) {
        this.mode = mode;
    }

    public final int getMode() {
        return mode;
    }

    public final boolean hasFlag(int flag) {
        // A null flags array holds no flags.
        for (int i = 0; flags != null && i < flags.length; i++)
            if (flags[i] == flag)
                return true;
        return false;
    }
}
