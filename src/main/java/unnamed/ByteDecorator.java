/*
 * Draws map markers for the actors in ActorRegistry.activeActors inside a rectangular area
 * described by the shared tileSizes array. A world position is shifted right by tileSizes[6],
 * moved by the area's left and top, and centred on the marker's size. Kinds 1 to 3 fill a square
 * whose side is tileSizes[5], and kinds 4 and 5 draw an image, AnimatedSprite or Drawable. Kinds 3
 * and 4 are pushed back inside the area's edges. Other kinds are skipped when any part would fall
 * outside the area. write swaps the array that every later draw reads.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ByteDecorator extends ImageHolder {

    // Format: [0] not used here, left, top, width, height, marker size, coordinate shift (world >> shift)
    public static int[] tileSizes = {175, 5, 5, 70, 70, 4, 3};

    /**
     * Returns the live array rather than a copy, so changing its entries changes how the next draw
     * places markers.
     */
    public static int[] read() { return tileSizes; }

    /**
     * The array needs at least seven entries, because indexes up to 6 are read while drawing.
     */
    public static void write(int[] sizes) { tileSizes = sizes; }

    protected final void loadImage(byte[] data) { }

    public static void draw(Graphics g) {
        // The count is read once, before the loop. If the vector shrinks during the pass,
        // elementAt throws and the catch below ends drawing.
        int count = ActorRegistry.activeActors.size();
        for (int i = 0; i < count; ) {
            Npc entity;

            try {
                entity = (Npc) ActorRegistry.activeActors.elementAt(i);
            } catch (Exception e) {
                // Any exception, including an element that is not an Npc, ends the whole pass, so
                // the remaining actors get no marker this frame.
                return;
            }

            // A markerKind of zero or less draws nothing, and kinds above 5 fall to the default
            // case.
            if (entity.markerKind > 0) {
                // PlainSprite entities are drawn only when they match the focused actor
                boolean isFocused = (entity.getId() == Constants.focusActor.getId())
                        && entity.getKind() == Constants.focusActor.getKind();

                if (isFocused || !(entity instanceof PlainSprite)) {
                    switch (entity.markerKind) {
                        case 1:
                            // An altColor of -1 turns blinking off. This square is dropped when it
                            // would leave the area.
                            drawCursor(g, entity.x, entity.y, entity.markerColor, -1, false);
                            break;

                        case 2:
                            // Alternates between markerColor and markerAltColor as blinkCounter
                            // advances.
                            drawCursor(g, entity.x, entity.y, entity.markerColor, entity.markerAltColor, false);
                            break;

                        case 3:
                            // Same square as kind 1, but clamped to the area's edge instead of
                            // hidden.
                            drawCursor(g, entity.x, entity.y, entity.markerColor, -1, true);
                            break;

                        case 4:
                            // Kind 4 clamps the tag object to the edge, while kind 5 below hides
                            // it when it falls outside.
                            drawObject(g, entity.tag, entity.tagFrame, entity.x, entity.y, true);
                            break;

                        case 5:
                            drawObject(g, entity.tag, entity.tagFrame, entity.x, entity.y, false);
                            break;

                        default:
                            break;
                    }
                }
            }

            i++;
        }
    }

    // Clamps the given position so the marker stays within the map area
    private static int[] clampTileBounds(int tx, int ty, int w, int h) {
        // Example with the defaults (left 5, width 70, side 4): the allowed x range is 5..71, so
        // an x of 80 becomes 71 and an x of 2 becomes 5.
        if (tx < tileSizes[1])
            tx = tileSizes[1];
        else if (tx > tileSizes[1] + tileSizes[3] - w)
            tx = tileSizes[1] + tileSizes[3] - w;
        if (ty < tileSizes[2])
            ty = tileSizes[2];
        else if (ty > tileSizes[2] + tileSizes[4] - h)
            ty = tileSizes[2] + tileSizes[4] - h;
        return new int[] { tx, ty };
    }

    private static void drawCursor(Graphics g, int worldX, int worldY, int color, int altColor, boolean clamp) {
        // Example with the defaults: worldX 100 >> 3 gives 12, plus left 5 gives 17, minus 4 >> 1
        // gives 15. The square covers x 15..18 around the point 17.
        int tx = (worldX >> tileSizes[6]) + tileSizes[1] - (tileSizes[5] >> 1);
        int ty = (worldY >> tileSizes[6]) + tileSizes[2] - (tileSizes[5] >> 1);

        if (clamp) {
            int[] bounds = clampTileBounds(tx, ty, tileSizes[5], tileSizes[5]);
            tx = bounds[0]; ty = bounds[1];
        } else if (isOutsideBounds(tx, ty, tileSizes[5], tileSizes[5])) {
            return;
        }

        g.setColor(color);
        // Over each run of 8 counter values, 0..3 use the main color and 4..7 use the alternate
        // color.
        if (altColor != -1 && AppContext.blinkCounter % 8 >= 4)
            g.setColor(altColor);

        g.fillRect(tx, ty, tileSizes[5], tileSizes[5]);
    }

    private static void drawObject(Graphics g, Object obj, int frameIndex, int worldX, int worldY, boolean clamp) {
        if (obj == null)
            return;

        Image image = null;
        AnimatedSprite anim = null;
        Drawable drawable = null;
        // Only a Drawable fills this array: entries 2 and 3 give its size, and entries 0 and 1 are
        // subtracted from the draw position below.
        int[] drawableBounds = new int[4];
        int objWidth, objHeight;

        if (obj instanceof AnimatedSprite) {
            anim = (AnimatedSprite) obj;
            objWidth = anim.getFrameWidth(frameIndex);
            objHeight = anim.getFrameHeight(frameIndex);
        } else if (obj instanceof Drawable) {
            drawable = (Drawable) obj;
            drawableBounds = drawable.fillBounds(drawableBounds, frameIndex);
            objWidth = drawableBounds[2];
            objHeight = drawableBounds[3];
        } else if (obj instanceof Image) {
            image = (Image) obj;
            objWidth = image.getWidth();
            objHeight = image.getHeight();
        } else {
            return;
        }

        // Centres on the object's own size, so a 20-pixel-wide frame starts 10 pixels left of the
        // mapped point.
        int tx = (worldX >> tileSizes[6]) + tileSizes[1] - (objWidth >> 1);
        int ty = (worldY >> tileSizes[6]) + tileSizes[2] - (objHeight >> 1);

        if (clamp) {
            int[] bounds = clampTileBounds(tx, ty, objWidth, objHeight);
            tx = bounds[0]; ty = bounds[1];
        } else if (isOutsideBounds(tx, ty, objWidth, objHeight)) {
            return;
        }

        // The bounds test above used the position before this shift. The shift moves the Drawable
        // so that its bounds box, not its origin, lands at that position.
        if (obj instanceof Drawable) {
            tx -= drawableBounds[0];
            ty -= drawableBounds[1];
        }

        if (image != null) {
            g.drawImage(image, tx, ty, Graphics.TOP | Graphics.LEFT);
        } else if (anim != null) {
            anim.draw(g, frameIndex, tx, ty);
        } else if (drawable != null) {
            drawable.draw(g, tx, ty);
        }
    }

    /**
     * True when any edge crosses the area, so a marker that is only partly outside still counts as
     * outside.
     */
    private static boolean isOutsideBounds(int tx, int ty, int w, int h) {
        return tx < tileSizes[1] || tx > tileSizes[1] + tileSizes[3] - w
                || ty < tileSizes[2] || ty > tileSizes[2] + tileSizes[4] - h;
    }
}
