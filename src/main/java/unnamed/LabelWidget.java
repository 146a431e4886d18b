package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A static label, with text/icon
 * 
 */
public final class LabelWidget extends Widget2 {
	private AnimatedSprite icon;

	public String caption;

	public LabelWidget(Session session, int[] state, String text, AnimatedSprite sprite) {
		super(session, state);
		this.icon = sprite;
		caption = null;
		setKind(7);
	}

	public final void drawContent(Graphics g) {
		int frame;

		super.drawContent(g);
		// Both origin and shift are applied before the text position is taken from their sum.
		computeAbsolutePosition(tmpOffset);
		fillInnerBounds(tmpRect);

		frame = state[50];
		// Nothing is drawn unless an icon, a caption and a positive frame from state[50] are
		// all present.
		if (icon != null && caption != null) {
			if (frame > 0) {
				FontUtils.drawGlyphString(g, icon, frame, caption, tmpOffset.x + tmpRect.left, tmpOffset.y + tmpRect.top, 0, 0);
			}
		}
	}
}
