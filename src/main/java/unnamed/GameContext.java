package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class GameContext {

    private IdGenerator scene;
    private Graphics graphics;
    private EventQueue primaryView;
    private EventQueue secondaryView;
    private ResourceCache idMapping;
    private static GameContext instance;
    private Profiler scrollPosition;
    private Profiler viewOffset;

    /**
     * Lazily creates the single shared instance on first use.
     */
    public static GameContext getInstance() {
        if (instance == null) instance = new GameContext();
        return instance;
    }

    private GameContext() {
        scene = new IdGenerator();
        idMapping = new ResourceCache();
        scrollPosition = new Profiler(0, 0);
        scrollPosition.x = 0;
        scrollPosition.y = 0;
        viewOffset = new Profiler(0, 0);
        viewOffset.x = 0;
        viewOffset.y = 0;
        this.graphics = null;
        this.scene = new IdGenerator();
        this.primaryView = new EventQueue();
        this.secondaryView = new EventQueue();
        idMapping = new ResourceCache();
    }

    /**
     * Gives the widget a fresh id as its tag and registers it in the session's widgets under that
     * tag.
     */
    public final void attachWidget(Session session, Widget2 widget) {
        int tag = scene.next();
        widget.setTag(tag);
        if (widget != null) session.widgets.put(new Integer(widget.getTag()), widget);
        if (null != null) {
            int type = (widget.getType());
            widget.setClip((Clip) (((Hashtable) null).get(new Integer(type))));
        }
    }

    public final void detachWidget(Session session, Widget2 widget) {
        if (widget.isContainer()) {
            // Always takes child 0. Each pass removes that child, through its own parent link or
            // the removeChild below, so the loop ends when the group is empty.
            for (GroupElement component = (GroupElement) widget; 0 < component.childCount();) {
                Widget2 child = component.getChild(0);
                detachWidget(session, child);
                if (child.getParent() == null) component.removeChild(child);
            }

        }
        widget.releasePointer();
        Group root;
        if ((root = widget.findRoot()) != null) {
            // Clears the group's pending frame only if it is this widget, then resets the group.
            if ((root.pendingFrame) == widget)
                (root).pendingFrame = (null);
            root.reset();
        }
        GroupElement parent;
        if ((parent = widget.getParent()) != null) parent.removeChild(widget);
        // Slot 33 holds a callback. It is cleared before the call so a re-entrant detach cannot
        // run it twice.
        int callback = widget.getFlag(33);
        int argsHandle = EtfVm.allocObject(session.vm, widget.state);
        if (callback != 0 && (argsHandle) != 0) {
            int[] args = new int[1];
            args[0] = argsHandle;
            widget.setFlag(33, 0);
            session.vm.callIndex(callback, args);
        }
        // The reference from allocObject is released whether or not the callback ran.
        session.vm.release(argsHandle);
        if (widget != null) {
            session.items.removeElement(widget);
            session.widgets.remove(new Integer(widget.getTag()));
        }
    }

    public final EventQueue getPrimaryView() {
        return primaryView;
    }

    public final EventQueue getSecondaryView() {
        return secondaryView;
    }

    /**
     * Returns null for obj 0 or an unresolved object. Element 1 of the resolved array is the tag
     * used as the handler key.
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
     * Keeps the previous view offset in scrollPosition before taking the new position, so both are
     * available.
     */
    public final void updateScroll(Placement placement) {
        Profiler position = placement.position;
        int oldX = (viewOffset.x);
        int oldY = (viewOffset.y);
        scrollPosition.x = oldX;
        scrollPosition.y = oldY;
        int newX = (position.x);
        int newY = (position.y);
        viewOffset.x = newX;
        viewOffset.y = newY;
    }

    public final Profiler getViewOffset() {
        return viewOffset;
    }
}
