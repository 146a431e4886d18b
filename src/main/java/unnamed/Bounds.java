package unnamed;

public final class Bounds {
  public short originX;
  public short originY;
  public short width;
  public short height;
  public short offsetX;
  public short offsetY;
  public short flags;
  public short frame;
  
  public Bounds(GridLayout grid)
  {
    // Minus one marks origin and size as unset, while offsets, flags and frame start at zero.
    originX = (originY = width = height = (short)-1);
    offsetX = (offsetY = flags = frame = 0);
  }
  
  /**
   * The arguments do not follow field order: flags comes before offsetX, and frame before offsetY.
   */
  public Bounds(GridLayout grid, short originX, short originY, short width, short height, short flags, short offsetX, short frame, short offsetY)
  {
    this.originX = originX;
    this.originY = originY;
    this.width = width;
    this.height = height;
    this.flags = 
      flags;
    this.offsetX = offsetX;
    this.frame = frame;
    this.offsetY = offsetY;
  }
}
