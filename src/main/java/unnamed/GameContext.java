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
    public final void attachWidget(Session vm, Widget2 ui) {
        int menuId = scene.next();
        ui.setTag(menuId);
        if (ui != null) vm.widgets.put(new Integer(ui.getTag()), ui);
        if (null != null) {
            int menuType = (ui.getType());
            ui.setClip((Clip) (((Hashtable) null).get(new Integer(menuType))));
        }
    }

    public final void detachWidget(Session vm, Widget2 m_) {
        if (m_.isContainer()) {
            // Always takes child 0. Each pass removes that child, through its own parent link or
            // the removeChild below, so the loop ends when the group is empty.
            for (GroupElement component = (GroupElement) m_; 0 < component.childCount();) {
                Widget2 mi = component.getChild(0);
                detachWidget(vm, mi);
                if (mi.getParent() == null) component.removeChild(mi);
            }

        }
        m_.releasePointer();
        Group mi;
        if ((mi = m_.findRoot()) != null) {
            // Clears the group's pending frame only if it is this widget, then resets the group.
            if ((mi.pendingFrame) == m_)
                (mi).pendingFrame = (null);
            mi.reset();
        }
        GroupElement mi2;
        if ((mi2 = m_.getParent()) != null) mi2.removeChild(m_);
        // Slot 33 holds a callback. It is cleared before the call so a re-entrant detach cannot
        // run it twice.
        int on = m_.getFlag(33);
        int menuMenu = EtfVm.allocObject(vm.vm, m_.state);
        if (on != 0 && (menuMenu) != 0) {
            int[] args = new int[1];
            args[0] = menuMenu;
            m_.setFlag(33, 0);
            vm.vm.callIndex(on, args);
        }
        // The reference from allocObject is released whether or not the callback ran.
        vm.vm.release(menuMenu);
        if (m_ != null) {
            vm.items.removeElement(m_);
            vm.widgets.remove(new Integer(m_.getTag()));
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
    public static Widget2 findWidget(Session vm, int obj) {
        int[] menuIdx = null;
        if ((obj) != 0) {
            menuIdx = (int[]) vm.vm.resolveObject(obj);
            if ((menuIdx) != null)
                return (Widget2) vm.widgets.get(new Integer(menuIdx[1]));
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
    public final void updateScroll(Placement plc) {
        Profiler l = plc.position;
        int oldX = (viewOffset.x);
        int oldY = (viewOffset.y);
        scrollPosition.x = oldX;
        scrollPosition.y = oldY;
        int newX = (l.x);
        int newY = (l.y);
        viewOffset.x = newX;
        viewOffset.y = newY;
    }

    public final Profiler getViewOffset() {
        return viewOffset;
    }
}
