package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SelectionSprite extends Npc {
	public SelectionSprite(int id) {
		super(33, id);
	}

	/**
	 * Draws only while the focused npc is on the same tile
	 */
	public final void draw(Graphics g, int clipLeft, int clipTop) {
		// Drawn only on the focused npc's tile, so the marker follows focus and hides when there
		// is none.
		if (Constants.focusActor != null && Constants.focusActor.getTileX() == getTileX()
			&& Constants.focusActor.getTileY() == getTileY()) {
			super.draw(g, clipLeft, clipTop);
		}
	}
}
