/*
 * Keeps one shared context per program: the current Graphics, input and script event queues, an id
 * generator and the current and previous pointer positions. Widgets are attached to a Session's
 * widgets table under freshly generated tags. Detaching works recursively through containers,
 * notifies the script VM through the callback kept in flag 33, and removes the widget from the
 * session. findWidget maps a VM object handle back to a widget through the tag stored in its
 * descriptor.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class GameContext {

    private IdGenerator idGenerator;
    private Graphics graphics;
    private EventQueue inputEvents;
    private EventQueue scriptEvents;
    private ResourceCache idMapping;
    private static GameContext instance;
    private Profiler previousPointerPosition;
    private Profiler pointerPosition;

    /**
     * Creates the single instance on first use.
     */
    public static GameContext getInstance() {
        if (instance == null) instance = new GameContext();
        return instance;
    }

    private GameContext() {
        idGenerator = new IdGenerator();
        idMapping = new ResourceCache();
        previousPointerPosition = new Profiler(0, 0);
        previousPointerPosition.x = 0;
        previousPointerPosition.y = 0;
        pointerPosition = new Profiler(0, 0);
        pointerPosition.x = 0;
        pointerPosition.y = 0;
        this.graphics = null;
        this.idGenerator = new IdGenerator();
        this.inputEvents = new EventQueue();
        this.scriptEvents = new EventQueue();
        idMapping = new ResourceCache();
    }

    /**
     * Gives the widget a fresh id as its tag and registers it in the session's widgets under that
     * tag.
     */
    public final void attachWidget(Session session, Widget2 widget) {
        widget.setTag(idGenerator.next());
        if (widget != null) session.widgets.put(new Integer(widget.getTag()), widget);
        if (null != null) {
            widget.setClip((Clip) (((Hashtable) null).get(new Integer(widget.getType()))));
        }
    }

    /**
     * Detaches children before the parent, always taking child 0. The loop ends only when each
     * pass removes that child from this container.
     */
    public final void detachWidget(Session session, Widget2 widget) {
        if (widget.isContainer()) {
            for (GroupElement component = (GroupElement) widget; 0 < component.childCount();) {
                Widget2 child = component.getChild(0);
                detachWidget(session, child);
                if (child.getParent() == null) component.removeChild(child);
            }

        }
        widget.releaseFocus();
        Group root;
        // Resets the widget's root group, clearing its pending frame only when that frame is this
        // widget.
        if ((root = widget.findRoot()) != null) {
            // Clears the group's pending frame only if it is this widget, then resets the group.
            if ((root.pendingFrame) == widget)
                (root).pendingFrame = (null);
            root.reset();
        }
        GroupElement parent;
        if ((parent = widget.getParent()) != null) parent.removeChild(widget);
        // Flag 33 holds a VM callback index. It is cleared before the call so that a later detach
        // does not run it again. The callback runs only when both the index and the allocated
        // state handle are nonzero, and the handle is released either way.
        int callback = widget.getFlag(33);
        int argsHandle = EtfVm.allocObject(session.vm, widget.state);
        if (callback != 0 && (argsHandle) != 0) {
            int[] args = new int[1];
            args[0] = argsHandle;
            widget.setFlag(33, 0);
            session.vm.callIndex(callback, args);
        }
        session.vm.release(argsHandle);
        // Removes the widget from the item list and from the widgets table by its tag.
        if (widget != null) {
            session.items.removeElement(widget);
            session.widgets.remove(new Integer(widget.getTag()));
        }
    }

    public final EventQueue getInputEvents() {
        return inputEvents;
    }

    public final EventQueue getScriptEvents() {
        return scriptEvents;
    }

    /**
     * A handle of 0, an unresolvable handle or an unregistered tag gives null. Element 1 of the
     * resolved descriptor is the widget's tag.
     */
    public static Widget2 findWidget(Session session, int obj) {
        int[] descriptor = null;
        if ((obj) != 0) {
            descriptor = (int[]) session.vm.resolveObject(obj);
            if ((descriptor) != null)
                return (Widget2) session.widgets.get(new Integer(descriptor[1]));
        }
        return null;
    }

    public final Graphics getGraphics() {
        return graphics;
    }

    public final void setGraphics(Graphics g) {
        if (this.graphics == g) return;
        this.graphics = g;
    }

    /**
     * Keeps the previous pointer position in previousPointerPosition before taking the new position, so
     * both are available.
     */
    public final void trackPointer(Placement placement) {
        Profiler position = placement.position;
        previousPointerPosition.x = pointerPosition.x;
        previousPointerPosition.y = pointerPosition.y;
        pointerPosition.x = position.x;
        pointerPosition.y = position.y;
    }

    /**
     * Returns the live object, which trackPointer updates in place, so a caller that keeps the
     * reference sees later moves.
     */
    public final Profiler getPointerPosition() {
        return pointerPosition;
    }
}
