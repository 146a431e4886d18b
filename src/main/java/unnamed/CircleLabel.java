package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Widget kind 14 that draws a circle outline, an optional filled disc controlled by state entry
 * 65, and an optional label.
 */
public final class CircleLabel extends Widget2
{
    /** Label drawn centred in the circle; null or empty to omit. */
    private String label;


    public CircleLabel(Session session, int[] state, String text, String label)
    {
        super(session, state);
        this.setKind(14);
        this.label = null;
        // Entry 65 starts at 0, so the inner disc stays hidden until something sets it.
        this.setFlag(65, 0);
        this.setFilled(true);
        this.label = label;
    }

    public final void drawContent(Graphics graphics)
    {
        super.drawContent(graphics);
        this.fillInnerBounds(tmpRect);
        this.computeAbsolutePosition(tmpOffset);
        // The inner bounds are shifted by the absolute position so the arcs below land in screen
        // coordinates.
        tmpRect.left += tmpOffset.x;
        tmpRect.top += tmpOffset.y;

        // Outline circle, 2/3 of the bounds size, inset by 1/6.
        int diameter = (tmpRect.height << 1) / 3 - 1;
        // Both axes are sized from the height alone. For a height of 60, the outline is 39 wide at
        // inset 10.
        int inset = tmpRect.height / 6;
        graphics.setColor(state[TEXT_COLOR]);
        graphics.drawArc(tmpRect.left + inset, tmpRect.top + inset, diameter, diameter, 0, 360);

        // Filled inner disc when entry 65 is non-zero.
        if (state[65] != 0)
        {
            graphics.setColor(state[TEXT_COLOR]);

            // Half the bounds size, inset by a quarter.
            int innerDiameter = tmpRect.height / 2;
            // For a height of 60, the disc is 30 wide at inset 15.
            int innerInset = tmpRect.height / 4;
            graphics.fillArc(tmpRect.left + innerInset, tmpRect.top + innerInset, innerDiameter, innerDiameter, 0, 360);
        }

        // Centred text label.
        if (this.label != null && this.label.length() > 0)
        {
            graphics.setColor(this.getTextColor());
            FontUtils.drawTextInBox(graphics, this.label, tmpRect, Graphics.HCENTER, Graphics.TOP);
        }
    }
}
