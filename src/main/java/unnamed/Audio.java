package unnamed;

import java.util.Hashtable;

// The local file store (AppContext.fileStore): downloaded files, their RecordStore copies and the JAR's
// files, read by name; a file that is requested and not here is downloaded, and every file that
// arrives is handed on to whoever waits for it (scripts, images, sprites, the room package)
public final class Audio {
    // the request thread that reads, downloads and decodes files
    public ResourceLoader loader = new ResourceLoader();
    // client.data: a file name extension ("png") against its file type, see typeOf
    public Hashtable fileTypes = new Hashtable();
    // the named sound players
    public NamedCache soundPlayers = new NamedCache();
    // chunks of the 99 downloads not yet complete, by file name
    public Hashtable chunkBuffers = new Hashtable();
    // files that arrived or were read in this run, by name
    private Hashtable files = new Hashtable();
    // the room package that load waits for, and the loader request that follows it
    private String room;
    private int roomKind;

    // Drops the files kept in memory and the chunks of unfinished downloads
    public void flush() {
        files.clear();
        chunkBuffers.clear();
    }

    // Keeps a file that arrived from the server for this run
    public void store(String name, byte[] data, int size) {
        // The size is not used: the whole array is kept, and a later file of the same name
        // replaces it.
        files.put(name, data);
    }

    // The bytes of a named file, or null when it is in none of the three places
    public byte[] readBytes(String name) {
        // This run's files come first, then the RecordStore, then the JAR, so a stored copy
        // shadows a JAR file of the same name.
        byte[] data = (byte[]) files.get(name);
        if (data == null)
            data = Storage.read(name, (byte) 0);
        if (data == null)
            data = ResourceFile.read(name);
        return data;
    }

    // Loads a room package, at once when it is here, else when its download arrives: the scene
    // takes its bytes and the loader runs the request of the given kind on them
    public void load(String name, int kind) {
        // Only one room waits at a time. A second load before the first arrives replaces the name,
        // and the first is then handled as an ordinary file.
        room = name;
        roomKind = kind;
        byte[] data = readBytes(name);
        if (data == null)
            DownloadQueue.startDownload(name);
        else
            persist(name, -1, data);
    }

    // Asks for a file: the loader reads it here, or downloads it, and hands it on
    public static void preload(String name) {
        // The data is null, so the loader finds the bytes itself.
        AppContext.fileStore.loader.load((byte) 103, name, null);
    }

    // A file is here: a new one (size >= 0) is copied into the RecordStore so it is found after a
    // restart; then it goes to whoever waits for it
    public static void persist(String name, int size, byte[] data) {
        Audio store = AppContext.fileStore;
        if (size >= 0)
            Storage.write(name, data, (byte) 0);
        if (name.equals(store.room)) {
            // This is cleared before the scene takes the bytes, so the package is handled once. A
            // package that fails to parse is printed, and the loader request still runs.
            store.room = null;
            try {
                GameMidlet.instance.getScene().map = new Command3(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            store.loader.load((byte) store.roomKind, name, null);
        } else if (name.endsWith(".etf")) {
            // The key drops the extension: "intro.etf" is stored as "intro".
            CommandRunner.putRawData(name.substring(0, name.length() - 4), data);
        }
        // This switch runs for every file, the room package and .etf files included. Types other
        // than 1, 2, 4, 5, 6 and 8 get no handling.
        switch (typeOf(name)) {
        case 1:
            ResourceManager.register(name, data);
            break;
        case 2:
        case 4:
        case 8:
            store.loader.load((byte) 100, name, data);
            if (name.equals(ImageHolder.pending))
                ImageHolder.applyData(data);
            break;
        case 5:
            store.loader.load((byte) 102, name, data);
            break;
        case 6:
            store.loader.load((byte) 101, name, data);
            break;
        }
    }

    // The file type client.data gives the name's extension, 0 when it gives none
    public static int typeOf(String name) {
        // A name without a dot looks up the whole name, since lastIndexOf gives -1 and the
        // substring starts at 0.
        Integer type = (Integer) AppContext.fileStore.fileTypes.get(name.substring(name.lastIndexOf('.') + 1));
        return type == null ? 0 : type.intValue();
    }
}
