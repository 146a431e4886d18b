package unnamed;

public final class Bounds {
  public short originX;
  public short originY;
  public short width;
  public short height;
  public short insetTop;
  public short insetBottom;
  public short insetLeft;
  public short insetRight;
  
  public Bounds(GridLayout grid)
  {
    // Minus one marks origin and size as unset, while the insets start at zero.
    originX = (originY = width = height = (short)-1);
    insetTop = (insetBottom = insetLeft = insetRight = 0);
  }
  
  /**
   * The arguments do not follow field order: the insets come left, top, right, bottom.
   */
  public Bounds(GridLayout grid, short originX, short originY, short width, short height, short insetLeft, short insetTop, short insetRight, short insetBottom)
  {
    this.originX = originX;
    this.originY = originY;
    this.width = width;
    this.height = height;
    this.insetLeft = 
      insetLeft;
    this.insetTop = insetTop;
    this.insetRight = insetRight;
    this.insetBottom = insetBottom;
  }
}
