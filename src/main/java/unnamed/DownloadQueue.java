/*
 * Sends file requests to the server and handles its replies, storing received data in
 * AppContext.fileStore and persisting it through Audio.persist. startDownload sends command 100
 * with the big profile and a file name and records the name in activeDownloads. A name ending in
 * ".pip" is instead held in pendingQueue while any download is active. onDownloadReturn clears the
 * name, stores any returned bytes, then calls sendNextPending, which releases the oldest held name
 * once nothing is active. onFileChunk rebuilds multi-part files in the store's chunkBuffers, and
 * onFilesReceived unpacks batches of files keyed by id.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class DownloadQueue {

    /**
     * Held names in arrival order; only startDownload adds to it, and only for ".pip" names.
     */
    private static Vector pendingQueue = new Vector();
    /**
     * Maps each requested file name to itself; an entry is added after a successful send and
     * removed when the reply for that name arrives.
     */
    private static Hashtable activeDownloads = new Hashtable();

    // Debug trace of a script global write (EtfVm, for every session VM): printed in debug mode
    public static void traceAccess(String script, int index, int value) {
        if (Settings.debugMode) {
            System.out.println(script + " global " + index + " = " + value);
        }
    }

    /**
     * Drops held and active names alike; a reply that arrives afterwards is still stored by
     * onDownloadReturn.
     */
    public static void clearAll() {
        DownloadQueue.pendingQueue.removeAllElements();
        DownloadQueue.activeDownloads.clear();
    }

    // One of the files being downloaded, null when none is
    public static String current() {
        java.util.Enumeration names = DownloadQueue.activeDownloads.keys();
        return names.hasMoreElements() ? (String) names.nextElement() : null;
    }

    private static void sendNextPending() {
        // One held name leaves per call, and only when no download is active, so held ".pip" files
        // are fetched one after another.
        if (DownloadQueue.pendingQueue.size() <= 0 || DownloadQueue.activeDownloads.size() != 0) {
            return;
        }
        final String fileName = (String) DownloadQueue.pendingQueue.elementAt(0);
        DownloadQueue.pendingQueue.removeElementAt(0);
        startDownload(fileName);
    }

    public static void startDownload(final String fileName) {
        // Other names are sent at once even while downloads are active; e.g. with "a.png" active,
        // "b.pip" is queued, but "c.png" is sent.
        if (fileName.endsWith(".pip") && DownloadQueue.activeDownloads.size() > 0) {
            DownloadQueue.pendingQueue.addElement(fileName);
            if (Settings.debugMode) {
                System.out.println("hold download: " + fileName);
            }
            return;
        }
        final Command2 cmd = new Command2(100);
        try {
            cmd.writeString(GameConfig.getBigProfile());
            cmd.writeString(fileName);
            Connection.send(cmd);
            // The name is recorded only once the send has not thrown, so a failed send leaves
            // nothing waiting on a reply.
            DownloadQueue.activeDownloads.put(fileName, fileName);
        } catch (Exception e) {
            e.printStackTrace();
            // no return will come for this name, so the next held download goes now
            sendNextPending();
            return;
        }
        if (Settings.debugMode) {
            System.out.println("begin download: " + fileName);
        }
    }

    public static void onDownloadReturn(final Command2 commandData) {
        // Fields are read in order: name, size, then bytes only when size is nonzero.
        final String fileName = commandData.readString();
        System.out.println("download return: " + fileName);
        // The name is cleared and the queue advanced even when size is 0, in which case nothing is
        // stored.
        DownloadQueue.activeDownloads.remove(fileName);
        final int size;
        if ((size = commandData.readInt()) != 0) {
            final byte[] data = commandData.readBytes();
            AppContext.fileStore.store(fileName, data, size);
            Audio.persist(fileName, size, data);
        }
        sendNextPending();
    }

    /**
     * Command 98 carries the profile, name and id; a failed send is only printed, not retried or
     * queued.
     */
    public static void sendFileCommand(final String fileName, final int fileId) {
        final Command2 cmd = new Command2(98);
        try {
            cmd.writeString(GameConfig.getBigProfile());
            cmd.writeString(fileName);
            cmd.writeInt(fileId);
            Connection.send(cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onFileChunk(final Command2 commandData) {
        final String fileName = commandData.readString();
        final int totalSize = commandData.readInt();
        final int totalChunks = commandData.readInt();
        final int chunkIndex = commandData.readInt();
        final byte[] chunkData = commandData.readBytes();
        final Audio audio = AppContext.fileStore;
        // Chunk indexes run from 1 to totalChunks; anything outside that range, or a chunk without
        // data, is dropped.
        if (totalChunks <= 0 || chunkIndex < 1 || chunkIndex > totalChunks || chunkData == null) {
            return;
        }
        Object[] chunks = null;
        // Chunk 1 always starts a fresh buffer, replacing any partial one under the same name.
        if (chunkIndex == 1) {
            chunks = new Object[totalChunks];
            audio.chunkBuffers.put(fileName, chunks);
        } else {
            chunks = (Object[]) audio.chunkBuffers.get(fileName);
        }
        // A later chunk with no buffer, or whose totalChunks differs from the buffer length, is
        // ignored.
        if (chunks == null || chunks.length != totalChunks) {
            return;
        }
        chunks[chunkIndex - 1] = chunkData;
        // Assembly runs when the last index arrives; if an earlier chunk is still missing, the
        // whole buffer is discarded.
        if (chunkIndex == totalChunks) {
            int assembledSize = 0;
            for (int i = 0; i < chunks.length; ++i) {
                if (chunks[i] == null) {
                    audio.chunkBuffers.remove(fileName);
                    return;
                }
                assembledSize += ((byte[]) chunks[i]).length;
                // A negative sum means the int overflowed, so the file is abandoned.
                if (assembledSize < 0) {
                    audio.chunkBuffers.remove(fileName);
                    return;
                }
            }
            final byte[] assembled = new byte[assembledSize];
            int offset = 0;
            // Chunks are copied end to end; e.g. lengths 3, 4 and 2 give a 9-byte array filled at
            // offsets 0, 3 and 7.
            for (int j = 0; j < chunks.length; ++j) {
                System.arraycopy(chunks[j], 0, assembled, offset, ((byte[]) chunks[j]).length);
                offset += ((byte[]) chunks[j]).length;
            }
            audio.chunkBuffers.remove(fileName);
            // The size stored is the sender's totalSize, not the assembled length.
            audio.store(fileName, assembled, totalSize);
            Audio.persist(fileName, totalSize, assembled);
        }
    }

    /**
     * Command 133 carries one int; failures are printed only.
     */
    public static void sendIdRequest(final int id) {
        final Command2 cmd = new Command2(133);
        try {
            cmd.writeInt(id);
            Connection.send(cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Command 162 carries three ints in argument order; failures are printed only.
     */
    public static void sendTripleRequest(final int value1, final int value2, final int value3) {
        final Command2 cmd = new Command2(162);
        try {
            cmd.writeInt(value1);
            cmd.writeInt(value2);
            cmd.writeInt(value3);
            Connection.send(cmd);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void onFilesReceived(final Command2 commandData) {
        // The entry count is read as a short, then each entry as id, name, size and bytes.
        final int count = commandData.readShort();
        for (int i = 0; i < count; ++i) {
            final int fileId = commandData.readInt();
            String fileName = commandData.readString();
            final int fileSize = commandData.readInt();
            final byte[] fileData = commandData.readBytes();
            Logger.log("RECV File : " + fileId + "->" + fileName + "<-");
            // An empty name puts the raw bytes into the scene's fileTable under the id.
            if (fileName.equals("")) {
                GameMidlet.instance.getScene().fileTable.store(new Integer(fileId), fileData);
            } else {
                try {
                    // keeps the IOException handler below valid
                    if (false) {
                        throw (IOException) null;
                    }
                    final FileTable ft = GameMidlet.instance.getScene().fileTable;
                    final Integer key = new Integer(fileId);
                    // A named file becomes an AnimatedSprite set on the handler mapped to this id,
                    // and only when the id is registered in indexMap.
                    if (ft.indexMap.containsKey(key)) {
                        final int handlerIdx = (Integer) ft.indexMap.get(key);
                        final AnimatedSprite frame = new AnimatedSprite(fileData);
                        ft.handlers[handlerIdx].setProperty(fileName, frame);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            // Names ending in "pip" get a leading underscore in the store key.
            if (fileName.endsWith("pip")) {
                fileName = "_" + fileName;
            }
            // Every entry is stored under its hex id followed by its name; e.g. id 26 with "x.pip"
            // gives "1a_x.pip", and an empty name gives just "1a".
            AppContext.fileStore.store(Integer.toHexString(fileId) + fileName, fileData, fileSize);
        }
    }
}
