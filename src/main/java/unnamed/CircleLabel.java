package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CircleLabel extends Widget2
{
    /** Label drawn centred in the circle; null or empty to omit. */
    private String label;


    public CircleLabel(Session session, int[] values, String text, String label)
    {
        super(session, values);
        this.setKind(14);
        this.label = null;
        this.setFlag(65, 0);
        this.setFilled(true);
        this.label = label;
    }

    public final void paint(Graphics graphics)
    {
        super.paint(graphics);
        this.toAbsolute(this.bounds);
        this.toAbsolute(this.origin);
        this.bounds.x += this.origin.x;
        this.bounds.y += this.origin.y;

        // Outline circle, 2/3 of the bounds size, inset by 1/6.
        int diameter = (this.bounds.size << 1) / 3 - 1;
        int inset = this.bounds.size / 6;
        graphics.setColor(colors[26]);
        graphics.drawArc(this.bounds.x + inset, this.bounds.y + inset, diameter, diameter, 0, 360);

        // Filled inner disc when entry 65 is non-zero.
        if (colors[65] != 0)
        {
            graphics.setColor(colors[26]);

            // Half the bounds size, inset by a quarter.
            int innerDiameter = this.bounds.size / 2;
            int innerInset = this.bounds.size / 4;
            graphics.fillArc(this.bounds.x + innerInset, this.bounds.y + innerInset, innerDiameter, innerDiameter, 0, 360);
        }

        // Centred text label.
        if (this.label != null && this.label.length() > 0)
        {
            graphics.setColor(this.colorAt(26));
            FontUtils.drawTextInBox(graphics, this.label, this.bounds, 1, 16);
        }
    }
}
