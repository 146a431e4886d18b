package unnamed;

public final class Marker extends Slot {
}
