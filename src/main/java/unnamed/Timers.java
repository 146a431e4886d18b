/*
 * Keyed event queue with handler Sessions registered per key. Each event is an int triple of key,
 * arg and custom flag. When the flag is 1, the arg's low 16 bits are a heap pointer released
 * through EtfVm.heapFree whenever the event is dropped or its arg replaced. dispatchPending runs,
 * for each event, the vm of every Session registered under its key. While they run, handlers can
 * read the head with peekKey and peekArg, replace its arg, or pull events with removeByKey.
 * currentKey links removeByKey to the dispatch loop so that the remaining handlers for that key
 * are skipped.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Timers {

  private static Vector queue = new Vector();
  // marks the end of the events queued before the current dispatch pass
  private static final Byte sentinel = new Byte((byte)0);

  private static Hashtable handlersById = new Hashtable();

  private static int currentKey = -1;

  public static void dispatchPending() {
    // Events enqueued during dispatch land after the sentinel and wait for the next call.
    queue.addElement(sentinel);
    while (queue.size() > 0) {
      Object head = queue.elementAt(0);
      if (head == sentinel) {
        queue.removeElementAt(0);
        return;
      }
      int[] event = (int[])head;
      int key = event[0];
      Vector handlers = (Vector)handlersById.get(new Integer(key));
      if (handlers != null) {
        // Cleared before the handlers run, so only a removeByKey made during this event stops the
        // loop.
        currentKey = -1;
        int size = handlers.size();
        // size is read once, so a Session registered during the loop is not run for this event.
        for (int idx = 0; idx < size; idx++) {

          Session session = (Session)handlers.elementAt(idx);
          if (key == currentKey) {
            currentKey = -1;
            break;
          }

          if (session.vm != null) {
            session.vm.run(6);
          }
        }
        // A handler that took the event off the queue (removeByKey) has freed it already; the
        // next event must stay.
        if (queue.isEmpty() || queue.elementAt(0) != event) {
          continue;
        }

        // The heap arg is freed only after all handlers ran. The event itself is removed below.
        if (event[2] == 1) {
          int heapPtr = event[1];
          EtfVm.heapFree(heapPtr & 0xFFFF);
        }
      } else if (event[2] == 1) {
        int heapPtr = event[1];
        EtfVm.heapFree(heapPtr & 0xFFFF);
      }

      if (queue.size() > 0) {
        queue.removeElementAt(0);
      }
    }
  }

  public static void register(int key, Session session) {
    // Lists are created lazily and allow duplicates, so a Session registered twice runs twice per
    // event.
    Vector handlers = (Vector)handlersById.get(new Integer(key));
    if (handlers == null) {
      handlers = new Vector();
      handlersById.put(new Integer(key), handlers);
    }

    handlers.addElement(session);
  }

  public static void enqueue(int key, int arg, boolean custom) {
    int[] event = new int[] {key, arg, (custom ? 1 : 0)};
    queue.addElement(event);
  }

  /**
   * Removes only the first matching event from the head and frees its custom arg. currentKey is
   * set even when nothing matches.
   */
  public static void removeByKey(int key) {
    currentKey = key;
    Object ev;
    for (int idx = 0; idx < queue.size(); idx++) {
      ev = queue.elementAt(idx);
      if (ev != sentinel) {
        int[] event = (int[])ev;
        int eventKey = event[0];
        if (eventKey == key) {
          queue.removeElementAt(idx);
          int heapPtr;
          if (event[2] == 1) {
            heapPtr = event[1];
            EtfVm.heapFree(heapPtr & 0xFFFF);
          }
          return;
        }

      }
    }
  }

  private static boolean hasHead() {
    // The sentinel exists only during dispatch, so outside it any event counts as the head.
    return queue.size() > 0 && queue.elementAt(0) != sentinel;
  }

  public static int peekArg() {
    return !hasHead() ? 0 : ((int[])queue.elementAt(0))[1];
  }

  public static int peekKey() {
    // 123456789 is what callers get when no event is at the head.
    return !hasHead() ? 123456789 : ((int[])queue.elementAt(0))[0];
  }

  public static void setHeadArg(int value) {
    if (!hasHead()) return;
    int[] ev = (int[])queue.elementAt(0);

    // The old heap arg is freed but the custom flag stays, so the new value is freed in turn when
    // the event is dropped.
    if (ev[2] == 1) {
      int heapPtr = ev[1];
      EtfVm.heapFree(heapPtr & 0xFFFF);
    }

    ev[1] = value;
  }

  public static void unregister(int key, Session session) {
    Vector handlers = (Vector)handlersById.get(new Integer(key));
    if (handlers == null) return;

    // Removes one registration only, the last one. A list left empty stays in the table.
    for (int idx = handlers.size() - 1; idx >= 0; idx--) {
      if (handlers.elementAt(idx) == session) {
        handlers.removeElementAt(idx);
        return;
      }
    }
  }

  /**
   * Drops one registration of the session under every key.
   */
  public static void unregisterFromAll(Session session) {
    Enumeration keys = handlersById.keys();
    int key;
    while (keys.hasMoreElements()) {
      key = ((Integer)keys.nextElement()).intValue();
      unregister(key, session);
    }
  }

  public static void clearAll() {
    handlersById.clear();
    queue.removeAllElements();
  }
}
