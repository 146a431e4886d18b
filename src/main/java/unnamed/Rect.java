package unnamed;

/**
 * Insets: the padding a container keeps inside its border on each side.
 */
public final class Rect {
  public int top;
  public int bottom;
  public int left;
  public int right;

  /**
   * All four insets start at zero.
   */
  public Rect() {
  }

  public Rect(int top, int bottom, int left, int right) {
    this.top = top;
    this.bottom = bottom;
    this.left = left;
    this.right = right;
  }
}
