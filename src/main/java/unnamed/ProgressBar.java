package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Widget2 {
	private AnimatedSprite sprite = null, image = null;

	private int spriteFrame, imageFrame;

	private int style;

	// state slots: 50 max, 51 min, 53 value, 54 show percentage
	public ProgressBar(Session session, int[] state, String name, AnimatedSprite sprite,
			AnimatedSprite image, int spriteFrame, int imageFrame, int max, int min, int style,
			int showText) {
		super(session, state);
		this.setMax(max);
		this.setMin(min);
		// Clears slot 54 first so it always holds 0 or 1 before the requested setting is applied.
		this.setShowText(false);
		this.setShowText(showText != 0);
		this.style = style;
		this.sprite = sprite;
		this.image = image;
		this.spriteFrame = spriteFrame;
		this.imageFrame = imageFrame;
		this.setKind(13);
	}

	private void setMax(int max) {
		state[50] = max;
	}

	private void setMin(int min) {
		state[51] = min;
	}

	private void setShowText(boolean show) {
		state[54] = show ? 1 : 0;
	}

	public final void drawContent(Graphics g) {
		super.drawContent(g);
		
		this.fillInnerBounds(tmpRect);
		this.computeAbsolutePosition(tmpOffset);

		int min = 0;
		int max = 0;
		int value = 0;
		int step = 0;

		min = state[51];
		max = state[50];
		value = state[53];

		int color = this.getTextColor();

		int endx = 0;

		// Shifts bounds in place by the offset; later drawing, including the percentage text, uses
		// the shifted origin.
		tmpRect.left += tmpOffset.x;
		tmpRect.top += tmpOffset.y;

		if (this.sprite != null && this.image != null) {
			// the filled width: the value's share of the range min..max times the frame width; a zero
			// range (max == min) throws ArithmeticException.
			endx = (value - min) * this.sprite.getFrameWidth(1) / (max - min);

			switch (this.style) {
			case 32:
				// 目前暂时不支持纵向的方式
				
				sprite.drawScaled(g, spriteFrame, tmpRect.left, tmpRect.top, 7,
						Graphics.TOP | Graphics.LEFT);
				
				break;

			case 16:
				this.sprite.drawScaled(g, this.spriteFrame, tmpRect.left, tmpRect.top, 0, Graphics.TOP
						| Graphics.LEFT);
				FontUtils.drawTileRow(g, tmpRect.left + 2, tmpRect.top + 2, endx, this.image,
						this.imageFrame, 0);
				break;
				
			default:
				break;
			}
		} else {
			// Same shape as the sprite branch; with max 120, min 20, width 50, value 70 fills 25, and
			// max == min divides by zero.
			endx = (value-min)*tmpRect.width/(max-min);
			
			switch (this.style) {
			
			case 32:
				// 目前暂时不支持纵向的方式
				
				// 统一设置为白色为绘制背景颜色
				g.setColor(0xFFFFFF);

				g.fillRect(tmpRect.left, tmpRect.top, tmpRect.width, tmpRect.height);
				
				// 统一设置为前景色，统一方式了
				g.setColor(this.getFillColor());
				
				g.fillRect(tmpRect.left, tmpRect.top, endx, tmpRect.height);
				
				break;

			case 16:
				// 统一设置为白色为绘制背景颜色
				g.setColor(0xFFFFFF);

				g.fillRect(tmpRect.left, tmpRect.top, tmpRect.width, tmpRect.height);
				
				// 统一设置为前景色，统一方式了
				g.setColor(this.getFillColor());
				
				g.fillRect(tmpRect.left, tmpRect.top, endx, tmpRect.height);
				
				break;
			default:
				break;
			}
		}
		

		if (state[54] == 1) {
			// The value's share of the range, as the bar fills: with min 20, max 120, value 70 this
			// gives 50; max == min throws.
			step = 100 * (value - min) / (max - min);
			String str = String.valueOf(step);

			//绘制字符串
			g.setColor(color);

			// endx is reused here as the text width for centring, e.g. width 60 and text width 18
			// start the text 21 pixels in.
			endx = FontUtils.font.stringWidth(str);
			FontUtils.drawText(g, str, tmpRect.left + tmpRect.width / 2 - endx / 2, tmpRect.top, Graphics.TOP
					| Graphics.LEFT);
		}

	}

}
