/*
 * Builds and paints a depth-ordered draw list for a scrolled map view, and hit-tests the actors
 * drawn. collectVisible fills cells with four-short records of kind, index, depth key and x. It
 * adds visible tiles of layers 0 and 1 first, then visible non-culled actors, then tiles of the
 * higher layers, and sorts only the part from the first actor onward. drawEntries walks the
 * records in that order, painting each actor or tile and recording actor hit boxes. findNearest
 * and hasCoveringObject share the static scratchRect, and drawTiled separately draws the wrapping
 * background image.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollingMapView extends Colors
{
    // Shared scratch rect used while hit-testing actors.
    private static int[] scratchRect = new int[4];

    public ScrollingMapView(Command3 data)
    {
        super(data);
    }

    /** Gathers the visible layer tiles and actors into the draw list. */
    protected final void collectVisible()
    {
        // Each entry takes 4 shorts.
        int used = 0;
        Command3 data = this.map.data;

        // Collect visible tiles from the two lowest layers.
        for (int layer = 0; layer < 2; ++layer)
        {
            int tileCount = data.layers[layer].size();

            for (int index = 0; index < tileCount; ++index)
            {
                short[] tile;

                if (isVisible(tile = (short[])data.layers[layer].elementAt(index)))
                {
                    short tileX = tile[1];
                    short tileY = tile[2];
                    // Kind is layer + 100, so drawEntries can tell tiles (kind 100 and up) from
                    // actors (kind 0) and recover the layer by subtracting 100.
                    this.cells[used++] = (short)(layer + 100);
                    this.cells[used++] = (short)index;
                    // The depth key offsets each layer by a multiple of layerStride. With stride
                    // 1000, a tile at y 40 gets 40 - 2000 on layer 0 and 40 - 1000 on layer 1.
                    this.cells[used++] = (short)(tileY + data.layerStride * (layer - 2));
                    this.cells[used++] = tileX;
                }
            }
        }

        // Records before this offset, the low-layer tiles, keep their collection order and are
        // left out of the sort.
        int actorStart = used;
        int actorCount = ActorRegistry.activeActors.size();
        int plainCount = 0;

        // Merge actors into the draw list, culling plain sprites beyond the configured maximum.
        for (int index = 0; index < actorCount; ++index)
        {
            Npc actor;

            if ((actor = (Npc)ActorRegistry.activeActors.elementAt(index)) instanceof PlainSprite)
            {
                // PlainSprites count toward Settings.maxVisible. The first maxVisible are kept,
                // and later ones are marked culled and left out, so list order decides which
                // survive.
                if (++plainCount > Settings.maxVisible)
                {
                    actor.culled = true;
                    continue;
                }

                actor.culled = false;
            }
            else if (actor instanceof SelectionSprite)
            {
                // A SelectionSprite is culled only when the PlainSprites seen so far already
                // exceed the limit; other actor types are never culled here.
                if (plainCount > Settings.maxVisible)
                {
                    actor.culled = true;
                    continue;
                }

                actor.culled = false;
            }

            this.bounds = actor.getAbsoluteBounds(this.bounds);

            // Actors outside the view rect are skipped but keep the culled value set above.
            if (ByteReader.rectsIntersect(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], this.viewX, this.viewY, this.width, this.height))
            {
                this.cells[used++] = 0;
                this.cells[used++] = (short)index;
                // Actors use the same depth key as tiles, with their level in place of the layer,
                // so an actor at level 2 sorts by its plain y.
                this.cells[used++] = (short)(actor.getY() + data.layerStride * (actor.getLevel() - 2));
                this.cells[used++] = (short)actor.getX();
            }
        }

        // Collect tiles from the higher layers.
        for (int layer = 2; layer < data.layers.length; ++layer)
        {
            int tileCount = data.layers[layer].size();

            for (int index = 0; index < tileCount; ++index)
            {
                short[] tile;

                if (isVisible(tile = (short[])data.layers[layer].elementAt(index)))
                {
                    short tileX = tile[1];
                    short tileY = tile[2];
                    this.cells[used++] = (short)(layer + 100);
                    this.cells[used++] = (short)index;
                    // For layer 3 at stride 1000, a tile at y 40 gets key 1040.
                    this.cells[used++] = (short)(tileY + data.layerStride * (layer - 2));
                    this.cells[used++] = tileX;
                }
            }
        }

        this.count = used;
        // Operator precedence makes the count (this.count - actorStart) >> 2, and both arguments
        // are in records. For example, actorStart 24 and count 64 sort 10 records starting at
        // record 6.
        this.sortByDepth(this.cells, actorStart >> 2, this.count - actorStart >> 2);
    }

    /** Returns the hit actor whose centre is nearest the given screen point, else null. */
    public static Npc findNearest(int x, int y)
    {
        // Converts the screen point to map coordinates by adding the view origin, to match the
        // absolute bounds used below.
        x += viewX;
        y += viewY;
        Npc nearest = null;
        // Only an actor whose distance value from the point is below 1000 can be returned.
        int best = 1000;

        for (int index = 0; index < ActorRegistry.activeActors.size(); ++index)
        {
            Npc actor;

            // Skips actors the target filter rejects and actors culled by the last collectVisible.
            if (TargetFinder.filterTarget(actor = (Npc)ActorRegistry.activeActors.elementAt(index)) != null && !actor.culled)
            {
                // Reuse the shared rect; a non-null edge rect replaces it.
                scratchRect = actor.getAbsoluteBounds(scratchRect);
                int[] edgeRect;

                if ((edgeRect = actor.getEdgeRect()) != null)
                {
                    // When an edge rect exists, it is used instead of the bounds for both the hit
                    // test and the centre.
                    scratchRect = edgeRect;
                }

                if (ByteReader.containsPoint(scratchRect[0], scratchRect[1], scratchRect[2], scratchRect[3], x, y))
                {
                    // Keep the actor whose centre is closest to the touch point.
                    int distance;

                    if ((distance = ByteReader.distanceSq(scratchRect[0] + scratchRect[2] / 2, scratchRect[1] + scratchRect[3] / 2, x, y)) < best)
                    {
                        best = distance;
                        nearest = actor;

                        if (Settings.vibrate)
                        {
                            // Vibrates each time a closer actor is found, so one call may vibrate
                            // several times.
                            GameMidlet.display.vibrate(50);
                        }
                    }
                }
            }
        }

        return nearest;
    }

    /** Returns true if a PlainSprite covers the given point. */
    public static boolean hasCoveringObject(int x, int y)
    {
        for (int index = 0; index < ActorRegistry.activeActors.size(); ++index)
        {
            Npc actor;

            if ((actor = (Npc)ActorRegistry.activeActors.elementAt(index)) instanceof PlainSprite)
            {
                // Unlike findNearest, no view origin is added here, so x and y must already be in
                // the space of getAbsoluteBounds.
                scratchRect = actor.getAbsoluteBounds(scratchRect);

                if (ByteReader.containsPoint(scratchRect[0], scratchRect[1], scratchRect[2], scratchRect[3], x, y))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /** Paints the collected entries in list order, registering actor bounds. */
    protected final void drawEntries(Graphics graphics, int offsetX, int offsetY)
    {
        // A new list is made for each draw, so it holds only the boxes from this pass.
        this.hitBoxes = new Vector();

        for (int entry = 0; entry < this.count; entry += 4)
        {
            short kind = this.cells[entry];
            short index = this.cells[entry + 1];

            // kind 0 means actor; kind >= 100 is map layer + 100.
            switch (kind)
            {
                case 0:
                    // The index is checked against the current list size, so a record whose actor
                    // index is past the end is skipped.
                    if (index < ActorRegistry.activeActors.size())
                    {
                        Npc actor;

                        // Render and register bounds for hit-testing.
                        (actor = (Npc)ActorRegistry.activeActors.elementAt(index)).paintNow(graphics, offsetX, offsetY);
                        this.bounds = actor.getAbsoluteBounds(this.bounds);
                        this.addHitBox(this.bounds, offsetX, offsetY);
                    }

                    break;

                default:
                    short[] tile = (short[])this.map.data.layers[kind - 100].elementAt(index);

                    // Tiles marked -1 use a shared pattern; otherwise a frame of a shared sprite.
                    if (tile[0] == -1)
                    {
                        // tile[0] of -1 marks a pattern tile, and tile[3] picks its pattern from
                        // map.data.patterns.
                        this.drawPiece(entry, (short[][])this.map.data.patterns.elementAt(tile[3]), this.bounds, graphics, offsetX, offsetY);
                    }
                    else
                    {
                        // Shared-sprite tile: apply tile frame id, then shift by position.
                        TileMap2.sharedSprites[0].fillBox(this.bounds, tile[0]);
                        this.bounds[0] += tile[1];
                        this.bounds[1] += tile[2];
                        this.drawSegment(entry, 0, tile, this.bounds, graphics, offsetX, offsetY);
                    }
            }
        }
    }

    public final void paint(Graphics graphics, int offsetX, int offsetY)
    {
        super.paint(graphics, offsetX, offsetY);
    }

    /** Renders the scrolling background tiled, wrapping at the map boundary. */
    public final void drawTiled(Graphics graphics, int offsetX, int offsetY)
    {
        // Source offsets into the tile image, modulo the map bounds.
        int shiftX = this.viewX % this.map.mapWidth - offsetX;
        // With mapWidth 240, viewX 300, offsetX 0 and width 176, shiftX is 60 and wrapX is 476 %
        // 240 = 236. The image is therefore drawn from column 60 and starts over at x 180.
        int wrapX = (this.viewX + this.width) % this.map.mapWidth;
        int shiftY = this.viewY % this.map.mapHeight - offsetY;
        int wrapY = (this.viewY + this.height) % this.map.mapHeight;

        // Current clip rect, restored between quadrants.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        Image image;
        // An offscreen image the size of the map is created on every call; the four pieces are
        // drawn into it, and it is then copied to graphics at 0, 0.
        Graphics target = (image = Image.createImage(this.map.mapWidth, this.map.mapHeight)).getGraphics();

        // Draw the four wrapped quadrants: top-left, top-right, bottom-left, bottom-right.
        target.clipRect(0, 0, this.map.mapWidth - shiftX, this.map.mapHeight - shiftY);
        target.drawImage(this.map.backgroundImage, -shiftX, -shiftY, 0);
        // clipRect only narrows the clip, so the clip is reset from the caller's values before
        // each piece. Without the reset, each later piece would also be clipped to the earlier
        // ones.
        target.setClip(clipX, clipY, clipWidth, clipHeight);
        target.clipRect(this.map.mapWidth - shiftX, 0, wrapX, this.map.mapHeight - shiftY);
        target.drawImage(this.map.backgroundImage, this.map.mapWidth - shiftX, -shiftY, 0);
        target.setClip(clipX, clipY, clipWidth, clipHeight);
        target.clipRect(0, this.map.mapHeight - shiftY, this.map.mapWidth - shiftX, wrapY);
        target.drawImage(this.map.backgroundImage, -shiftX, this.map.mapHeight - shiftY, 0);
        target.setClip(clipX, clipY, clipWidth, clipHeight);
        target.clipRect(this.map.mapWidth - shiftX, this.map.mapHeight - shiftY, wrapX, wrapY);
        target.drawImage(this.map.backgroundImage, this.map.mapWidth - shiftX, this.map.mapHeight - shiftY, 0);
        graphics.drawImage(image, 0, 0, 0);
    }
}
