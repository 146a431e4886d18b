/*
 * Paints an animated border around a widget that alternates between two color arrays. set stores
 * the colors and period only when animating is true, so earlier values survive a disable. Each
 * paint while animating advances a tick counter, and every period ticks the active array flips.
 * Each color draws one concentric one-pixel outline, with index 0 outermost.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BorderAnimation extends CellRenderer {

    private boolean animating;
    private int[] colorA;
    private int[] colorB;
    private int[] currentColors;
    private boolean toggle;
    private int tick;
    private short period = 0;

    public final void set(boolean animating, int[] colorA, int[] colorB, short period) {
        this.animating = animating;
        if (animating) {
            this.colorA = colorA;
            this.colorB = colorB;
            this.period = period;
        }
    }

    public final void paint(Widget2 widget, Graphics g) {
        widget.computeAbsolutePosition(Widget2.tmpOffset);
        Dimensions size = widget.getSize();

        if (animating && (null != colorA || null != colorB)) {
            // switch between the two color sets every period ticks
            if (tick % period == 0) {
                if (!toggle) {
                    currentColors = colorA;
                    toggle = true;
                } else {
                    currentColors = colorB;
                    toggle = false;
                }
            }

            if (null != currentColors) {
                for (int a = 0; a < currentColors.length; ++a) {
                    g.setColor(currentColors[a]);
                    // Ring a is inset a pixels on every side. Example: on a 40 by 20 widget, ring
                    // 1 spans 38 by 18.
                    g.fillRect(Widget2.tmpOffset.x + a, Widget2.tmpOffset.y + a, size.width - a * 2, 1);
                    g.fillRect(Widget2.tmpOffset.x + a, Widget2.tmpOffset.y + a, 1, size.height - a * 2);

                    g.fillRect(Widget2.tmpOffset.x + a, Widget2.tmpOffset.y + size.height - (a + 1), size.width - a * 2, 1);
                    g.fillRect(Widget2.tmpOffset.x + size.width - (a + 1), Widget2.tmpOffset.y + a, 1, size.height - a * 2);
                }
            }
            // tick advances only while animating with at least one color array set.
            tick++;
        }
    }
}
