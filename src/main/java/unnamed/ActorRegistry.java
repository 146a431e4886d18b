package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class ActorRegistry {

	public static Vector activeActors = new Vector();
	public static Vector pendingActors = new Vector();
	private static Hashtable actorsById = new Hashtable();

	public static void clearAll() {
		actorsById.clear();
		activeActors.removeAllElements();
	}

	/**
	 * Pending actors that can close are removed first; the rest stay pending. Then every active
	 * actor is updated.
	 */
	public static void update() {

		int n = pendingActors.size();
		if (n != 0) {
			Widget w;
			Vector toBeRemoved = new Vector();
			Vector toBePending = new Vector();

			// split pending actors into those that can be removed now and those that stay pending
			for (int i = 0; i < n; i++) {
				w = (Widget) pendingActors.elementAt(i);
				// Removal is deferred to a second list, so the pending list is never changed while
				// it is being scanned.
				if (w.canClose()) toBeRemoved.addElement(w);
				else toBePending.addElement(w);
			}
			n = toBeRemoved.size();
			for (int i = 0; i < n; i++) {
				removeActor((Widget) toBeRemoved.elementAt(i));
			}
			pendingActors = toBePending;
		}

		// The size is re-read on every pass, so actors registered during tick are updated in
		// this same pass.
		for (int i = 0; i < activeActors.size(); i++) {
			Widget w = (Widget) activeActors.elementAt(i);
			w.tick();
		}

	}

	public static Widget findActor(final int guid) {
		return (Widget) actorsById.get(new Integer(guid));
	}

	public static void addPending(Widget w) {
		if (w == null) return;
		pendingActors.addElement(w);
	}

	/**
	 * The actor is detached from its parent and its children first, then dropped from the active
	 * list and the id map. Its store is flushed only when it has data.
	 */
	public static void removeActor(Widget w) {
		if (w == null) return;
		
		// first remove from parent node, if there
		if (w.parent != null) {
			w.parent.removeChild(w);
		}
		
		w.removeAllChildren();
		
		activeActors.removeElement(w);
		actorsById.remove(new Integer(w.getId()));
		if (w.getData() != null) AppContext.fileStore.flush();
		w.clearChildren();
	}
	
	public static void registerActor(Widget actor) {
		activeActors.addElement(actor);
		actorsById.put(new Integer(actor.getId()), actor);
	}
}
