/*
 * Paints a group element's content, then frames it with two tiled side columns and bottom corners,
 * all cut from one sprite at the frames given to the constructor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StatusBar extends GroupElement
{
    private short leftFrame;
    private short rightFrame;

    private AnimatedSprite icon;

    private short cornerFrame;

    public StatusBar(Session owner, int[] state, String name, AnimatedSprite sprite, short leftFrame, short rightFrame, short cornerFrame)
    {
        super(owner, state, name);

        this.leftFrame = leftFrame;
        this.rightFrame = rightFrame;
        this.icon = sprite;
        this.cornerFrame = cornerFrame;
    }

    public final void drawContent(Graphics graphics)
    {
        // The base content is drawn first so the frame pieces are painted over it.
        super.drawContent(graphics);

		// computeAbsolutePosition fills the shared Widget2.tmpOffset, so it has to run before its
		// coordinates are read.
		computeAbsolutePosition(Widget2.tmpOffset);

        // get dimensions
        Dimensions dims = getSize();

        // draw sidebars
        FontUtils.drawTileColumn(graphics, Widget2.tmpOffset.x, Widget2.tmpOffset.y, dims.height, this.icon, this.leftFrame, 0);
        // The right column starts 7 pixels in from the right edge and 40 below the top; its height
        // shrinks by 40, so both columns end at the same bottom.
        FontUtils.drawTileColumn(graphics, Widget2.tmpOffset.x + dims.width - 7, Widget2.tmpOffset.y + 40, dims.height - 40, this.icon, this.rightFrame, 0);

        // draw bottom corners
        CornerPainter.drawBottomCorners(graphics, Widget2.tmpOffset.x, Widget2.tmpOffset.y, dims.width, dims.height, this.icon, this.cornerFrame);
    }
}
