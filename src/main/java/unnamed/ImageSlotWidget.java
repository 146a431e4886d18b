package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Slot that holds an icon
 * 
 */
public final class ImageSlotWidget extends Widget2 {
	public ImageSlotWidget(Session session, int[] state, String text) {
		super(session, state);
		setKind(11);
	}

	public final void drawContent(Graphics g) {
		AnimatedSprite sprite;
		int frame;

		super.drawContent(g);
		fillInnerBounds(tmpRect);
		computeAbsolutePosition(tmpOffset);

		// The sprite is a script object handle from state[50]; state[51] is its frame.
		sprite = (AnimatedSprite) owner.vm.resolveObject(state[50]);
		frame = state[51];

		// A negative frame hides the icon.
		if (sprite != null && frame >= 0) {
			sprite.draw(g, frame, tmpOffset.x + tmpRect.left, tmpOffset.y + tmpRect.top);
		}
	}
}
