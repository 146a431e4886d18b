package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A painter a Widget2 holds: draws one decoration of the widget at its absolute position.
 */
public abstract class CellRenderer {
    /**
     * Implementations work out the widget's absolute position themselves.
     */
    public abstract void paint(Widget2 widget, Graphics g);
}
