package unnamed;

// The link to the game server as the game loop and the scripts see it: the per-frame poll, bare
// opcodes sent on local events, the status object of natives 97-116 (state, packet counts, a named
// store, an enabled flag), and the world's entries by id whose type a script sets (22144) and the
// portals look up
public final class Network implements PaletteSource {
    /**
     * instance is the status object. lookup creates further Network objects as world entries, and
     * type is set only on those.
     */
    public static final Network instance = new Network();
    private static java.util.Hashtable entries = new java.util.Hashtable();
    // an entry's type: 0 and 2 make a portal to it unusable
    public int type;
    public Dictionary storage = new ObjectMap();
    // 1 while the packet connection is open, else 0
    public int state;
    // packets written to and read from the server
    public int sent;
    public int received;
    public boolean enabled = true;

    // Once a frame on the game thread: notes whether the link is up, hands the resources the
    // loader finished to their listeners and the queued events (0: the link was lost) to the
    // scripts that registered for them
    public static void poll() {
        // state tracks only whether the connection object exists.
        instance.state = Connection.packetConnection != null ? 1 : 0;
        // Finished resources reach their listeners before queued events are dispatched in the same
        // frame.
        ResourceManager.flushCallbacks();
        Timers.dispatchPending();
    }

    // Tells the server of a local event by a packet of only its opcode (2: the player moved,
    // 32: a screen was loaded)
    public static void sendOpcode(int opcode) {
        Connection.send(new Command2(opcode));
    }

    // The named store and the int[] a script keeps on this object (natives 104, 105, 12445-12447)
    private int[] layerWeights;

    public Dictionary getStorage() {
        return storage;
    }

    public int[] getLayerWeights() {
        return layerWeights;
    }

    public void setLayerWeights(int[] weights) {
        layerWeights = weights;
    }

    // The name of a file being downloaded, null when none is
    public String getCurrent() {
        return DownloadQueue.current();
    }

    // A new world scene (or none) starts with no entries
    public static void setScene(Object session) {
        // The session argument is not read.
        entries.clear();
    }

    public static void setType(int id, int type) {
        // The entry is created when missing, so a type can be set for any id.
        lookup(id, true).type = type;
    }

    // The entry of an id; a missing one is made (type 0) when create is set, else null
    public static Network lookup(int id, boolean create) {
        Integer key = new Integer(id);
        Network entry = (Network) entries.get(key);
        // With create false, the table never gains an entry.
        if (entry == null && create)
            entries.put(key, entry = new Network());
        return entry;
    }
}
