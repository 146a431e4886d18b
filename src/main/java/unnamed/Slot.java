package unnamed;

/**
 * Immutable pairing of an index with its owning Widget2.
 */
public class Slot {
    private int index;
    private Widget2 owner;

    public final int getKind() {
        return this.index;
    }

    public final Widget2 getWidget() {
        return this.owner;
    }

    protected Slot(int index, Widget2 owner) {
        this.index = index;
        this.owner = owner;
    }
}
