package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Slot that holds an icon
 * 
 */
public final class ImageSlotWidget extends Widget2 {
	public ImageSlotWidget(Session parent, int[] i18n, String text) {
		super(parent, i18n);
		setKind(11);
	}

	public final void paint(Graphics g) {
		AnimatedSprite sprite;
		int icon;

		super.paint(g);
		translate(cursor);
		translate(origin);

		// The sprite is a script object handle from properties[50]; properties[51] is its frame.
		sprite = (AnimatedSprite) session.vm.resolveObject(properties[50]);
		icon = properties[51];

		// A negative frame hides the icon.
		if (sprite != null && icon >= 0) {
			sprite.draw(g, icon, origin.x + cursor.x, origin.y + cursor.y);
		}
	}
}
