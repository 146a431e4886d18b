/*
 * A Slot subclass that passes kind and target straight to Slot.
 */
package unnamed;

public final class Marker extends Slot {
    public Marker(int kind, Widget2 target) {
        super(kind, target);
    }
}
