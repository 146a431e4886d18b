/*
 * Paints a rectangle over a widget's area, shrunk on every side by the insets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Fill takes priority over the ARGB fill; if neither is set, nothing is drawn.
 */
public final class RectDrawable extends CellRenderer {

	public boolean filled;

	/** 渲染用的RGB色彩值 */
	public int color;
	
	public boolean useHighlight;

	/** 高亮色 */
	public int highlightColor;
	
	/** 是否要通过ARGB色彩填充 */
	public boolean argbFilled;
	/** 填充用的ARGB色彩值 */
	public int argbColor;
	
	/*下面定义绘制rect的水平、垂直缩进值*/
	public int insetX;
	public int insetY;
	
	public final void paint( Widget2 widget, Graphics g ) {
		if (widget==null) return;
		widget.computeAbsolutePosition(Widget2.tmpOffset);
		Dimensions size = widget.getSize();
		if(filled) {
			//是否要绘制高亮色
			int usableColor = color;
			if (useHighlight) {
				// A pressed or focused widget takes highlightColor only when useHighlight is set.
				if( widget.isFocused() || widget.isPressed())
					usableColor = highlightColor;
			}
			g.setColor(usableColor);
			// Insets apply on both sides: width 100 with insetX 5 fills 90 pixels starting 5 in.
			g.fillRect(Widget2.tmpOffset.x+insetX,Widget2.tmpOffset.y+insetY,size.width-insetX*2,size.height-insetY*2);
		} else if(argbFilled) {
		    // The ARGB fill uses the same inset rectangle but ignores focus and highlight.
		    FontUtils.fillArgbRect(g, argbColor, 
		    		Widget2.tmpOffset.x+insetX, Widget2.tmpOffset.y+insetY, 
		    		size.width-insetX*2, size.height-insetY*2);
		}
	}
	
}
