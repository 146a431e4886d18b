/*
 * An Npc, built with 1 and its id, that has fixed marker colours and origin, lays out its children
 * on each enabled tick, and draws only while it shares the focus actor's position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PlainSprite extends Npc {

    public PlainSprite(int id) {
        super(1, id);
        this.markerColor = 0xFF00;
        this.markerAltColor = 0xFFFFFF;
        this.originX = -12;
        this.originY = -60;
    }

    public final void tick() {
        super.tick();
        if (isEnabled()) {
            layoutChildren();
        }
    }

    public final void draw(Graphics g, int x, int y) {
        // Nothing is drawn when there is no focus actor or its position differs, even by one
        // pixel.
        if (Constants.focusActor == null || Constants.focusActor.getX() != getX() || Constants.focusActor.getY() != getY()) {
            return;
        }
        super.draw(g, x, y);
    }

    /**
     * Can close once its position matches serverX and serverY, or otherwise when dirty is set.
     */
    public final boolean canClose() {
        if (!super.canClose() || disabled) {
            return false;
        }
        if (this.x == this.serverX) {
            if (this.y == this.serverY) {
                return true;
            }
        }
        return dirty;
    }
}
