package unnamed;

/**
 * Slot with a width and height, both fixed at construction.
 */
public final class PointerEvent extends Slot {

      private int width;
      private int height;

      public PointerEvent(int x, Widget2 y, int width, int height) {
        super(x, y);
        this.width = width;
        this.height = height;
      }

      public final int getWidth() {
        return width;
      }

      public final int getHeight() {
        return height;
      }

}
