package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Decor border: a sprite frame tiled along the four edges, corner pieces over it and, while
 * clipped, a sprite tiled over the clip rectangle. Positions are relative to the widget.
 */
public final class Border extends CellRenderer {
    public boolean clipped;
    public short clipX, clipY, clipWidth, clipHeight;
    public AnimatedSprite clipSprite;
    public AnimatedSprite sprite;
    public short frame, offsetX, offsetY, spacing;
    public AnimatedSprite cornerSprite;
    public short cornerFrame, cornerX, cornerY;

    public final void paint(Widget2 widget, Graphics g) {
        widget.computeAbsolutePosition(Widget2.tmpOffset);
        int x = Widget2.tmpOffset.x;
        int y = Widget2.tmpOffset.y;
        Dimensions size = widget.getSize();
        if (clipped && clipSprite != null) {
            // The clip grid uses the edge frame, not a frame of its own, and is drawn first so the
            // edges and corners lie over it.
            FontUtils.drawTileGrid(g, x + clipX, y + clipY, clipWidth, clipHeight, clipSprite, frame, 0);
        }
        if (sprite != null) {
            // The edges run spacing pixels in from each corner. The frame faces up on the top edge
            // and is flipped or turned to face outwards on the others.
            int depth = sprite.getFrameHeight(frame);
            // A widget 100 wide with spacing 8 gets top and bottom edges 84 long.
            int width = size.width - 2 * spacing;
            int height = size.height - 2 * spacing;
            FontUtils.drawTileRow(g, x + spacing, y + offsetY, width, sprite, frame, 0);
            FontUtils.drawTileRow(g, x + spacing, y + size.height - depth - offsetY, width, sprite, frame, 1);
            FontUtils.drawTileColumn(g, x + offsetX, y + spacing, height, sprite, frame, 6);
            FontUtils.drawTileColumn(g, x + size.width - depth - offsetX, y + spacing, height, sprite, frame, 5);
        }
        if (cornerSprite != null) {
            // The corner box is inset by cornerX and cornerY on every side.
            CornerPainter.drawCorners(g, x + cornerX, y + cornerY, size.width - 2 * cornerX, size.height - 2 * cornerY,
                    cornerSprite, cornerFrame, 0, 0);
        }
    }
}
