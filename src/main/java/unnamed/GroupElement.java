package unnamed;

import java.util.Vector;

/**
 * A widget that holds child widgets, in paint order, and places them with its Layout.
 */
public class GroupElement extends Widget2 {
  private Vector children = new Vector();
  private Layout layout;
  private Dimensions contentSize = new Dimensions();
  private boolean scrollable;

  /**
   * name is not kept.
   */
  public GroupElement(Session owner, int[] state, String name) {
    super(owner, state);
  }

  public final int childCount() {
    return children.size();
  }

  /**
   * Null for an index outside the children.
   */
  public final Widget2 getChild(int i) {
    if (i < 0 || i >= children.size()) return null;
    return (Widget2) children.elementAt(i);
  }

  /**
   * Inserts the child at index, or appends it for an index outside 0..childCount, taking it from
   * its old parent first. The child gets this container's hit tester.
   */
  public final void addElement(Widget2 child, int index) {
    // The child is removed from its old parent first, so re-adding a child of this container moves
    // it, and index then counts the list without it.
    if (child.getParent() != null) child.getParent().removeChild(child);
    // A negative or too large index appends. For example, with 3 children, index 7 becomes 3.
    if (index < 0 || index > children.size()) index = children.size();
    children.insertElementAt(child, index);
    child.setParent(this);
    child.setHitTester(hitTester);
    if (layout != null) layout.onChildAdded(child, index);
    changed();
  }

  public final void removeChild(Widget2 child) {
    // A widget that is not a child is ignored, with no layout call and no invalidate.
    if (!children.removeElement(child)) return;
    child.setHitTester(null);
    child.setParent(null);
    if (layout != null) layout.onChildRemoved(child);
    changed();
  }

  // the layout is redone on the next validate, and the root group recollects its lists
  private void changed() {
    invalidate();
    Group root = findRoot();
    if (root != null) root.reset();
  }

  /** Moves the child to the end, where it is painted last and hit first. */
  public final void bringToFront(Widget2 child) {
    // Does nothing for a widget that is not a child.
    if (children.removeElement(child)) {
      children.addElement(child);
      changed();
    }
  }

  public final void sendToBack(Widget2 child) {
    if (children.removeElement(child)) {
      children.insertElementAt(child, 0);
      changed();
    }
  }

  /**
   * The topmost shown and active widget at (x, y), relative to this widget's absolute position,
   * searched down through nested containers; null when no child is there.
   */
  public final Widget2 findChildAt(int x, int y) {
    // Border and padding are removed first, because child positions are measured from the content
    // area.
    x -= getBorderLeft() + getPaddingLeft();
    y -= getBorderTop() + getPaddingTop();
    // The search runs from the end, so the topmost of overlapping children wins. The first child
    // hit ends the search, even when a nested container finds nothing inside it.
    for (int i = children.size() - 1; i >= 0; i--) {
      Widget2 child = getChild(i);
      // cx and cy are the point in the child's own coordinates.
      int cx = x - child.getX() - child.getOffsetX();
      int cy = y - child.getY() - child.getOffsetY();
      if (child.accepts() && cx >= 0 && cy >= 0 && cx < child.getWidth() && cy < child.getHeight()) {
        Widget2 hit = child.isContainer() ? ((GroupElement) child).findChildAt(cx, cy) : null;
        return hit != null ? hit : child;
      }
    }
    return null;
  }

  public final Layout getLayout() {
    return layout;
  }

  public final void setLayout(Layout layout) {
    this.layout = layout;
    invalidate();
  }

  /** Writes the padding slots that getPadding* read. */
  public final void setPadding(Rect padding) {
    setFlag(PADDING_LEFT, padding.left);
    setFlag(PADDING_RIGHT, padding.right);
    setFlag(PADDING_TOP, padding.top);
    setFlag(PADDING_BOTTOM, padding.bottom);
    invalidate();
  }

  public Dimensions getPreferredSize() {
    if (layout == null) return super.getPreferredSize();
    return layout.preferredSize(this);
  }

  /** The size of the content, which a layout uses when the container's own size is unset. */
  public final void setContentSize(int width, int height) {
    // Both values are cut to short.
    contentSize = new Dimensions((short) width, (short) height);
    invalidate();
  }

  public final Dimensions getContentSize() {
    return contentSize;
  }

  /** The layout's description for scripts, null without a layout. */
  public final Object[] getElements() {
    return layout == null ? null : layout.exportState(this);
  }

  public final void setScrollable(boolean scrollable) {
    this.scrollable = scrollable;
  }

  /**
   * Scrolls a scrollable container so the child is inside its content area: along x for axis 16
   * (a row, as in LinearLayout), along y otherwise. Every child gets the same scroll offset.
   */
  public final void scrollTo(Widget2 child, int axis) {
    // Nothing scrolls unless the container is scrollable and the widget is its direct child.
    if (!scrollable || child.getParent() != this) return;
    boolean row = axis == 16;
    int slot = row ? SCROLL_OFFSET_X : SCROLL_OFFSET_Y;
    int pos = row ? child.getX() : child.getY();
    int size = row ? child.getWidth() : child.getHeight();
    int area = row ? getWidth() - getBorderLeft() - getBorderRight() - getPaddingLeft() - getPaddingRight()
        : getHeight() - getBorderTop() - getBorderBottom() - getPaddingTop() - getPaddingBottom();
    // Starts from the scroll this child already has.
    int scroll = child.getFlag(slot);
    // Scrolls only as far as needed. For example, area 100 with a child at 80, size 30 and scroll
    // 0 gives scroll -10, so its far edge meets the area's edge.
    if (pos + scroll < 0) scroll = -pos;
    else if (pos + size + scroll > area) scroll = area - pos - size;
    for (int i = 0; i < children.size(); i++) {
      getChild(i).setFlag(slot, scroll);
    }
    applyLayout();
  }

  /** Forgets the cached absolute positions below this container, after its children moved. */
  public final void applyLayout() {
    for (int i = 0; i < children.size(); i++) {
      Widget2 child = getChild(i);
      child.clearCachedAbsolute(0, 0);
      if (child.isContainer()) ((GroupElement) child).applyLayout();
    }
  }

  /** Lays the children out, then validates as any widget does. */
  public void validate() {
    // The layout runs first, so applyLayout clears positions cached before the children moved. The
    // superclass validates last.
    if (layout != null) layout.layoutContainer(this);
    applyLayout();
    super.validate();
  }

  public boolean isContainer() {
    return true;
  }

  /** The children share the tester, so the widgets of one group share one focus. */
  public void setHitTester(FrameHolder tester) {
    super.setHitTester(tester);
    for (int i = 0; i < children.size(); i++) {
      getChild(i).setHitTester(tester);
    }
  }
}
