/*
 * Draws one frame of an AnimatedSprite at the corners of a rectangle, pulling far-edge copies
 * inward by the frame's width or height so every copy lies inside the rectangle; each corner
 * passes its own final argument (0, 2, 1, 3) to drawAnchored.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CornerPainter extends FontUtils {
	public static void drawTopCorners(Graphics g, int x, int y, int width, AnimatedSprite sprite, int frameIndex) {
		int fw = sprite.getFrameWidth(frameIndex);
		sprite.drawAnchored(g, frameIndex, x, y, 0);
		sprite.drawAnchored(g, frameIndex, x + width - fw, y, 2);
	}

	public static void drawBottomCorners(Graphics g, int x, int y, int width, int height,
			AnimatedSprite sprite, int frameIndex) {
		int fw = sprite.getFrameWidth(frameIndex);
		int fh = sprite.getFrameHeight(frameIndex);
		sprite.drawAnchored(g, frameIndex, x, y + height - fh, 1);
		sprite.drawAnchored(g, frameIndex, x + width - fw, y + height - fh, 3);
	}

	public static void drawCorners(Graphics g, int x, int y, int width, int height,
			AnimatedSprite sprite, int frameIndex, int widthInc, int heightInc) {
		int fw = sprite.getFrameWidth(frameIndex);
		int fh = sprite.getFrameHeight(frameIndex);
		// widthInc and heightInc are split between opposite sides: near corners move by the
		// floored half and far corners by the remainder, so widthInc 5 shifts the left corners by
		// 2 and the right corners by 3.
		sprite.drawAnchored(g, frameIndex, x + (widthInc >> 1), y + (heightInc >> 1), 0);
		sprite.drawAnchored(g, frameIndex, x + width - fw + (widthInc - (widthInc >> 1)), y
				+ (heightInc >> 1), 2);
		sprite.drawAnchored(g, frameIndex, x + (widthInc >> 1), y + height - fh
				+ (heightInc - (heightInc >> 1)), 1);
		sprite.drawAnchored(g, frameIndex, x + width - fw + (widthInc - (widthInc >> 1)), y
				+ height - fh + (heightInc - (heightInc >> 1)), 3);
	}
}
