/*
 * Paints one list cell with a widget's absolute position and size: a selected look while the
 * widget is focused, pressed or highlighted, otherwise the icon frame. Text is then drawn centered
 * over it in normalColor or selectedColor, with or without a shadow. Positions go through the
 * scratch objects Widget2.tmpOffset and Widget2.tmpRect, which paint overwrites on each call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Paints a list item cell: an icon as background and a centered text
 * 
 */
public final class Caption extends CellRenderer {
	public AnimatedSprite icon;

	public String text;

	public int[] borderColors;

	public int iconFrame;

	public int cornerFrame;

	public int selectedColor;

	public int shadowColor;

	public int normalColor;

	public int backColor;

	public boolean shadowed;

	public boolean highlighted;

	public final void paint(Widget2 widget, Graphics g) {
		int i, centerY, baseX, baseY;
		Dimensions size;

		widget.computeAbsolutePosition(Widget2.tmpOffset);

		size = widget.getSize();

		// Vertical offset that centers one text line in the cell, e.g. height 20 and font height
		// 12 give 4.
		centerY = (size.height - FontUtils.fontHeight) / 2;
		baseX = Widget2.tmpOffset.x;
		baseY = Widget2.tmpOffset.y;
		Widget2.tmpRect.left = baseX;
		Widget2.tmpRect.top = baseY;

		if (widget.isFocused() || widget.isPressed() || highlighted) {
			g.setColor(backColor);
			g.fillRect((baseX + 2), (baseY + 2), size.width - 4, size.height - 2);
			CornerPainter.drawTopCorners(g, Widget2.tmpOffset.x, Widget2.tmpOffset.y, size.width, icon, cornerFrame);
			// borderColors must hold at least two entries: one 1-pixel line each at the top two
			// rows, spanning the width between the two corner frames.
			for (i = 0; i < 2; i++) {
				g.setColor(borderColors[i]);
				g.fillRect(
					(baseX + icon.getFrameWidth(cornerFrame)), (baseY + i), (size.width - (2 * icon
						.getFrameWidth(cornerFrame))), 1);
			}
		} else {
			icon.drawAnchored(g, iconFrame, baseX, baseY + centerY, 0);
		}

		// Centers the text horizontally, e.g. width 100 and string width 40 move left by 30.
		Widget2.tmpRect.left = (Widget2.tmpRect.left + ((size.width - FontUtils.font.stringWidth(text)) / 2));

		i = normalColor;
		if (!(widget.isFocused() || widget.isPressed()) && !highlighted) {
			// Unselected text is centered on the icon frame drawn at centerY rather than on the
			// cell.
			Widget2.tmpRect.top = Widget2.tmpRect.top + (centerY + ((icon.getFrameHeight(iconFrame) - FontUtils.fontHeight) / 2));
		} else {
			i = selectedColor;
			Widget2.tmpRect.top = Widget2.tmpRect.top + 1;
		}

		if (shadowed) {
			FontUtils.drawAlignedString(g, text, Widget2.tmpRect, i, shadowColor, 0x00000000, 0x00000000);
		} else {
			g.setColor(i);
			FontUtils.drawTextInBox(g, text, Widget2.tmpRect, 0x00000000, 0x00000000);
		}
	}
}
