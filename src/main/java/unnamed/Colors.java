package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The map view of a room: it follows the camera, gathers the visible tiles and actors in depth
 * order and draws them over the room's ground tiles. Also holds the screen, view and frame
 * globals and the room's path search.
 */
public abstract class Colors {
    public static int screenWidth;
    public static int screenHeight;
    public static int displayWidth;
    public static int displayHeight;
    public static int viewWidth;
    public static int viewHeight;
    /** Frames within the current second; it wraps at Settings.frameRate. */
    public static int frameTimer;
    /** Screen column where the view starts. */
    public static int cameraX;
    /** World position of the view's top left corner. */
    public static int viewX;
    public static int viewY;
    /** The view of the loaded room, the one paths are searched on, and the room's cells. */
    public static Colors instance;
    public static Colors pathMap;
    public static TileMap2 grid;
    /** Orientations 0-3 of a tile as the MIDP image transforms none, rotate 90, 180 and 270. */
    private static final int[] TURNS = {0, 5, 3, 6};

    public Command3 map;
    /** The room's tile data, whose buffer holds the ground under the view. */
    public TileMap2 roomTiles;
    /** The draw list, 4 shorts an entry: kind (0 actor, 100 + layer), index, depth, x. */
    protected short[] cells = new short[0];
    protected int count;
    protected int[] bounds = new int[4];
    /** Screen boxes of the actors drawn this frame. */
    protected Vector hitBoxes = new Vector();
    /** Size of the view. */
    protected int width;
    protected int height;
    private int bufferColumn = -1;
    private int bufferRow = -1;

    public Colors(Command3 map) {
        this.map = map;
        instance = this;
        width = viewWidth;
        height = viewHeight;
    }

    public static void advanceTime() {
        frameTimer++;
    }

    /**
     * True where the room lets a walker stand (cells of mask 2, see TileMap2.decodeFlags): the bit
     * that TileMap2.isWalkableAt tests.
     */
    public static boolean isWalkable(int x, int y) {
        // Negative coordinates, or no room grid, are never walkable.
        return grid != null && x >= 0 && y >= 0 && grid.isWalkableAt(x, y);
    }

    protected abstract void collectVisible();

    protected abstract void drawEntries(Graphics g, int offsetX, int offsetY);

    /** Per frame: the player's controls, the camera, then the draw list. */
    public final void tick() {
        if (GameState.instance.player != null) {
            // The player's controls run only while GameState has a player.
            GameState.instance.update();
        }
        Widget target = Camera.target != null ? Camera.target : Constants.player;
        if (!Camera.frozen && target != null) {
            // This centres the target and stops at the map edges. With a map 400 wide, a view 240
            // wide and the target at 380, 260 clamps to 160. A map narrower than the view gives 0.
            viewX = Math.max(0, Math.min(target.x - width / 2, map.mapWidth - width));
            viewY = Math.max(0, Math.min(target.y - height / 2, map.mapHeight - height));
        }
        int entries = ActorRegistry.activeActors.size();
        for (int i = 0; i < map.layers.length; i++) {
            entries += map.layers[i].size();
        }
        // This allows 4 shorts per entry. The array only grows, and a regrown one starts empty.
        if (cells.length < entries << 2) {
            cells = new short[entries << 2];
        }
        collectVisible();
    }

    /** Draws the view from screen column left; frame is the frame within the second. */
    public final void render(Graphics g, int left, int frame) {
        g.setClip(left, 0, width, height);
        // The offset puts world column viewX at screen column left.
        paint(g, viewX - left, viewY);
    }

    /** Draws background, ground and the draw list with the world point offsetX, offsetY at 0, 0. */
    public void paint(Graphics g, int offsetX, int offsetY) {
        if (map.backgroundImage != null) {
            g.drawImage(map.backgroundImage, -offsetX, -offsetY, 0);
        }
        TileMap2 tiles = roomTiles;
        // A negative offset, when viewX is less than left, skips the ground buffer.
        if (tiles != null && tiles.buffer != null && tiles.tileIds != null && offsetX >= 0 && offsetY >= 0) {
            int column = offsetX / tiles.tileWidth;
            int row = offsetY / tiles.tileHeight;
            // The buffer is redrawn only on a new tile column or row, or when marked dirty.
            // Scrolling within a tile just moves it: offset 37 with 16-pixel tiles gives column 2,
            // drawn at -5.
            if (tiles.bufferDirty || column != bufferColumn || row != bufferRow) {
                Graphics bg = tiles.bufferGraphics;
                bg.setColor(0);
                bg.fillRect(0, 0, tiles.bufferWidth, tiles.bufferHeight);
                // the buffer is drawn opaque: cells with no tile show the room's background
                if (map.backgroundImage != null) {
                    bg.drawImage(map.backgroundImage, -column * tiles.tileWidth, -row * tiles.tileHeight, 0);
                }
                for (int r = 0; r < tiles.tilesDownView && row + r < tiles.rows; r++) {
                    for (int c = 0; c < tiles.tilesAcrossView && column + c < tiles.columns; c++) {
                        // Bits 24 and up are the layer, bits 16 and 17 the orientation and the low
                        // 16 bits the frame. A negative id leaves the cell empty, so layers stay
                        // below 128.
                        int tile = tiles.tileIds[row + r][column + c];
                        if (tile >= 0) {
                            tiles.layers[tile >>> 24].drawAnchored(bg, tile & 0xFFFF, c * tiles.tileWidth, r * tiles.tileHeight, TURNS[(tile >> 16) & 3]);
                        }
                    }
                }
                tiles.bufferDirty = false;
                bufferColumn = column;
                bufferRow = row;
            }
            g.drawImage(tiles.buffer, column * tiles.tileWidth - offsetX, row * tiles.tileHeight - offsetY, 0);
        }
        drawEntries(g, offsetX, offsetY);
        // labels, bars and images the actors queued go on top of the draw list
        DrawQueue.drawAll(g);
    }

    /** True when the tile's box reaches into the view. */
    protected final boolean isVisible(short[] tile) {
        tileBox(tile, bounds);
        return ByteReader.rectsIntersect(bounds[0], bounds[1], bounds[2], bounds[3], viewX, viewY, width, height);
    }

    /** The world box of a layer tile: its sprite frame, or all the pieces of its pattern. */
    private void tileBox(short[] tile, int[] box) {
        box[0] = tile[1];
        box[1] = tile[2];
        box[2] = box[3] = 0;
        // A frame of -1 marks a pattern tile, whose pattern index is tile[3].
        if (tile[0] != -1) {
            TileMap2.sharedSprites[0].fillBox(box, tile[0]);
            box[0] += tile[1];
            box[1] += tile[2];
            return;
        }
        short[][] pattern = (short[][]) map.patterns.elementAt(tile[3]);
        // The box starts with width and height 0, so the first piece replaces the origin set
        // above.
        int[] piece = new int[4];
        for (int i = 0; i < pattern.length; i++) {
            TileMap2.sharedSprites[0].fillBox(piece, pattern[i][0]);
            piece[0] += tile[1] + pattern[i][1];
            piece[1] += tile[2] + pattern[i][2];
            ByteReader.union(box, piece);
        }
    }

    /** Orders the entries from firstActor on by depth; earlier ones lie under all of them. */
    protected final void sortByDepth(short[] entries, int firstActor, int actorCount) {
        short[] held = new short[4];
        // This is an insertion sort. Entries before firstActor never move, and entries of equal
        // depth keep their collected order.
        for (int i = firstActor + 1; i < count >> 2; i++) {
            System.arraycopy(entries, i << 2, held, 0, 4);
            int j = i - 1;
            // The strict > is what keeps equal depths in order.
            while (j >= firstActor && entries[(j << 2) + 2] > held[2]) {
                System.arraycopy(entries, j << 2, entries, (j + 1) << 2, 4);
                j--;
            }
            System.arraycopy(held, 0, entries, (j + 1) << 2, 4);
        }
    }

    /** Keeps an actor's screen box for hit tests. */
    protected final void addHitBox(int[] box, int offsetX, int offsetY) {
        // The box is copied into screen coordinates, so the caller may reuse its array.
        hitBoxes.addElement(new int[]{box[0] - offsetX, box[1] - offsetY, box[2], box[3]});
    }

    /** Draws the pieces of the pattern of the tile at entry. */
    protected final void drawPiece(int entry, short[][] pattern, int[] box, Graphics g, int offsetX, int offsetY) {
        // entry is the index of the entry's first short, and its kind less 100 gives the layer.
        short[] tile = (short[]) map.layers[cells[entry] - 100].elementAt(cells[entry + 1]);
        for (int i = 0; i < pattern.length; i++) {
            TileMap2.sharedSprites[0].draw(g, pattern[i][0], tile[1] + pattern[i][1] - offsetX, tile[2] + pattern[i][2] - offsetY);
        }
    }

    /** Draws the tile's frame of shared sprite part when its box is in the view. */
    protected final void drawSegment(int entry, int part, short[] tile, int[] box, Graphics g, int offsetX, int offsetY) {
        // The box is in world coordinates, as is the view test.
        if (ByteReader.rectsIntersect(box[0], box[1], box[2], box[3], viewX, viewY, width, height)) {
            TileMap2.sharedSprites[part].draw(g, tile[0], tile[1] - offsetX, tile[2] - offsetY);
        }
    }

    /**
     * Cells from column c0, row r0 to c1, r1 over cells of the room that share a bit with mask,
     * {column, row} from start to end with the fewest steps; null when there is none.
     */
    public final short[][] findPath(int c0, int r0, int c1, int r1, byte mask) {
        // grid must be set; flags are indexed by row, then column.
        byte[][] flags = grid.flags;
        int rows = flags.length;
        int cols = flags[0].length;
        // Only the target cell must match the mask; the start cell need not.
        if (c0 < 0 || r0 < 0 || c1 < 0 || r1 < 0 || c0 >= cols || c1 >= cols || r0 >= rows || r1 >= rows || (flags[r1][c1] & mask) == 0) {
            return null;
        }
        // This holds each cell's predecessor, -1 while unvisited. The start is its own
        // predecessor, which ends the walk back.
        int[] from = new int[rows * cols];
        for (int i = 0; i < from.length; i++) {
            from[i] = -1;
        }
        // Each cell is queued at most once, so rows * cols places are enough.
        int[] queue = new int[rows * cols];
        int start = r0 * cols + c0;
        int end = r1 * cols + c1;
        int head = 0;
        int tail = 0;
        queue[tail++] = start;
        from[start] = start;
        // This is a breadth-first search that stops as soon as the end is reached, so the path has
        // the fewest steps.
        while (head < tail && from[end] == -1) {
            int cell = queue[head++];
            for (int n = 0; n < 8; n += 2) {
                // Cells are numbered row * cols + column: with 10 columns, cell 23 is column 3,
                // row 2. neighborOffsets is read as four column and row pairs.
                int c = cell % cols + Geometry.neighborOffsets[n];
                int r = cell / cols + Geometry.neighborOffsets[n + 1];
                if (c >= 0 && r >= 0 && c < cols && r < rows && from[r * cols + c] == -1 && (flags[r][c] & mask) != 0) {
                    from[r * cols + c] = cell;
                    queue[tail++] = r * cols + c;
                }
            }
        }
        if (from[end] == -1) {
            return null;
        }
        // The length counts both the start and the end, so a start equal to the end gives a
        // one-cell path.
        int length = 1;
        for (int cell = end; cell != start; cell = from[cell]) {
            length++;
        }
        short[][] path = new short[length][];
        // The path is filled from the back, so path[0] is the start.
        for (int cell = end; length > 0; cell = from[cell]) {
            path[--length] = new short[]{(short) (cell % cols), (short) (cell / cols)};
        }
        return path;
    }
}
