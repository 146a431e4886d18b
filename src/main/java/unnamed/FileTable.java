package unnamed;

import java.util.Hashtable;

// The scene's table of the files the server pushes by id (opcode 610): nothing reads a nameless
// file by id, so store keeps none; a named file whose id indexMap knows goes as an image to the
// handler at that index
public final class FileTable {
    // file id -> index into handlers
    public Hashtable indexMap = new Hashtable();
    public Listener[] handlers = new Listener[0];

    /**
     * This keeps nothing. The data is dropped, and indexMap and handlers are left unchanged.
     */
    public void store(Integer fileId, byte[] data) {
    }
}
