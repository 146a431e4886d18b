package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A static label, with text/icon
 * 
 */
public final class LabelWidget extends Widget2 {
	private AnimatedSprite icon;

	public String caption;

	public LabelWidget(Session parent, int[] i18n, String text, AnimatedSprite sprite) {
		super(parent, i18n);
		this.icon = sprite;
		caption = null;
		setKind(7);
	}

	public final void paint(Graphics g) {
		int frame;

		super.paint(g);
		// Both origin and shift are applied before the text position is taken from their sum.
		translate(origin);
		translate(shift);

		frame = properties[50];
		// Nothing is drawn unless an icon, a caption and a positive frame from properties[50] are
		// all present.
		if (icon != null && caption != null) {
			if (frame > 0) {
				FontUtils.drawGlyphString(g, icon, frame, caption, origin.x + shift.x, origin.y + shift.y, 0, 0);
			}
		}
	}
}
