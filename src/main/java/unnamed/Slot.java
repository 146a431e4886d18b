package unnamed;

/**
 * Immutable pairing of an event kind with its Widget2.
 */
public class Slot {
    private int kind;
    private Widget2 widget;

    public final int getKind() {
        return this.kind;
    }

    public final Widget2 getWidget() {
        return this.widget;
    }

    protected Slot(int kind, Widget2 widget) {
        this.kind = kind;
        this.widget = widget;
    }
}
