package unnamed;

import java.util.Vector;

public final class EventQueue {

    private Vector items;

    public EventQueue() {
        this.items = new Vector();
    }

    public final void clear() {
        this.items.removeAllElements();
    }

    public final int size() {
        return this.items.size();
    }

    public final Entity get(final int i) {
        return (Entity) this.items.elementAt(i);
    }

    /**
     * Types 9 and 10 become SizedWidget, and 144, 160 and 176 become Placement. Other types are
     * dropped; n2 is the pointer y.
     */
    public final void post(final int type, final int n, final int n2) {
        switch (type) {
            case 9:
            case 10: {
                final SizedWidget event = new SizedWidget(type, n, -1);
                this.items.addElement(event);
                return;
            }
            case 144:
            case 160:
            case 176: {
                final Placement placement = new Placement(type, n, n2);
                this.items.addElement(placement);
                break;
            }
            default:
                break;
        }
    }
}
