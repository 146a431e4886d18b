package unnamed;

/**
 * A mutable point: the scratch offset widgets fill with their absolute position, and a pointer position.
 */
public final class Profiler {
  public int x;
  public int y;

  /**
   * Starts at 0, 0 until a caller fills it.
   */
  public Profiler() {
  }

  public Profiler(int x, int y) {
    this.x = x;
    this.y = y;
  }
}
