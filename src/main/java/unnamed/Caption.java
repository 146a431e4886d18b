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

	public int iconOffset;

	public int selectedColor;

	public int textColor;

	public int normalColor;

	public int backColor;

	public boolean centered;

	public boolean highlighted;

	public final void paintCell(Widget2 widget, Graphics g) {
		int i, centerY, baseX, baseY;
		Dimensions size;

		widget.translate(Widget2.origin);

		size = widget.getSize();

		// The vertical space left over by one line of text, halved, centres the text in the cell.
		centerY = (size.height - FontUtils.fontHeight) / 2;
		baseX = Widget2.origin.x;
		baseY = Widget2.origin.y;

		// Focused, pressed or highlighted cells get a filled back, top corners and a two-line
		// border between the corner pieces in place of the icon.
		if (widget.isFocused() || widget.isPressed() || highlighted) {
			g.setColor(backColor);
			g.fillRect((baseX + 2), (baseY + 2), size.width - 4, size.height - 2);
			CornerPainter.drawTopCorners(g, Widget2.origin.x, Widget2.origin.y, size.width, icon, iconOffset);
			for (i = 0; i < 2; i++) {
				g.setColor(borderColors[i]);
				// The border lines start after the corner frame width and are shortened by it on
				// both sides.
				g.fillRect(
					(baseX + icon.getFrameWidth(iconOffset)), (baseY + i), (size.width - (2 * icon
						.getFrameWidth(iconOffset))), 1);
			}
		} else {
			icon.drawAnchored(g, iconFrame, baseX, baseY + centerY, 0);
		}

		// The text is centred across the full cell width.
		Widget2.cursor.x = (Widget2.cursor.x + ((size.width - FontUtils.font.stringWidth(text)) / 2));

		i = normalColor;
		if (!(widget.isFocused() || widget.isPressed()) && !highlighted) {
			// Unselected text is centred on the icon; selected text just drops one pixel.
			Widget2.cursor.y = Widget2.cursor.y + (centerY + ((icon.getFrameHeight(iconFrame) - FontUtils.fontHeight) / 2));
		} else {
			i = selectedColor;
			Widget2.cursor.y = Widget2.cursor.y + 1;
		}

		if (centered) {
			FontUtils.drawAlignedString(g, text, Widget2.cursor, i, textColor, 0x00000000, 0x00000000);
		} else {
			g.setColor(i);
			FontUtils.drawTextInBox(g, text, Widget2.cursor, 0x00000000, 0x00000000);
		}
	}
}
