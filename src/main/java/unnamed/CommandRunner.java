/*
 * Keeps the loaded script sessions in an id-keyed Buffer whose array order acts as a stack, with
 * the last entry treated as the top. load builds a session at once from cached or stored image
 * bytes, or records a pending load and sets loadState until putRawData supplies the bytes and tick
 * hands them to finishLoad. storeLoaded loads any missing imports before the session that needs
 * them. While no load is pending, tick updates visible sessions from the top down and routes input
 * and script events to type 1 sessions with no attached session above them. paint draws from the
 * topmost attached type 1 session upward, and dispatchMessage offers messages top down, while
 * activeCount is kept by hand alongside entries.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class CommandRunner {

    /**
     * Sessions keyed by their Integer id. Every loop here reads toArray with index 0 as the bottom
     * and the last index as the top.
     */
    private static Buffer entries = new Buffer();
    /**
     * -1 while idle. load sets it to 1 when a name has no bytes, and checkIdle returns it to -1
     * once pendingLoads is empty; while it is 1, tick only ages the pending loads.
     */
    public static byte loadState = -1;
    /**
     * Name to Pair of the id reserved by load and the System.currentTimeMillis time of the
     * request; tick drops entries 60 seconds old or older.
     */
    private static Hashtable pendingLoads = new Hashtable();
    /**
     * Objects given to post, kept by name until takeExtra removes them.
     */
    private static Hashtable extras = new Hashtable();
    /**
     * Decoded image bytes for names in GameConfig.cacheTable, so a later load of the same name
     * skips storage and Base64 decoding.
     */
    private static Hashtable rawData = new Hashtable();
    private static IdGenerator idCounter = new IdGenerator();
    /**
     * Name of the session that reset leaves unclosed.
     */
    private static String currentKey = null;
    /**
     * Number of sessions for which shouldRun(true) held when they were put, raised and lowered by
     * hand in activate, removeEntry and storeLoaded and read by isIdle(true).
     */
    public static int activeCount;
    /**
     * Bytes from putRawData that wait here for the next tick.
     */
    private static Hashtable pendingData = new Hashtable();

    /**
     * Closes every session except the one named currentKey and the type 2 ones, then closes and
     * removes the type 2 sessions in a second pass, and finally empties every store, the counter
     * and the VM modules.
     */
    public static void reset() {
        final Object[] entriesArr;
        if ((entriesArr = CommandRunner.entries.toArray()) != null) {
            for (int counter = 0; counter < entriesArr.length; ++counter) {
                final Session session;
                if (!(session = (Session) entriesArr[counter]).name.equals(CommandRunner.currentKey) && session.type != 2) {
                    session.close();
                }
            }
            for (int counter = 0; counter < entriesArr.length; ++counter) {
                final Session session;
                if ((session = (Session) entriesArr[counter]).type == 2) {
                    session.close();
                    CommandRunner.entries.remove(session.id);
                }
            }
        }
        CommandRunner.pendingLoads.clear();
        CommandRunner.entries.clear();
        CommandRunner.activeCount = 0;
        CommandRunner.rawData.clear();
        EtfVm.clearModules();
    }

    public static void setCurrentKey(final String currentKey) {
        CommandRunner.currentKey = currentKey;
    }

    /**
     * Brings the topmost session of that name to the top by removing and re-putting it, and
     * unknown names are ignored. removeEntry takes it out of activeCount, and the counter is
     * raised again if it should run.
     */
    public static void activate(final String name) {
        final Session session;
        if ((session = findTop(name)) == null) {
            return;
        }
        removeEntry(session.id);
        CommandRunner.entries.put(session.id, session);
        if (session.shouldRun(true)) {
            ++CommandRunner.activeCount;
        }
    }

    /**
     * True when no attached (non-detached) session lies above the given one, and also when the
     * session is not in entries. Example: for entries A, B detached, C, A gets false because of C,
     * while C gets true.
     */
    public static boolean isLastReady(final Session session) {
        boolean found = false;
        for (int i = CommandRunner.entries.items.size(), j = 0; j < i; ++j) {
            final Session entry;
            if ((entry = (Session) CommandRunner.entries.valueAt(j)) == session) {
                found = true;
            }
            else if (found && !entry.detached) {
                return false;
            }
        }
        return true;
    }

    /**
     * The id must be present, because the looked-up session is used without a null check.
     * activeCount drops only if the session should run and is visible.
     */
    static void removeEntry(final Integer id) {
        final Session session;
        if ((session = (Session) CommandRunner.entries.get(id)).shouldRun(true) && session.visible) {
            --CommandRunner.activeCount;
        }
        CommandRunner.entries.remove(id);
    }

    public static void tick() {
        // Bytes delivered since the last tick are finished first, which can empty pendingLoads and
        // set loadState back to -1 before the check below.
        if (CommandRunner.pendingData.size() > 0) {
            final Enumeration keys = CommandRunner.pendingData.keys();
            while (keys.hasMoreElements()) {
                final String name = (String) keys.nextElement();
                finishLoad(name, (byte[]) CommandRunner.pendingData.get(name));
            }
            CommandRunner.pendingData.clear();
        }
        // While loads are pending, sessions are not ticked. Requests 60000 ms old or older are
        // dropped, and checkIdle ends the loading state once none remain; example: a request made
        // at t=1000 is dropped by the first tick at or after t=61000.
        if (CommandRunner.loadState == 1) {
            final Enumeration keys = CommandRunner.pendingLoads.keys();
            final Hashtable stillPending = new Hashtable();
            while (keys.hasMoreElements()) {
                final String name = (String) keys.nextElement();
                final Pair pair = (Pair) CommandRunner.pendingLoads.get(name);
                if (System.currentTimeMillis() - pair.second < 60000L) {
                    stillPending.put(name, pair);
                }
            }
            CommandRunner.pendingLoads = stillPending;
            checkIdle();
            return;
        }
        final int count = CommandRunner.entries.items.size();
        if (CommandRunner.loadState == -1 && count != 0) {
            final Object[] entriesArr = CommandRunner.entries.toArray();
            // The walk uses the snapshot, so closing a session during it does not disturb the
            // iteration.
            for (int i = count - 1; i >= 0; --i) {
                final Session session = (Session) entriesArr[i];
                if (!session.visible) {
                    continue;
                }
                switch (session.type) {
                    case 0: {
                        // Type 0 sessions only update.
                        session.update();
                        continue;
                    }
                    case 1: {
                        session.update();
                        // Only a type 1 session with no attached session above it takes events and
                        // runs phase 3.
                        if (isLastReady(session)) {
                            if (!session.disposed && session.vm != null) {
                                if (session.items != null && session.items.size() > 0) {
                                    // findStart gives the lowest item index that takes input.
                                    // Groups are tried from the last item down to it, and an
                                    // accepting group that is a stopper ends the search for the
                                    // current event.
                                    final int start = session.findStart(3);
                                    final EventQueue inputEvents = GameContext.getInstance().getInputEvents();
                                    if (start != -1) {
                                        final int eventCount = inputEvents.size();
                                        final int itemCount = session.items.size();
                                        for (int k = 0; k < eventCount; ++k) {
                                            final Entity event = inputEvents.get(k);
                                            for (int m = itemCount - 1; m >= start; --m) {
                                                final Group group;
                                                if ((group = (Group) session.items.elementAt(m)).accepts()) {
                                                    final Slot slot;
                                                    if ((slot = group.toEvent(event)) != null) {
                                                        session.events.addElement(slot);
                                                    }
                                                    if (group.isStopper()) {
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (!session.events.isEmpty()) {
                                        session.dispatch(3);
                                    }
                                    final EventQueue scriptEvents;
                                    if ((scriptEvents = GameContext.getInstance().getScriptEvents()).size() > 0 && start != -1) {
                                        final int eventCount = scriptEvents.size();
                                        final int itemCount = session.items.size();
                                        for (int k = 0; k < eventCount; ++k) {
                                            final Entity event = scriptEvents.get(k);
                                            for (int m = itemCount - 1; m >= start; --m) {
                                                final Group group;
                                                if ((group = (Group) session.items.elementAt(m)).accepts()) {
                                                    final Slot slot;
                                                    if ((slot = group.toEvent(event)) != null) {
                                                        session.events.addElement(slot);
                                                    }
                                                    if (group.isStopper()) {
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (!session.events.isEmpty()) {
                                        session.dispatch(3);
                                    }
                                    // The script events are cleared only when the session had
                                    // items.
                                    scriptEvents.clear();
                                }
                                session.vm.run(3);
                            }
                            // An active session takes the input: clearing InputState and the input
                            // events here keeps the sessions below from seeing it, except in debug
                            // mode.
                            if (session.active && !Settings.debugMode) {
                                InputState.clearAll();
                                GameContext.getInstance().getInputEvents().clear();
                            }
                        }
                        // A disposed session is closed during its tick, which takes it off the stack.
                        if (session.disposed) {
                            session.close();
                        }
                        continue;
                    }
                    default:
                        continue;
                }
            }
            // Input events left after the walk are discarded so the next frame does not see them.
            GameContext.getInstance().getInputEvents().clear();
        }
    }

    public static Object takeExtra(final String key) {
        return CommandRunner.extras.remove(key);
    }

    /**
     * Stores obj for the script to fetch with takeExtra, with a null obj storing nothing, then
     * loads name as type 1 and returns the reserved id.
     */
    public static int post(final String name, final Object obj) {
        if (obj != null) {
            CommandRunner.extras.put(name, obj);
        }
        return load(name, (byte) 1);
    }

    public static Session getEntry(final int id) {
        return (Session) CommandRunner.entries.get(new Integer(id));
    }

    /**
     * Returns the bottommost session with this name, where findTop returns the topmost; both give
     * null when none matches.
     */
    public static Session findEntry(final String name) {
        final Object[] array = CommandRunner.entries.toArray();
        for (int i = 0; i < array.length; ++i) {
            if (((Session) array[i]).name.equals(name)) {
                return (Session) array[i];
            }
        }
        return null;
    }

    private static Session findTop(final String name) {
        final Object[] array = CommandRunner.entries.toArray();
        for (int i = array.length - 1; i >= 0; --i) {
            if (((Session) array[i]).name.equals(name)) {
                return (Session) array[i];
            }
        }
        return null;
    }

    /**
     * Reserves an id first, so one is spent even when the load is deferred or fails. A loaded
     * session of the same name, the bottommost one, is disposed and closed before the replacement
     * is built.
     */
    public static int load(final String name, final byte type) {
        int needsDecode = 0;
        final Session session = findEntry(name);
        final int nextId = CommandRunner.idCounter.next();
        if (session != null && session.loaded) {
            session.disposed = true;
            session.close();
        }
        byte[] bytes;
        // Cached bytes are already decoded, while bytes read from storage still need Base64
        // decoding, which needsDecode records.
        if ((bytes = (byte[]) CommandRunner.rawData.get(name)) == null) {
            bytes = AppContext.storage.readBytes(name + ".etf");
            needsDecode = 1;
        }
        // Missing bytes make the load pending under the reserved id. Only a request that finds
        // loadState idle raises it and enqueues the fetch timer, so later misses just join
        // pendingLoads.
        if (bytes == null) {
            CommandRunner.pendingLoads.put(name, new Pair(nextId, System.currentTimeMillis()));
            Audio.preload(name + ".etf");
            if (CommandRunner.loadState == -1) {
                CommandRunner.loadState = 1;
                Timers.enqueue(3, EtfVm.allocObject(null, name), true);
            }
        }
        else {
            try {
                if (needsDecode != 0) {
                    bytes = Base64Codec.decode(bytes);
                }
                // Types other than 0 and 1 store nothing. Decode or store errors are reported, and
                // the id is still returned.
                switch (type) {
                    case 0: {
                        storeLoaded(nextId, name, bytes, (byte) 0);
                        break;
                    }
                    case 1: {
                        storeLoaded(nextId, name, bytes, (byte) 1);
                        break;
                    }
                }
            }
            catch (final Exception ex) {
                ex.printStackTrace();
            }
        }
        return nextId;
    }

    /**
     * Only queues the bytes; tick passes them to finishLoad on its next call.
     */
    public static void putRawData(final String key, final byte[] value) {
        CommandRunner.pendingData.put(key, value);
    }

    /**
     * Stores the bytes as type 1 under the id that load reserved and enqueues timer 4 with that
     * id. A name with no pending load, or a decode or store failure, throws inside the try and is
     * swallowed, leaving nothing stored; checkIdle runs in every case.
     */
    private static void finishLoad(final String name, final byte[] bytes) {
        try {
            final Pair pending;
            storeLoaded((pending = (Pair) CommandRunner.pendingLoads.remove(name)).first, name, Base64Codec.decode(bytes), (byte) 1);
            Timers.enqueue(4, pending.first, false);
        }
        catch (final Exception ex) {}
        checkIdle();
    }

    private static void checkIdle() {
        // Once no load is pending, returns to idle and enqueues timer 2.
        if (CommandRunner.pendingLoads.size() == 0) {
            CommandRunner.loadState = -1;
            Timers.enqueue(2, 0, false);
        }
    }

    private static void storeLoaded(final int id, final String name, final byte[] data, final byte mode) throws IOException {
        if (GameConfig.cacheTable.containsKey(name)) {
            CommandRunner.rawData.put(name, data);
        }
        // This VM is used here only to parse the image and read its import list.
        final EtfVm vm = GameMidlet.instance.createVm(null);
        vm.parseImage(data);
        // Each import not yet present by name is read from storage, decoded and stored first as
        // type 2 with a fresh id. This puts imports before the session that needs them, and their
        // own imports go through the same recursion.
        for (int i = 0; i < vm.imports.length; ++i) {
            String importName;
            if (findEntry(importName = vm.imports[i]) == null) {
                final byte[] importData = AppContext.storage.readBytes(importName + ".etf");
                storeLoaded(CommandRunner.idCounter.next(), importName, Base64Codec.decode(importData), (byte) 2);
            }
        }
        final Session session;
        (session = new Session(name, data, mode)).id = new Integer(id);
        // Type 2 import sessions skip run(0).
        if (mode != 2) {
            session.vm.run(0);
        }
        CommandRunner.entries.put(session.id, session);
        if (session.shouldRun(true)) {
            ++CommandRunner.activeCount;
        }
        // Only type 1 loads send opcode 32.
        if (mode == 1) {
            Network.sendOpcode(32);
        }
    }

    // Takes the session being closed off the stack, so it no longer holds back or swallows the
    // input of the sessions below it, and drops its Timers registrations
    public static void unregister(final Integer id) {
        // Unknown ids are ignored.
        final Session session;
        if ((session = (Session) CommandRunner.entries.get(id)) != null) {
            Timers.unregisterFromAll(session);
            removeEntry(id);
        }
    }

    /**
     * Closes and removes the topmost session of that name, and does nothing when none matches.
     */
    public static void unload(final String name) {
        final Session session;
        if ((session = findTop(name)) != null) {
            session.close();
            CommandRunner.entries.remove(session.id);
        }
    }

    /**
     * Offers the message to the sessions from the top down.
     */
    public static void dispatchMessage(final Command2 message) {
        final Object[] array;
        if ((array = CommandRunner.entries.toArray()) == null) {
            return;
        }
        // A session that sets message.handled stops delivery to the sessions below it.
        for (int i = array.length - 1; i >= 0; --i) {
            ((Session) array[i]).handleInput(message);
            if (message.handled) {
                break;
            }
        }
    }

    /**
     * Paints from the topmost attached type 1 session up to the top, skipping everything below it,
     * and starts at index 0 when there is no such session. Example: for A type 0, B type 1
     * attached and C type 1 detached, the scan stops at B and paints B and then C.
     */
    public static void paint(final Graphics graphics) {
        final int n = CommandRunner.entries.items.size();
        int i = n - 1;
        final Object[] array = CommandRunner.entries.toArray();
        Session top;
        // find the topmost attached overlay; painting starts there
        for (; i >= 0 && (top = (Session) array[i]) != null; --i) {
            if (!top.detached && top.type == 1) {
                break;
            }
        }
        if (i < 0) {
            i = 0;
        }
        for (; i < n; ++i) {
            final Session session;
            if ((session = (Session) array[i]).type == 1) {
                if (!session.disposed && session.vm != null && session.visible) {
                    int start;
                    // Items are dispatched from findStart(4) upward, the opposite of input order.
                    // Each accepting group is selected and reset if it is not valid before phase 4
                    // is dispatched.
                    if (session.items != null && session.items.size() > 0 && (start = session.findStart(4)) != -1) {
                        final int l = session.items.size();
                        for (int k = start; k < l; ++k) {
                            Group group;
                            if ((group = (Group) session.items.elementAt(k)).accepts()) {
                                session.selectList(group, 4);
                                if (!group.isValid()) {
                                    group.reset();
                                }
                                session.dispatch(4);
                            }
                        }
                    }
                    session.vm.run(4);
                }
            }
            else if (session.type == 0) {
                session.vm.run(4);
            }
        }
    }

    /**
     * Marks type 1 sessions disposed from the top down. With n equal to 1 the walk stops at the
     * given session, leaving it and those below it untouched, and any other n marks every type 1
     * session.
     */
    public static void deferOthers(final Session session, final int n) {
        final Object[] array;
        if ((array = CommandRunner.entries.toArray()) == null) {
            return;
        }
        for (int i = array.length - 1; i >= 0; --i) {
            final Session entry;
            if ((entry = (Session) array[i]).type == 1) {
                if (n == 1 && entry == session) {
                    break;
                }
                entry.disposed = true;
            }
        }
    }

    /**
     * Only marks the session; tick closes a disposed visible type 1 session when it reaches it.
     */
    public static void deferEntry(final int n) {
        final Session session;
        if ((session = getEntry(n)) != null) {
            session.disposed = true;
        }
    }

    public static void deferByName(final String name) {
        final Session session;
        if ((session = findEntry(name)) != null) {
            session.disposed = true;
        }
    }

    /**
     * True for a non-disposed session or a pending load of that name. Only the bottommost session
     * of that name is checked.
     */
    public static boolean isLoaded(final String name) {
        final Session session;
        if ((session = findEntry(name)) != null && session.name.equals(name) && !session.disposed) {
            return true;
        }
        if (CommandRunner.pendingLoads.containsKey(name)) {
            return true;
        }
        return false;
    }

    public static boolean isIdle(final boolean useCounter) {
        // With useCounter true the active counter answers instead of asking each session.
        if (useCounter) {
            if (CommandRunner.activeCount <= 0) {
                return true;
            }
            return false;
        }
        else {
            // Asks each session with shouldRun(false), and any session that should run makes the
            // result false.
            final Object[] array;
            if ((array = CommandRunner.entries.toArray()) != null) {
                for (int i = 0; i < array.length; ++i) {
                    if (((Session) array[i]).shouldRun(useCounter)) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * Hands out the entries Buffer itself, so callers see and can change the live stack.
     */
    public static Buffer getEntries() {
        return CommandRunner.entries;
    }

    /**
     * True when any visible type 1 session has at least one item; empty entries give false.
     */
    public static boolean hasActiveOverlay() {
        boolean found = false;
        final int size = CommandRunner.entries.items.size() - 1;
        final Object[] array = CommandRunner.entries.toArray();
        for (int i = size; i >= 0; --i) {
            Session session;
            if ((session = (Session) array[i]).getType() == 1 && session.items != null && session.items.size() > 0 && session.visible) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Returns the topmost type 1 session without checking visible, or null when there is none.
     */
    public static Session getTopVisible() {
        final int size = CommandRunner.entries.items.size() - 1;
        final Object[] array = CommandRunner.entries.toArray();
        for (int i = size; i >= 0; --i) {
            final Session session;
            if ((session = (Session) array[i]).type == 1) {
                return session;
            }
        }
        return null;
    }

    public static int nextId() {
        return CommandRunner.idCounter.next();
    }
}
