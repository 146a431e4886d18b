/*
 * Runs resource requests on its own thread, which the constructor starts. Callers submit work with
 * load or enqueueCallbackRequest, which only append to pending. flushPending then files each entry
 * in requestsById by id and routes it either to ordered, worked one entry per loop in submit
 * order, or to callbackIds, run as one batch once the scene is ready. Callers poll isReady with
 * the returned id and collect the result with get, while flush drops every filed request after
 * running the callback batch. The loop also hands one command a pass from mainQueue to the game.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Loads various game resources in a background thread. Handles sprites, maps,
 * files, sounds and tile data with support for asynchronous loading
 * 
 */
public final class ResourceLoader implements Runnable {
        /**
         * Source of the id returned to each caller and used as the key in requestsById.
         */
        private IdGenerator idGenerator = new IdGenerator();
        /**
         * Written by caller threads and drained by flushPending, both under this vector's lock.
         */
        private Vector pending = new Vector();
        /**
         * Its lock also guards each callback batch and flush, so the worker and flush never work
         * the tables at the same time.
         */
        private Vector ordered = new Vector();
        /**
         * Holds each filed entry until get removes it or the worker drops it after storing the
         * result elsewhere.
         */
        private Hashtable requestsById = new Hashtable();
        private Vector callbackIds = new Vector();
        /**
         * Maps a kind 110 label to its id for getCachedBytes; cleared after each callback batch.
         */
        private Hashtable idsByName = new Hashtable();
        /**
         * Filled by TaskQueue with type 101 commands; the worker passes at most one of them to the
         * game per loop.
         */
        public static Vector mainQueue = new Vector();

        /**
         * Set by each submit and cleared by flushPending, so a loop with nothing new skips taking
         * the pending lock.
         */
        private boolean dirty;

        /**
         * The worker thread starts here and runs until GameMidlet.running turns false.
         */
        public ResourceLoader() {
                dirty = false;
                new Thread(this).start();
        }

        /**
         * Callbacks already filed are run first, so their holders are told before the tables are
         * emptied. Ordered requests not yet worked are dropped unprocessed, and isReady reports
         * false for their ids. Requests still in pending are not touched and are filed on the next
         * flushPending.
         */
        public final void flush() {
                synchronized (ordered) {
                        runDoneCallbacks();
                        ordered.removeAllElements();
                        callbackIds.removeAllElements();
                        idsByName.clear();
                        requestsById.clear();
                }
        }

        /**
         * Resolves label to id to entry, giving the payload a kind 110 request was submitted with;
         * returns null when either lookup fails.
         */
        public final byte[] getCachedBytes(String path) {
                Integer idObj = ((Integer) idsByName.get(path));
                // The entry may already be gone from requestsById while a callback batch runs; the
                // name table is only filled for kind 110 callback requests.
                if (idObj != null) {
                        ParsedEntry entry = ((ParsedEntry) requestsById.get(idObj));
                        if (entry != null)
                                return entry.payload;
                }
                return null;
        }

        public final void enqueueCallbackRequest(byte kind, ResourceCallback callback, String path,
                        byte[] payload, int length) {
                synchronized (pending) {
                        ParsedEntry entry = new ParsedEntry(this, null);
                        entry.id = idGenerator.next();
                        entry.kind = kind;
                        entry.ready = false;
                        entry.label = path;
                        entry.payload = payload;
                        entry.callback = callback;
                        entry.length = length;
                        pending.addElement(entry);
                        dirty = true;
                        // A kind 110 entry is filed at once in both tables, so getCachedBytes
                        // finds its payload before any flush. flushPending later puts the same id
                        // again, which only overwrites it.
                        if (entry.kind == 110) {
                                idsByName.put(entry.label, new Integer(entry.id));
                                requestsById.put(new Integer(entry.id), entry);
                        }
                }
        }

        /**
         * Returns the id to poll with isReady and collect with get. The entry is invisible to both
         * until flushPending files it.
         */
        public final int load(byte type, String path, byte[] payload) {
                synchronized (pending) {
                        ParsedEntry entry = new ParsedEntry(this, null);
                        entry.id = idGenerator.next();
                        entry.kind = type;
                        entry.ready = false;
                        entry.label = path;
                        entry.payload = null;
                        entry.result = null;
                        entry.callback = null;
                        // Only kinds 100, 101 and 102 keep the caller's bytes, which the worker
                        // turns into a sprite, an entry or an archive; every other kind ignores
                        // the payload argument.
                        switch (type) {
                        case 102:
                        case 101:
                        case 100:
                                entry.payload = payload;
                                break;
                        }

                        pending.addElement(entry);
                        dirty = true;
                        return entry.id;
                }
        }

        /**
         * For an id of zero or more it is true only once the worker has set ready and the entry is
         * still filed. It is false while the request sits in pending and after get or the worker
         * removes the entry; kinds 100 to 103 remove theirs straight after the work. An id of -2
         * asks whether the callback batch is empty, and requests still in pending are not counted
         * there.
         */
        public final boolean isReady(int requestId) {
                if (requestId >= 0) {
                        ParsedEntry entry;
                        if ((entry = ((ParsedEntry) requestsById.get(new Integer(requestId)))) != null) {
                                return entry.ready;
                        }
                        return false;
                } else if (requestId == -2) {
                        // Callback kinds 110 and 111 go to callbackIds and run as a batch; all other
                        // kinds are processed one per loop in submit order.
                        return callbackIds.size() > 0 ? false : true;
                } else {
                        return false;
                }
        }

        // Registers the requests submitted since the loader thread's last loop, so get and isReady
        // find them at once
        public final void prepare(int requestId) {
                // The id is not used; every pending request is filed.
                flushPending();
        }

        /**
         * Gives the label only while the entry is filed, and null after get or the worker removes
         * it.
         */
        public final String getRequestName(int requestId) {
                ParsedEntry entry;
                if ((entry = ((ParsedEntry) requestsById.get(new Integer(requestId)))) != null) {
                        return entry.label;
                }
                return null;
        }

        /**
         * ready is not checked: the entry is removed whatever its state, so a later isReady or get
         * for this id finds nothing. Kinds 1 and 2 return the ResourceManager lookup and kind 0
         * the file bytes. Any other kind, including 3, 4, 6 and 7, returns null.
         */
        public final Object get(int requestId) {
                ParsedEntry entry;
                if ((entry = ((ParsedEntry) requestsById.get(new Integer(requestId)))) == null) {
                        return null;
                } else {
                        requestsById.remove(new Integer(requestId));
                        switch (entry.kind) {
                        case 2:
                        case 1:
                                return entry.result;
                        case 0:
                                return entry.payload;
                        default:
                                return null;
                        }
                }
        }

        private void flushPending() {
                if (!dirty) {
                        return;
                }
                // Example: pending holding A of kind 0, B of kind 110 and C of kind 100 puts A
                // then C on ordered, B on callbackIds with its label in idsByName, and all three
                // in requestsById.
                synchronized (pending) {
                        for (int i = 0; i < pending.size(); i++) {
                                ParsedEntry entry = (ParsedEntry) pending.elementAt(i);
                                switch (entry.kind) {
                                case 111:
                                case 110:
                                        callbackIds.addElement(new Integer(entry.id));
                                        if (entry.kind == 110) {
                                                idsByName.put(entry.label, new Integer(entry.id));
                                        }
                                        break;
                                default:
                                        ordered.addElement(new Integer(entry.id));
                                        break;
                                }
                                requestsById.put(new Integer(entry.id), entry);
                        }
                        pending.removeAllElements();
                        dirty = false;
                }
        }

        public final void run() {
                int idleTicks = 0;

                while (GameMidlet.running) {
                        // While paused with fewer than three ordered requests, idleTicks cycles 1,
                        // 2, 0. Two loops out of three sleep 80 ms and skip all work, so the
                        // loader runs at a third of its rate.
                        if (AppContext.paused && ordered.size() < 3) {
                                idleTicks = (idleTicks < 2) ? idleTicks + 1 : 0;
                                if (idleTicks != 0) {
                                        try {
                                                Thread.sleep(80L);
                                        } catch (Exception e) {
                                                // ignore
                                        }
                                        continue;
                                }
                        }

                        try {
                                if (mainQueue.size() > 0) {
                                        // hand one queued command to the game
                                        Command2 cmd = (Command2) mainQueue.elementAt(0);
                                        mainQueue.removeElementAt(0);
                                        GameMidlet.instance.onEvent(cmd);
                                }

                                // Filing runs before the ordered head is taken, so requests
                                // submitted since the last loop are worked in the same pass.
                                flushPending();

                                synchronized (ordered) {
                                        if (ordered.size() > 0) {
                                                Integer idObj = ((Integer) ordered.firstElement());
                                                ParsedEntry entry = ((ParsedEntry) requestsById.get(idObj));
                                                // The head is removed before its work, so a request whose
                                                // work throws is not run again and does not hold up the rest.
                                                ordered.removeElementAt(0);

                                                // A kind with no case is still removed from ordered
                                                // and is never marked ready.
                                                switch (entry.kind) {
                                                case 103:
                                                        byte[] data;

                                                        // A file missing from fileStore starts a download
                                                        // instead of being stored through Audio.persist.
                                                        if ((data = AppContext.fileStore.readBytes(entry.label)) == null) {
                                                                DownloadQueue.startDownload(entry.label);
                                                        } else {
                                                                Audio.persist(entry.label, -1, data);
                                                        }
                                                        // Kinds that store their result elsewhere drop their
                                                        // own entry, so isReady reports false for them
                                                        // afterwards.
                                                        requestsById.remove(idObj);
                                                        entry.ready = true;
                                                        break;
                                                // Builds the scene's TileMap2 from scene.map, then
                                                // clears scene.map and rebuilds the scene. The entry
                                                // stays filed, so isReady reports true until get,
                                                // which returns null for this kind.
                                                case 6:
                                                        try {
                                                                Scene scene;

                                                                scene = GameMidlet.instance.getScene();
                                                                scene.data = new TileMap2(scene.map);
                                                                scene.columns = scene.data.columns;
                                                                scene.map = null;
                                                                flushPending();
                                                                scene.rebuild();
                                                                entry.ready = true;
                                                        } catch (Exception e) {
                                                                // a map that fails still counts as done, so no
                                                                // caller waits for it
                                                                e.printStackTrace();
                                                                entry.ready = true;
                                                        }
                                                        break;
                                                case 100:
                                                        // The sprite is built from the payload kept by load
                                                        // and stored in ResourceManager under its label.
                                                        entry.result = new AnimatedSprite(entry.payload);
                                                        ResourceManager.put(entry.label,
                                                                        ((AnimatedSprite) entry.result));
                                                        requestsById.remove(idObj);
                                                        entry.ready = true;
                                                        break;
                                                case 7:
                                                        GameMidlet.instance.getScene().rebuild();
                                                        entry.ready = true;
                                                        break;
                                                case 102:
                                                        ResourceArchive2 archive;
                                                        archive = new ResourceArchive2();
                                                        archive.load(entry.label, entry.payload);
                                                        ResourceManager.putMap(entry.label, archive);
                                                        requestsById.remove(idObj);
                                                        entry.ready = true;
                                                        break;
                                                case 2:
                                                        entry.result = ResourceManager.get(entry.label, true);
                                                        entry.ready = true;
                                                        break;
                                                case 101:
                                                        ResourceManager.putEntry(entry.label, (Sprite.load(entry.label, entry.payload)));
                                                        requestsById.remove(idObj);
                                                        entry.ready = true;
                                                        break;
                                                // Does no work. Because ordered is worked head
                                                // first, its becoming ready shows that every ordered
                                                // request submitted before it has been worked.
                                                case 4:
                                                        entry.ready = true;
                                                        break;
                                                case 3:
                                                        int done;
                                                        Session session;

                                                        // After loading the label through CommandRunner, the
                                                        // script export gets the stored label object and the
                                                        // load result. It runs while holding the vm's
                                                        // monitor, so it does not run alongside other code
                                                        // that locks the same vm.
                                                        done = CommandRunner.load(entry.label, (byte) 0);
                                                        if ((session = GameMidlet.instance.getScene().session) != null) {
                                                                synchronized (session.vm) {
                                                                        session.vm.callExport(
                                                                                        "LoadEtfEnd1",
                                                                                        (new int[] { EtfVm.storeObject(entry.label),
                                                                                                        done }));
                                                                }
                                                        }
                                                        entry.ready = true;
                                                        break;
                                                case 0:
                                                        // Bytes read here are what get returns for kind 0;
                                                        // they are null when fileStore has no such file.
                                                        entry.payload = AppContext.fileStore.readBytes(entry.label);
                                                        entry.ready = true;
                                                        break;
                                                case 1:
                                                        entry.result = ResourceManager.get(entry.label, false);
                                                        entry.ready = true;
                                                        break;
                                                }
                                        }
                                }

                                // Callbacks wait while the scene is not ready. Otherwise the
                                // thread sleeps 20 ms when ordered work remains and 80 ms when
                                // there is none, with no sleep after a batch.
                                if (callbackIds.size() > 0 && GameMidlet.instance.getScene().ready) {
                                        // under the lock flush takes, so the two never run one batch at once
                                        synchronized (ordered) {
                                                runDoneCallbacks();
                                        }
                                } else if (ordered.size() > 0) {
                                        Thread.sleep(20L);
                                } else {
                                        Thread.sleep(80L);
                                }
                        } catch (Exception ex) {
                        }
                }
        }

        /**
         * Callers hold the ordered lock. The count is fixed at entry, and each kind 110 or 111
         * entry is removed from requestsById once its callback returns. isReady on such an id
         * reports false afterwards, so -2 is the way to wait for the batch.
         */
        private void runDoneCallbacks() {
                for (int i = 0, n = callbackIds.size(); i < n; i++) {
                        Integer idObj = (Integer) callbackIds.elementAt(i);
                        ParsedEntry entry = ((ParsedEntry) requestsById.get(idObj));
                        switch (entry.kind) {
                        case 111:
                                ResourceCallback callback;

                                callback = (ResourceCallback) entry.callback;
                                // The length field carries the flag: 1 passes true, and 0 or any
                                // other value passes false.
                                callback.onResult(entry.length == 1);
                                requestsById.remove(idObj);
                                entry.ready = true;
                                break;
                        case 110:
                                callback = (ResourceCallback) entry.callback;
                                // The callback receives the label, payload and length exactly as
                                // enqueueCallbackRequest stored them.
                                callback.onComplete(entry.label, entry.payload, entry.length);
                                requestsById.remove(idObj);
                                entry.ready = true;
                                break;
                        }
                }
                // Caching is switched on again after every batch, and all name links are cleared
                // with the batch.
                AppContext.resources.setCaching(true);
                callbackIds.removeAllElements();
                idsByName.clear();
        }
}
