package unnamed;

/**
 * Base of the layouts a GroupElement places its children with: the gaps between children and the
 * steps the container calls.
 */
public abstract class Layout {
    // horizontal and vertical gap between neighbouring children
    public short hgap;
    public short vgap;

    public final int getHgap() {
        return hgap;
    }

    public final void setHgap(int gap) {
        // Cut to short, so values beyond its range wrap.
        hgap = (short) gap;
    }

    public abstract void layoutContainer(GroupElement container);

    public abstract Dimensions preferredSize(GroupElement container);

    /** The layout as script values: Integers and the children's state arrays. */
    public abstract Object[] exportState(GroupElement container);

    /**
     * Hooks that GroupElement calls after its child list changes. By default they do nothing.
     */
    public void onChildAdded(Widget2 child, int index) {
    }

    public void onChildRemoved(Widget2 child) {
    }
}
