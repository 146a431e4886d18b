package unnamed;

import javax.microedition.lcdui.Graphics;

/** Tiles a single pattern across the widget's bounds as its background. */
public final class PatternFill extends CellRenderer
{
    /** Pattern frames drawn across the widget bounds. */
    public AnimatedSprite pattern;

    /** Frame index within {@link #pattern} selecting which variation to draw. */
    public short patternIndex;

    /** Horizontal inset of the drawn area inside the widget bounds. */
    public short insetX;

    /** Vertical inset of the drawn area inside the widget bounds. */
    public short insetY;

    /** Transform the tiles are drawn with; 4-7 swap their width and height. */
    public short transform;


    public final void paint(Widget2 widget, Graphics graphics)
    {
        widget.computeAbsolutePosition(Widget2.tmpOffset);
        Dimensions size = widget.getSize();
        // The insets shrink both sides. A 100x40 widget with insetX 4 and insetY 2 tiles a 92x36
        // area starting 4 and 2 in.
        FontUtils.drawTileGrid(graphics, Widget2.tmpOffset.x + this.insetX, Widget2.tmpOffset.y + this.insetY, size.width - 2 * this.insetX, size.height - 2 * this.insetY, this.pattern, this.patternIndex, this.transform);
    }
}
