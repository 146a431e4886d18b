/*
 * Draws the text at the widget's absolute position plus an offset. The color depends on whether
 * the widget has focus, and a separate shadow color is used when shadowed is set. Nothing is drawn
 * when visible is false.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextLabel extends CellRenderer {

    public String text;
    // Color used when the widget does not have the focus
    public int normalColor;
    // Color used when the widget has the focus
    public int highlightColor;
    public int offsetX;
    public int offsetY;
    public int shadowColor;
    public boolean shadowed;
    public boolean visible;

    public final void paint(Widget2 elem, Graphics g) {
        // This black color stays set on g when visible is false.
        g.setColor(0x000000);
        elem.computeAbsolutePosition(Widget2.tmpOffset);
        // Only left and top of the shared tmpRect are set here. Its other fields keep the values
        // left by earlier users.
        Widget2.tmpRect.left = Widget2.tmpOffset.x + offsetX;
        Widget2.tmpRect.top = Widget2.tmpOffset.y + offsetY;
        int color = normalColor;
        if (elem.isFocused())
            color = highlightColor;
        if (visible) {
            if (!shadowed) {
                g.setColor(color);
                FontUtils.drawTextInBox(g, text, Widget2.tmpRect, 0, 0);
                return;
            }
            FontUtils.drawAlignedString(g, text, Widget2.tmpRect, color, shadowColor, 0, 0);
        }
    }
}
