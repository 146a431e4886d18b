/*
 * Holds the frame's Entity events in the order posted: post turns raw key and pointer codes into
 * event objects, readers take them by index, and clear empties the queue.
 */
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
     * dropped; y is read only for pointer events.
     */
    public final void post(final int type, final int keyOrX, final int y) {
        switch (type) {
            case 9:
            case 10: {
                // Key events carry -1 in place of y.
                final SizedWidget event = new SizedWidget(type, keyOrX, -1);
                this.items.addElement(event);
                return;
            }
            case 144:
            case 160:
            case 176: {
                final Placement placement = new Placement(type, keyOrX, y);
                this.items.addElement(placement);
                break;
            }
            default:
                break;
        }
    }
}
