/*
 * Mutable pair of short width and height, both zero by default.
 */
package unnamed;

public final class Dimensions {
  public short width;
  public short height;

  public Dimensions() {
    this.width = 0;
    this.height = 0;
  }

  public Dimensions(short width, short height) {
    this.width = width;
    this.height = height;
  }
}
