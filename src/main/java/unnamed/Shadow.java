package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Decor shadow: a sprite's first frame tiled over a rectangle relative to the widget, painted
 * over all other decor parts.
 */
public final class Shadow extends CellRenderer {
    public AnimatedSprite sprite;
    public int x, y, width, height;

    public final void paint(Widget2 widget, Graphics g) {
        // With no sprite nothing is drawn.
        if (sprite == null) {
            return;
        }
        // tmpOffset is shared scratch, so it is read right after being filled.
        widget.computeAbsolutePosition(Widget2.tmpOffset);
        FontUtils.drawTileGrid(g, Widget2.tmpOffset.x + x, Widget2.tmpOffset.y + y, width, height, sprite, 0, 0);
    }
}
