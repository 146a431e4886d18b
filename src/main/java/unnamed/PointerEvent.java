package unnamed;

/**
 * Slot with a key index and a height, both fixed at construction.
 */
public final class PointerEvent extends Slot {

      private int keyIndex;
      private int height;

      public PointerEvent(int kind, Widget2 widget, int keyIndex, int height) {
        super(kind, widget);
        this.keyIndex = keyIndex;
        this.height = height;
      }

      public final int getKeyIndex() {
        return keyIndex;
      }

      public final int getHeight() {
        return height;
      }

}
