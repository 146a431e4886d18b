/*
 * Base UI widget whose properties all live in one int array indexed by the constants below, with
 * flags stored as 0 or 1. Two caches use -1 for unset: CACHED_WIDTH and CACHED_HEIGHT for the
 * preferred size, and ABS_X and ABS_Y for the absolute position. VALIDATED_FLAG says whether the
 * caches may be used. invalidate clears it up the parent chain, and validate or
 * computeAbsolutePosition fills the position again. paint runs the optional painter, then draws
 * the fill and border at the absolute position. Focus and drag state come from the hitTester, and
 * changes to visibility or enabled state make the root Group reset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Widget2 {

  // indices into the state array
  private static final int WIDGET_TAG = 1;
  private static final int WIDGET_TYPE = 2;
  static final int X = 3;
  static final int Y = 4;
  static final int WIDTH = 5;
  static final int HEIGHT = 6;
  private static final int DIRTY_FLAG = 7;
  private static final int SELECTED_FLAG = 8;
  private static final int PRESSED_FLAG = 9;
  static final int VALIDATED_FLAG = 10;
  private static final int VISIBLE_FLAG = 11;
  private static final int NEEDS_PAINT_FLAG = 12;
  private static final int ENABLED_FLAG = 13;
  /**
   * Insets serve as border thickness when painting and, together with padding, shrink the content
   * area.
   */
  static final int INSET_LEFT = 15;
  static final int INSET_TOP = 16;
  static final int INSET_RIGHT = 17;
  static final int INSET_BOTTOM = 18;
  static final int PADDING_LEFT = 19;
  static final int PADDING_RIGHT = 20;
  static final int PADDING_TOP = 21;
  static final int PADDING_BOTTOM = 22;
  private static final int CACHED_WIDTH = 23;
  private static final int CACHED_HEIGHT = 24;
  static final int FILL_COLOR = 25;
  static final int TEXT_COLOR = 26;
  private static final int DIRTY_BORDER_COLOR = 27;
  private static final int SELECTED_BORDER_COLOR = 28;
  /**
   * Cached absolute position, valid only while VALIDATED_FLAG is set.
   */
  private static final int ABS_X = 43;
  private static final int ABS_Y = 44;
  /**
   * Scroll offsets shift this widget's own absolute position and, through accumulatePosition,
   * every descendant's.
   */
  static final int SCROLL_OFFSET_X = 45;
  static final int SCROLL_OFFSET_Y = 46;

  private static final int WIDGET_TYPE_BASE = 0;
  /**
   * findRoot casts to Group only for this type value.
   */
  static final int WIDGET_TYPE_GROUP = 17;
  
  /**
   * The array must hold at least 48 slots, because the constructor writes index 47.
   */
  public int[] state;
  public Session owner;
  protected FrameHolder hitTester;

  private GroupElement parent;
  private Clip clip;
  private CellRenderer painter;

  public static boolean legacyBounds = false;
  public static Rect2 tmpRect = new Rect2(0, 0, 0, 0);
  /**
   * One scratch point shared by every widget, so each position computation overwrites the last.
   */
  public static Profiler tmpOffset = new Profiler(0, 0);
  public static Rect2 scratchRect = new Rect2(0, 0, 0, 0);

  /**
   * Adopts the caller's array. VALIDATED_FLAG is not written, so the widget's first validity comes
   * from the array's contents.
   */
  public Widget2(Session owner, int[] state) {
    this.owner = owner;
    this.state = state;
    this.state[WIDGET_TYPE] = WIDGET_TYPE_BASE;
    this.state[WIDGET_TAG] = -1;
    this.state[CACHED_WIDTH] = this.state[CACHED_HEIGHT] = -1;
    this.state[ABS_X] = this.state[ABS_Y] = -1;
    this.state[NEEDS_PAINT_FLAG] = 1;
    this.state[VISIBLE_FLAG] = 1;
    this.state[ENABLED_FLAG] = 1;
    this.state[47] = 0;
    this.hitTester = null;
    this.parent = null;
    this.clip = null;
  }

  /**
   * Leaves state null; copy assigns the array right after.
   */
  public Widget2() {
  }

  public final boolean isValid() {
    return state[VALIDATED_FLAG] != 0;
  }

  public final void setCachedSize(int width, int height) {
    setCachedWidth(width);
    setCachedHeight(height);
  }

  public final GroupElement getParent() {
    return parent;
  }

  public final Dimensions getSize() {
    // Both values are narrowed to short, so ints beyond the short range wrap.
    return new Dimensions((short)state[WIDTH], getHeight());
  }

  public final void setSize(int width, int height) {
    short currentWidth = 0, currentHeight = 0;
    currentWidth = (short)state[WIDTH];
    currentHeight = getHeight();

    // Compares the short views. Only a real change clears both caches and invalidates.
    if (currentWidth != width || currentHeight != height) {
      state[WIDTH] = width;
      state[CACHED_WIDTH] = -1;
      state[HEIGHT] = height;
      state[CACHED_HEIGHT] = -1;
      state[ABS_X] = state[ABS_Y] = -1;
      invalidate();
    }
  }

  public final int getOffsetX() {
    return state[SCROLL_OFFSET_X];
  }

  public final int getOffsetY() {
    return state[SCROLL_OFFSET_Y];
  }

  /**
   * ABS_X and ABS_Y are kept, but invalidate clears the validated flag, and that makes
   * computeAbsolutePosition recompute them.
   */
  public final void setBounds(int x, int y, int width, int height) {
    state[WIDTH] = width;
    state[HEIGHT] = height;
    state[X] = x;
    state[Y] = y;
    state[CACHED_HEIGHT] = -1;
    state[CACHED_WIDTH] = -1;
    invalidate();
  }

  public final Rect2 getBounds() {
    return new Rect2(
        state[X], state[Y],
        state[WIDTH], state[HEIGHT]
    );
  }

  /**
   * Content area inside inset and padding; width 100 with inset 2 and padding 3 on each side gives
   * left 5 and width 90.
   */
  public final void fillInnerBounds(Rect2 r) {
    r.left = state[INSET_LEFT] + state[PADDING_LEFT];
    r.top = state[INSET_TOP] + state[PADDING_TOP];
    r.width = state[WIDTH] - (r.left + state[INSET_RIGHT] + state[PADDING_RIGHT]);
    r.height = state[HEIGHT] - (r.top + state[INSET_BOTTOM] + state[PADDING_BOTTOM]);
  }

  public final void resetDirty(boolean clear) {
    state[DIRTY_FLAG] = 0;
  }

  public final boolean isDirty() {
    return state[DIRTY_FLAG] != 0;
  }

  public final boolean isPressed() {
    return state[PRESSED_FLAG] != 0;
  }

  public final boolean isSelected() {
    return state[SELECTED_FLAG] != 0;
  }

  public final void setPainter(CellRenderer painter) {
    this.painter = painter;
  }

  public final void paint(Graphics g) {
    // isShown checks every ancestor, so a widget under a hidden parent paints nothing. An invalid
    // widget is validated before drawing.
    if (!isShown()) return;
    if (!isValid()) validate();

    if (painter != null) {
      painter.paint(this, g);
    }

    if (clip != null) {
      // draws background and border at the cached absolute position
      computeAbsolutePosition(tmpOffset);

      Dimensions dims = getSize();
      int left = state[INSET_LEFT];
      int top = state[INSET_TOP];
      int right = state[INSET_RIGHT];
      int bottom = state[INSET_BOTTOM];

      if (isSelected()) {
        FontUtils.fillArgbRect(g, state[FILL_COLOR], tmpOffset.x, tmpOffset.y, dims.width, dims.height);
      }

      boolean paintBorder = false;
      int borderColor = 0;
      if (isDirty()) {
        borderColor = state[DIRTY_BORDER_COLOR];
        paintBorder = true;
      }
      // As in drawContent, only a pressed widget that has the focus or is under a drag takes the
      // selected border color. Checked after the dirty case, so it overrides the dirty color.
      if (isPressed() && (isFocused() || isDragOver())) {
        borderColor = state[SELECTED_BORDER_COLOR];
        paintBorder = true;
      }

      if (paintBorder) {
        g.setColor(borderColor);
        // The four strips are top, left, bottom and right, each as thick as the matching inset.
        // They overlap at the corners.
        g.fillRect(tmpOffset.x, tmpOffset.y, dims.width, top);
        g.fillRect(tmpOffset.x, tmpOffset.y, left, dims.height);
        g.fillRect(tmpOffset.x, tmpOffset.y + dims.height - bottom, dims.width, bottom);
        g.fillRect(tmpOffset.x + dims.width - right, tmpOffset.y, right, dims.height);
      }
    } else {
      drawContent(g);
    }
  }

  /**
   * Does the same fill and border drawing as paint's clip branch. It is not final, so subclasses
   * may replace it.
   */
  public void drawContent(Graphics g) {
    tmpOffset.x = 0;
    tmpOffset.y = 0;
    computeAbsolutePosition(tmpOffset);

    Dimensions dims = getSize();
    int left = state[INSET_LEFT];
    int top = state[INSET_TOP];
    int right = state[INSET_RIGHT];
    int bottom = state[INSET_BOTTOM];

    if (isSelected()) {
      FontUtils.fillArgbRect(g, state[FILL_COLOR], tmpOffset.x, tmpOffset.y, dims.width, dims.height);
    }
    
    boolean paintBorder = false;
    int borderColor = 0;
    if (isDirty()) {
      borderColor = state[DIRTY_BORDER_COLOR];
      paintBorder = true;
    }
    if (isPressed() && (isFocused() || isDragOver())) {
      borderColor = state[SELECTED_BORDER_COLOR];
      paintBorder = true;
    }

    if (paintBorder) {
      g.setColor(borderColor);
      g.fillRect(tmpOffset.x, tmpOffset.y, dims.width, top);
      g.fillRect(tmpOffset.x, tmpOffset.y, left, dims.height);
      g.fillRect(tmpOffset.x, tmpOffset.y + dims.height - bottom, dims.width, bottom);
      g.fillRect(tmpOffset.x + dims.width - right, tmpOffset.y, right, dims.height);
    }
  }

  public final void invalidate() {
    // Returns at once when already invalid, so the walk up the chain stops at the first invalid
    // ancestor.
    if (state[VALIDATED_FLAG] == 0) return;

    state[VALIDATED_FLAG] = 0;
    if (parent != null && parent.state[VALIDATED_FLAG] != 0) {
      parent.invalidate();
    }
  }

  public void validate() {
    // Runs before the flag is set, so an invalid widget always gets a fresh absolute position.
    // Only this widget's own position is updated, not its children's.
    if (state[ABS_X] == -1 || state[ABS_Y] == -1 || !isValid()) {
      computeAbsolutePosition(tmpOffset);
    }
    state[VALIDATED_FLAG] = 1;
  }

  public void onChange(boolean a1, boolean a2) {
  }

  /**
   * CACHED_WIDTH and CACHED_HEIGHT hold the preferred width and height; -1 in either forces
   * recomputation.
   */
  public Dimensions getPreferredSize() {
    if (isValid() && getCachedWidth() != -1 && getCachedHeight() != -1) {
      return new Dimensions(getCachedWidth(), getCachedHeight());
    }

    Dimensions dim;
    if (clip != null && (dim = new Dimensions((short)-1, (short)-1)).width != -1 && dim.height != -1) {
      setCachedSize(dim.width, dim.height);
      return dim;
    }
    // With no usable cache, the current width and height are cached and returned as the preferred
    // size.
    setCachedSize(state[WIDTH], state[HEIGHT]);
    return new Dimensions((short)state[WIDTH], (short)state[HEIGHT]);
  }

  public final int getBorderLeft() {
    return state[INSET_LEFT];
  }

  public final int getBorderTop() {
    return state[INSET_TOP];
  }

  public final int getBorderRight() {
    return state[INSET_RIGHT];
  }

  public final int getBorderBottom() {
    return state[INSET_BOTTOM];
  }

  public final int getPaddingLeft() {
    return state[PADDING_LEFT];
  }

  public final int getPaddingTop() {
    return state[PADDING_TOP];
  }

  public final int getPaddingRight() {
    return state[PADDING_RIGHT];
  }

  public final int getPaddingBottom() {
    return state[PADDING_BOTTOM];
  }

  public final void markNeedsPaint(boolean v) {
    state[NEEDS_PAINT_FLAG] = 1;
  }

  public final boolean accepts() {
    // Requires the needs-paint flag, visibility up the whole chain, and the enabled flag.
    // requestFocus depends on this.
    return state[NEEDS_PAINT_FLAG] != 0 && isShown() && isActive();
  }

  public final boolean isFocused() {
    // With no hit tester a widget is never focused or a drag target.
    if (hitTester != null) {
      return hitTester.isFocused(this);
    }
    return false;
  }

  public final boolean isDragOver() {
    if (hitTester != null) {
      return hitTester.isDragTarget(this);
    }
    return false;
  }

  public final boolean isActive() {
    return state[ENABLED_FLAG] != 0;
  }

  /**
   * Sets the enabled flag; the root group recollects its lists, which skip inactive widgets.
   */
  public final void setActive(boolean active) {
    state[ENABLED_FLAG] = active ? 1 : 0;
    Group root = findRoot();
    if (root != null) root.reset();
  }

  /** Sets the flag that isSelected reads: the background is filled with the fill color. */
  public final void setFilled(boolean filled) {
    state[SELECTED_FLAG] = filled ? 1 : 0;
  }

  /** Sets slot 47: a pressed widget keeps the pointer and gets its release and drags. */
  public final void setSelectable(boolean capture) {
    state[47] = capture ? 1 : 0;
  }

  /**
   * Releases the focus before hiding so the hit tester keeps no hidden widget. Compares against
   * the widget's own flag, so hiding under a hidden ancestor still clears it. The root relayout
   * runs even when nothing changed.
   */
  public final void setVisible(boolean visible) {
    if (!visible && isFocused()) {
      hitTester.release();
    }

    boolean shown = state[VISIBLE_FLAG] != 0;
    if (shown != visible) {
      state[VISIBLE_FLAG] = visible ? 1 : 0;
      invalidate();
    }

    Group root = findRoot();
    if (root != null) root.reset();
  }

  public final boolean isShown() {
    if (parent == null) {
      return state[VISIBLE_FLAG] != 0;
    } else {
      return state[VISIBLE_FLAG] != 0 && parent.isShown();
    }
  }

  public boolean isContainer() {
    return false;
  }

  public final Group findRoot() {
    // A Group returns itself even when it has a parent. Otherwise the topmost ancestor is returned
    // if it is a Group, and null if it is not or if there is no parent.
    if (WIDGET_TYPE_GROUP == state[WIDGET_TYPE]) {
      return (Group)this;
    }

    Widget2 result = null;
    for (Widget2 current = parent; current != null; current = current.parent) {
      result = current;
    }

    if (result != null && WIDGET_TYPE_GROUP == result.state[WIDGET_TYPE]) {
      return (Group)result;
    }

    return null;
  }

  public final int getTextColor() {
    return state[TEXT_COLOR];
  }

  public final int getFillColor() {
    return state[FILL_COLOR];
  }

  public final void clearCachedAbsolute(int a, int b) {
    state[ABS_X] = -1;
    state[ABS_Y] = -1;
  }

  /**
   * -1 means unset, so a real absolute coordinate of -1 is always recomputed. Example: a root
   * parent at (10,20) with inset 2, padding 3 and scroll 0, and a child at x 5 with scroll 0, gives
   * 10+2+3+5 = 20.
   */
  public final void computeAbsolutePosition(Profiler p) {
    if (isValid() && state[ABS_X] != -1 && state[ABS_Y] != -1) {
      p.x = state[ABS_X];
      p.y = state[ABS_Y];
    } else {
      p.x = state[X];
      p.y = state[Y];
      if (parent != null) {
        parent.accumulatePosition(p);
      }
      // The widget's own scroll offset is added after all of its ancestors' contributions.
      p.x += state[SCROLL_OFFSET_X];
      p.y += state[SCROLL_OFFSET_Y];
      state[ABS_X] = p.x;
      state[ABS_Y] = p.y;
    }
  }

  /**
   * Recurses to the root first, then adds each ancestor's position, inset, padding and scroll
   * offset.
   */
  protected final void accumulatePosition(Profiler p) {
    if (parent != null) {
      parent.accumulatePosition(p);
    }
    p.x += state[X] + state[INSET_LEFT] + state[PADDING_LEFT] + state[SCROLL_OFFSET_X];
    p.y += state[Y] + state[INSET_TOP] + state[PADDING_TOP] + state[SCROLL_OFFSET_Y];
  }

  public final void setTag(int tag) {
    this.state[WIDGET_TAG] = tag;
  }

  public final int getTag() {
    return this.state[WIDGET_TAG];
  }

  public final void setKind(int type) {
    this.state[WIDGET_TYPE] = type;
  }

  public final int getType() {
    return this.state[WIDGET_TYPE];
  }

  public final void setClip(Clip newClip) {
    // Setting the same clip does nothing. A non-null clip makes paint use its own branch instead
    // of drawContent.
    if (clip == newClip) return;
    clip = newClip;
    invalidate();
  }

  public final void requestFocus() {
    // Does nothing without a hit tester or when the widget cannot accept the focus.
    if (hitTester == null || !accepts() || !isActive()) return;
    hitTester.enter(this);
  }

  public final void releaseFocus() {
    if (isFocused()) {
      hitTester.release();
    }
  }

  public final void attachToParent() {
    if (parent != null) {
      parent.bringToFront(this);
    }
  }

  public final void detachFromParent() {
    if (parent != null) {
      parent.sendToBack(this);
    }
  }

  /**
   * The old tester releases the focus before the field is cleared, because releaseFocus goes
   * through hitTester.
   */
  public void setHitTester(FrameHolder tester) {
    if (hitTester == tester) return;

    if (tester == null) {
      releaseFocus();
    }
    hitTester = tester;
  }

  public final void setParent(GroupElement p) {
    // Refuses the widget itself as parent. It does not invalidate or clear the cached absolute
    // position.
    if (p != this) {
      parent = p;
    }
  }

  private void setCachedWidth(int width) {
    state[CACHED_WIDTH] = width;
  }

  private void setCachedHeight(int height) {
    state[CACHED_HEIGHT] = height;
  }

  public final short getWidth() {
    return (short)state[WIDTH];
  }

  public final short getHeight() {
    return (short)state[HEIGHT];
  }

  public final int getX() {
    return state[X];
  }

  public final int getY() {
    return state[Y];
  }

  public final void setFlag(int index, int value) {
    // Writes any slot directly, with no invalidation, even when the slot is a layout value.
    this.state[index] = value;
  }

  public final int getFlag(int index) {
    return this.state[index];
  }

  protected final short getCachedWidth() {
    return (short)state[CACHED_WIDTH];
  }

  protected final short getCachedHeight() {
    return (short)state[CACHED_HEIGHT];
  }

  /**
   * Starts from this widget's absolute rectangle, then applies each ancestor's content area
   * through Rect2.clip up to the root. Example: a child at absolute (20,30) sized 40x10 is passed
   * on to its parent's inner area.
   */
  public final void fillAbsoluteBounds(Rect2 r) {
    computeAbsolutePosition(tmpOffset);
    r.left = state[ABS_X];
    r.top = state[ABS_Y];
    r.width = state[WIDTH];
    r.height = state[HEIGHT];
    if (parent != null) {
      parent.fillContentBounds(r);
    }
  }

  public final void fillContentBounds(Rect2 r) {
    computeAbsolutePosition(tmpOffset);
    // With legacyBounds, ancestors clip to their full rectangle instead of the area inside inset
    // and padding.
    if (!legacyBounds) {
      // Inner area as in fillInnerBounds, shifted to the absolute position.
      r.clip(
           state[ABS_X] + state[INSET_LEFT] + state[PADDING_LEFT],
           state[ABS_Y] + state[INSET_TOP] + state[PADDING_TOP],
          (state[WIDTH] - (state[INSET_LEFT] + state[PADDING_LEFT] + state[INSET_RIGHT] + state[PADDING_RIGHT])),
          (state[HEIGHT] - (state[INSET_TOP] + state[PADDING_TOP] + state[INSET_BOTTOM] + state[PADDING_BOTTOM]))
      );
    } else {
      r.clip(state[ABS_X], state[ABS_Y], state[WIDTH], state[HEIGHT]);
    }
    if (parent != null) {
      parent.fillContentBounds(r);
    }
  }

  /**
   * The copy gets its own state array, so its flags change on their own, but it shares the parent,
   * hit tester, clip and painter references.
   */
  public Widget2 copy(Session session) {
    Widget2 widget = new Widget2();
    widget.state = this.copyStateArray();
    widget.owner = session;
    copyTo(widget);
    return widget;
  }

  public void copyTo(Widget2 target) {
    target.hitTester = this.hitTester;
    target.parent = this.parent;
    target.clip = this.clip;
    target.painter = this.painter;
  }

  final int[] copyStateArray() {
    int[] arr = new int[state.length];
    System.arraycopy(state, 0, arr, 0, state.length);
    return arr;
  }

  public final CellRenderer getPainter() {
    return painter;
  }
}
