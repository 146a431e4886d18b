/*
 * Paints a widget's border at its absolute position in one of four modes, chosen in a fixed
 * priority: horizontal lines, tiled image edges with an optional icon tile, up to four
 * single-colour side lines, or nested colour rings. Each paint call first asks the widget to write
 * its position into the shared Widget2.tmpOffset and then reads it back, so that offset only holds
 * during the call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Frame extends CellRenderer {
	
	/** 边框渲染用的RGB色彩值，可以为null */
	public int[] colors;
	/** 边框渲染用的RGB色彩值，当widget具备焦点时将使用本参数，如果为null将继续使用colors */
	public int[] altColors;
	/** 直线渲染用的RGB色彩值，drawLines必须为true */
	public int[] lineColors;
	/**
	 * Per-line x inset and y offset, read at the same index as lineColors, so both must be at
	 * least as long as it.
	 */
	public int[] lineXs, lineYs;
	/** 用于平铺绘制边框的图块 */
	public AnimatedSprite image;

	/** 左右边框、上下边框所用的图块id */
	public short leftSlice, topSlice;

	/** 边框宽度和高度 */
	public short borderWidth, borderHeight;
	
	/**
	 * In colour mode insetX shifts only the top and bottom strips right, and insetY shifts only
	 * the left and right strips down.
	 */
	public short insetX, insetY;
	/** 是否要绘制边角圆弧 */
	public boolean roundCorners;
	/** 自适应焦点状态 */
	public boolean useAltWhenFocused;
	/** 是否要以直线渲染表示边框 */
	public boolean drawLines;
	/** 是否在图片边框上绘制小图标 */
	public boolean hasIcon;
	/** 绘制四个边框线模式  */
	public boolean drawSides;
	/** 绘制四个边框线颜色 */
	public int[] sideColors;
	/** 小图标的绘制位置：0上，1左，2下，3右 */
	public short iconMode;
	/** 小图标的图块id */
	public short iconId;
	
	public final void paint(Widget2 widget, Graphics g) {
		widget.computeAbsolutePosition(Widget2.tmpOffset);
		Dimensions size = widget.getSize();
		// Only the first enabled mode paints: drawLines, then image, then drawSides, then colours,
		// so the later flags are ignored when an earlier one applies.
		if(drawLines) {
			// LineMode
			for(int i = 0;i < lineColors.length;i++) {
				g.setColor(lineColors[i]);
				// Each line runs from lineXs[i] to width - lineXs[i]; for example width 100 and
				// inset 3 spans x+3 to x+97 at y+lineYs[i].
				g.drawLine(Widget2.tmpOffset.x + lineXs[i], Widget2.tmpOffset.y + lineYs[i],
				           Widget2.tmpOffset.x + lineXs[i] + size.width - lineXs[i] * 2, Widget2.tmpOffset.y + lineYs[i]);
			}
		} else if(image != null) {
			FontUtils.drawTileRow(g, Widget2.tmpOffset.x, Widget2.tmpOffset.y, size.width, image, topSlice, 0);
			FontUtils.drawTileRow(g, Widget2.tmpOffset.x, Widget2.tmpOffset.y + size.height - borderWidth, size.width, image, topSlice, 1);
			FontUtils.drawTileColumn(g, Widget2.tmpOffset.x, Widget2.tmpOffset.y, size.height, image, leftSlice, 0);
			FontUtils.drawTileColumn(g, Widget2.tmpOffset.x + size.width - borderWidth, Widget2.tmpOffset.y, size.height, image, leftSlice, 2);
			// 最后检测是否需要在图片边框中间绘制小图标
			if(hasIcon) {
				if(iconMode == 0) { // 上边框
					FontUtils.drawTileRow(g, Widget2.tmpOffset.x, Widget2.tmpOffset.y, size.width, image, iconId, 0);
				} else if(iconMode == 1) { // 左边框
					FontUtils.drawTileColumn(g, Widget2.tmpOffset.x, Widget2.tmpOffset.y, size.height, image, iconId, 0);
				} else if(iconMode == 2) { // 下边框
					FontUtils.drawTileRow(g, Widget2.tmpOffset.x, Widget2.tmpOffset.y + size.height - borderWidth, size.width, image, iconId, 0);
				} else if(iconMode == 3) { // 右边框
					// The right-edge icon starts 4 pixels further left than the right border
					// column.
					FontUtils.drawTileColumn(g, Widget2.tmpOffset.x + size.width - borderWidth - 4, Widget2.tmpOffset.y, size.height, image, iconId, 0);
				}
			}
		} else if(drawSides) { // 判断是否绘边框
			// Entries 0-3 pick top, left, bottom and right, and any further entry only changes the
			// colour. Top and bottom lines are borderWidth long and the sides borderHeight long,
			// measured from the left or top edge rather than from the widget size.
			int c = sideColors.length;
			for(int i = 0;i < c;i++) {
				g.setColor(sideColors[i]);
				if(i == 0) {
					// 上边框
					g.drawLine(Widget2.tmpOffset.x, Widget2.tmpOffset.y,
					           Widget2.tmpOffset.x + borderWidth - 1, Widget2.tmpOffset.y);
				} else if(i == 1) {
					// 左边框
					g.drawLine(Widget2.tmpOffset.x, Widget2.tmpOffset.y,
					           Widget2.tmpOffset.x, Widget2.tmpOffset.y + borderHeight - 1);
				} else if(i == 2) {
					// 下边框
					g.drawLine(Widget2.tmpOffset.x, Widget2.tmpOffset.y + size.height - 1,
					           Widget2.tmpOffset.x + borderWidth - 1, Widget2.tmpOffset.y + size.height - 1);
				} else if(i == 3) {
					// 右边框
					g.drawLine(Widget2.tmpOffset.x + size.width - 1, Widget2.tmpOffset.y,
					           Widget2.tmpOffset.x + size.width - 1, Widget2.tmpOffset.y + borderHeight - 1);
				}
			}
		} else if(null != this.colors || null != this.altColors) {
			//ColorMode
			int[] useColors = null;
			if(this.colors != null) {
				useColors = this.colors; // 默认使用全局颜色
			}
			// If colors is null and either the widget is unfocused or useAltWhenFocused is false,
			// useColors stays null and nothing is drawn.
			if(null != this.altColors && widget.isFocused() && useAltWhenFocused) {
				// 具备焦点且需要高亮时使用altColors
				useColors = this.altColors;
			}
			if(null != useColors) {
				// Colour i draws a ring i pixels inside the edge and 2*i shorter; for example
				// borderWidth 20 at i=2 gives a 16-pixel top strip starting at x+2+insetX.
				for(int i = 0;i < useColors.length;i++) {
					g.setColor(useColors[i]);
					// The round-corner branch passes each strip to fillArgbRect as a rectangle one
					// pixel thick, using the colour value as ARGB; the other branch uses drawLine
					// with matching start points and lengths.
					if(roundCorners) {
						FontUtils.fillArgbRect(g, useColors[i], Widget2.tmpOffset.x + i + insetX, Widget2.tmpOffset.y + i, borderWidth - i * 2, 1);
						FontUtils.fillArgbRect(g, useColors[i], Widget2.tmpOffset.x + i, Widget2.tmpOffset.y + i + insetY, 1, borderHeight - i * 2);

						FontUtils.fillArgbRect(g, useColors[i], Widget2.tmpOffset.x + i + insetX, Widget2.tmpOffset.y + size.height - (i + 1), borderWidth - i * 2, 1);
						FontUtils.fillArgbRect(g, useColors[i], Widget2.tmpOffset.x + size.width - (i + 1), Widget2.tmpOffset.y + i + insetY, 1, borderHeight - i * 2);
					} else {
						g.drawLine(Widget2.tmpOffset.x + i + insetX, Widget2.tmpOffset.y + i,
						           Widget2.tmpOffset.x + i + insetX + borderWidth - i * 2 - 1, Widget2.tmpOffset.y + i);
						g.drawLine(Widget2.tmpOffset.x + i, Widget2.tmpOffset.y + i + insetY,
						           Widget2.tmpOffset.x + i, Widget2.tmpOffset.y + i + insetY + borderHeight - i * 2 - 1);
						g.drawLine(Widget2.tmpOffset.x + i + insetX, Widget2.tmpOffset.y + size.height - i - 1,
						           Widget2.tmpOffset.x + i + insetX + borderWidth - i * 2 - 1, Widget2.tmpOffset.y + size.height - i - 1);
						g.drawLine(Widget2.tmpOffset.x + size.width - i - 1, Widget2.tmpOffset.y + i + insetY,
						           Widget2.tmpOffset.x + size.width - i - 1, Widget2.tmpOffset.y + i + insetY + borderHeight - i * 2 - 1);
					}
				}
			}
		}
	}

}
