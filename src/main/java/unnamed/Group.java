/*
 * A widget container that turns input entities into events aimed at its widgets, and gathers
 * descendants into lists by purpose. toEvent sends sized entities to the current frame in the
 * FrameHolder and sends pointer placements to the child under the point. It keeps a pressed widget
 * in pendingFrame so that a later release or move can stay with it. The four collect methods walk
 * a subtree and fill one vector each, chosen by a widget flag. reset sets the four collected
 * booleans to false and swaps non-empty vectors for new ones.
 */
package unnamed;

import java.util.Vector;

public final class Group extends GroupElement {
    public Vector messageWidgets;
    public Vector tickWidgets;
    public Vector paintWidgets;
    public Vector detachWidgets;
    /**
     * Widget hit by the last 144 placement, cleared on 160; if its state[47] is set, later
     * releases and moves go to it.
     */
    Widget2 pendingFrame;
    public boolean messageWidgetsCollected;
    public boolean tickWidgetsCollected;
    public boolean paintWidgetsCollected;
    public boolean detachWidgetsCollected;

    public Group(Session session, int[] bounds, String text) {
        super(session, bounds, text);
        // getFrame and toEvent read the current frame from this FrameHolder, and toEvent also sets
        // its pending widget.
        hitTester = new FrameHolder();
        setKind(WIDGET_TYPE_GROUP);
        messageWidgetsCollected = false;
        tickWidgetsCollected = false;
        paintWidgetsCollected = false;
        detachWidgetsCollected = false;
        messageWidgets = new Vector();
        tickWidgets = new Vector();
        paintWidgets = new Vector();
        detachWidgets = new Vector();
        pendingFrame = null;
    }

    public final Widget2 getFrame() {
        return hitTester.getCurrent();
    }

    /**
     * computeAbsolutePosition fills in Widget2.tmpOffset, and the hit test uses coordinates
     * relative to it.
     */
    public final Widget2 findAt(int x, int y) {
        computeAbsolutePosition(Widget2.tmpOffset);
        return findChildAt(x - Widget2.tmpOffset.x, y - Widget2.tmpOffset.y);
    }

    public final boolean isStopper() {
        return getFlag(50) != 0;
    }

    public final Slot toEvent(Entity e) {
        // Kind bit 8 marks a SizedWidget; its width and height go into a PointerEvent for the
        // current frame, and with no current frame the result is null.
        if (e != null && (e.getKind() & 8) != 0) {
            SizedWidget sizedWidget = (SizedWidget) e;
            int w = sizedWidget.getWidth();
            int h = sizedWidget.getHeight();
            Widget2 frame = hitTester.getCurrent();
            if (frame == null) {
                return null;
            }
            int kind = sizedWidget.getKind();
            // Kind 9 maps to event type 9 and kind 10 maps to type 11; any other kind yields null.
            switch (kind) {
                case 9:
                    return new PointerEvent(9, frame, w, h);
                case 10:
                    return new PointerEvent(11, frame, w, h);
                default:
                    return null;
            }
        } else if (e != null && (e.getKind() & 128) != 0) {
            Placement placement = (Placement) e;
            Profiler pos = placement.position;
            Widget2 targetWidget = null;
            int eventType = 0;
            int kind = placement.getKind();
            switch (kind) {
                // A 144 press hits the widget under the point and stores it both here and as the
                // holder's pending widget, which setPending may refuse if it is inactive.
                case 144:
                    targetWidget = findAt(pos.x, pos.y);
                    eventType = 144;
                    pendingFrame = targetWidget;
                    hitTester.setPending(targetWidget);
                    break;
                case 160:
                    targetWidget = findAt(pos.x, pos.y);
                    eventType = 160;
                    // If the pressed widget has state[47] set, the 160 release goes to it even
                    // when the pointer is no longer over it.
                    if (pendingFrame != null && pendingFrame.state[47] != 0) {
                        targetWidget = pendingFrame;
                    }
                    hitTester.setPending(null);
                    pendingFrame = null;
                    break;
                case 176:
                    // A held widget with state[47] set turns a 176 move into a 192 event sent to
                    // it, wherever the pointer is.
                    if (pendingFrame != null && pendingFrame.state[47] != 0) {
                        targetWidget = pendingFrame;
                        eventType = 192;
                        break;
                    }
                    // moving without a held frame only updates the pending frame
                    hitTester.setPending(findAt(pos.x, pos.y));
                    break;
            }
            // With no target, as on a miss, on a plain move or on an unknown kind, eventType stays
            // 0 and null is returned.
            FramedWidget framedWidget = null;
            if (targetWidget != null) {
                framedWidget = new FramedWidget(eventType, targetWidget, pos.x, pos.y);
            }
            // trackPointer runs for every placement, including those that produce no event.
            GameContext.getInstance().trackPointer(placement);
            return framedWidget;
        } else {
            return null;
        }
    }

    public final void reset() {
        messageWidgetsCollected = false;
        tickWidgetsCollected = false;
        paintWidgetsCollected = false;
        detachWidgetsCollected = false;
        // Non-empty vectors are replaced rather than emptied, so a vector handed out earlier keeps
        // its contents.
        if (messageWidgets.size() > 0) {
            messageWidgets = new Vector();
        }
        if (tickWidgets.size() > 0) {
            tickWidgets = new Vector();
        }
        if (paintWidgets.size() > 0) {
            paintWidgets = new Vector();
        }
        if (detachWidgets.size() > 0) {
            detachWidgets = new Vector();
        }
    }

    public final void collectTickWidgets(Widget2 child) {
        // An inactive widget drops its whole subtree. Children are added before their parent, so
        // the tick list is in post-order.
        if (!child.isActive()) {
            return;
        }
        if (child.isContainer()) {
            GroupElement container = (GroupElement) child;
            int size = container.childCount();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    Widget2 grandChild = container.getChild(i);
                    collectTickWidgets(grandChild);
                }
            }
        }
        if (child.getFlag(29) != 0) {
            tickWidgets.addElement(child);
        }
    }

    public final void collectPaintWidgets(Widget2 child) {
        // Here the parent is added before its children (pre-order), the reverse of the tick list;
        // inactive subtrees are still skipped.
        if (!child.isActive()) {
            return;
        }
        if (child.getFlag(31) != 0) {
            paintWidgets.addElement(child);
        }
        if (child.isContainer()) {
            GroupElement container = (GroupElement) child;
            int size = container.childCount();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    Widget2 grandChild = container.getChild(i);
                    collectPaintWidgets(grandChild);
                }
            }
        }
    }

    /**
     * Unlike the tick and paint lists, this traverses inactive widgets too.
     */
    public final void collectMessageWidgets(Widget2 child) {
        // Post-order: descendants with flag 32 are added before this widget.
        if (child.isContainer()) {
            GroupElement container = (GroupElement) child;
            int size = container.childCount();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    Widget2 grandChild = container.getChild(i);
                    collectMessageWidgets(grandChild);
                }
            }
        }
        if (child.getFlag(32) != 0) {
            messageWidgets.addElement(child);
        }
    }

    public final void collectDetachWidgets(Widget2 child) {
        // Same post-order walk as the message list, inactive widgets included, selecting flag 33.
        if (child.isContainer()) {
            GroupElement container = (GroupElement) child;
            int size = container.childCount();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    Widget2 grandChild = container.getChild(i);
                    collectDetachWidgets(grandChild);
                }
            }
        }
        if (child.getFlag(33) != 0) {
            detachWidgets.addElement(child);
        }
    }
}
