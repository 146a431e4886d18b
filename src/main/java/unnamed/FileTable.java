package unnamed;

import java.util.Hashtable;

// The scene's table of the files the server pushes by id (opcode 610): nameless files are kept by
// id, and a named file whose id indexMap knows goes as an image to the handler at that index
public final class FileTable {
    // file id -> index into handlers
    public Hashtable indexMap = new Hashtable();
    public Listener[] handlers = new Listener[0];
    private Hashtable files = new Hashtable();

    public void store(Integer fileId, byte[] data) {
        files.put(fileId, data);
    }
}
