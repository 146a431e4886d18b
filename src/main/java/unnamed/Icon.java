/*
 * Paints sprite frames as decoration around a widget's box, with mode choosing among four layouts.
 * Each call writes the widget's absolute position into the shared Widget2.tmpOffset and reads it
 * back at once. insetX and insetY shrink the box on both sides. Any mode outside 0..3 draws
 * nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Icon extends CellRenderer {

    // Animation sprite resource
    public AnimatedSprite sprite;
    // Rendering mode (0-3), selects the drawing routine used by paint
    public short mode;
    // Frame index in animation sequence
    public short frame;
    // Horizontal inset from the widget's position
    public short insetX;
    // Vertical inset from the widget's position
    public short insetY;
    // Horizontal gap/padding between elements
    public short gapX;
    // Vertical gap/padding between elements
    public short gapY;

    public final void paint(Widget2 elem, Graphics g) {
        elem.computeAbsolutePosition(Widget2.tmpOffset);
        Dimensions size = elem.getSize();
        switch (mode) {
            case 0:
                // Frames along the top, spanning the width minus both horizontal insets.
                CornerPainter.drawTopCorners(g, Widget2.tmpOffset.x + insetX, Widget2.tmpOffset.y + insetY,
                        size.width - 2 * insetX, sprite, frame);
                break;

            case 1:
                // Puts one frame at each bottom corner. gapX is split unevenly: with a gap of 5,
                // the left frame moves right by 2 and the right frame moves left by 3.
                int baseX = Widget2.tmpOffset.x, baseY = Widget2.tmpOffset.y;
                short width = size.width, height = size.height;
                AnimatedSprite spr = sprite;
                short frm = frame, offX = insetX, offY = insetY, gap = gapX;
                int fw = spr.getFrameWidth(frm), fh = spr.getFrameHeight(frm);
                spr.drawAnchored(g, frm, baseX + offX + (gap >> 1),
                        baseY + height - fh + offY, 1);
                spr.drawAnchored(g, frm, baseX + width - fw + offX - (gap - (gap >> 1)),
                        baseY + height - fh + offY, 3);
                break;

            case 2:
                // Frames at all corners, with gapX and gapY passed on as the spacing.
                CornerPainter.drawCorners(g, Widget2.tmpOffset.x + insetX, Widget2.tmpOffset.y + insetY,
                        size.width - 2 * insetX, size.height - 2 * insetY, sprite, frame, gapX, gapY);
                break;

            case 3:
                // Frames along the bottom of the inset box.
                CornerPainter.drawBottomCorners(g, Widget2.tmpOffset.x + insetX, Widget2.tmpOffset.y + insetY,
                        size.width - 2 * insetX, size.height - 2 * insetY, sprite, frame);
                break;
        }
    }
}
