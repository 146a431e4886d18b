package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A room read from its package "<id >> 4>.pkg", an archive of named entries. The room r = id & 15
 * is laid out by entry "<r>.ldf" (see the constructor), "<r>.mc" holds its collision cells, and
 * the other entries are the images, tile sets and sprites the layout names.
 */
public final class Command3 extends ResourceArchive {
    /** The archive that holds the room's resources: the package itself. */
    public Command3 data;
    public String name;
    public int tileWidth;
    public int tileHeight;
    /** Per tile: tile set index << 4 | transition type 0-15 (see TileMap), or -1 for none. */
    public byte[][] grid;
    public int mapWidth;
    public int mapHeight;
    public Image backgroundImage;
    public Sprite[] sprites;
    /** Object layers, drawn in order: short[]{frame or -1 for a pattern, x, y, pattern}. */
    public Vector[] layers;
    /** Depth step between layers, so that layers 0 and 1 lie under the actors and 3 on over them. */
    public int layerStride;
    /** Patterns, short[][] of pieces {frame, x, y} placed from the tile's position. */
    public Vector patterns = new Vector();
    private TileMap[] tileSets;
    private int room;

    /**
     * Layout: UTF room name; short tile width, height; short rows, columns and rows x columns grid
     * bytes; UTF background image entry ("" for none); byte count and UTF entries of the tile sets
     * and of the sprites; byte layer count, each a short count of tiles of 4 shorts; short pattern
     * count, each a byte count of pieces of 3 shorts. Big-endian throughout.
     */
    public Command3(byte[] pkg) throws IOException {
        super(pkg);
        data = this;
        room = GameMidlet.instance.getScene().roomId;
        // The package holds up to 16 rooms. The low four bits of the scene's room id pick this
        // room's layout entry.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) get((room & 15) + ".ldf")));
        name = in.readUTF();
        tileWidth = in.readShort();
        tileHeight = in.readShort();
        // Dimension expressions are evaluated left to right, so the first short is the row count
        // and the second the column count.
        grid = new byte[in.readShort()][in.readShort()];
        for (int r = 0; r < grid.length; r++) {
            in.readFully(grid[r]);
        }
        // This needs at least one row. For example, 20 columns of 16-pixel tiles give a map 320
        // pixels wide.
        mapWidth = grid[0].length * tileWidth;
        mapHeight = grid.length * tileHeight;
        layerStride = mapHeight;
        String background = in.readUTF();
        if (background.length() > 0) {
            byte[] png = (byte[]) get(background);
            backgroundImage = Image.createImage(png, 0, png.length);
        }
        // Counts are read as signed bytes, so they must stay within 0 to 127. A higher count reads
        // negative and the array cannot be made.
        tileSets = new TileMap[in.readByte()];
        for (int i = 0; i < tileSets.length; i++) {
            tileSets[i] = new TileMap((byte[]) get(in.readUTF()));
        }
        sprites = new Sprite[in.readByte()];
        for (int i = 0; i < sprites.length; i++) {
            String entry = in.readUTF();
            sprites[i] = Sprite.load(entry, (byte[]) get(entry));
        }
        // the view takes layers 0 and 1 as lying under the actors, so there are at least two
        int layerCount = in.readByte();
        layers = new Vector[Math.max(2, layerCount)];
        for (int i = 0; i < layers.length; i++) {
            layers[i] = new Vector();
            // Layers added only to reach two read nothing from the stream and stay empty.
            for (int n = i < layerCount ? in.readShort() : 0; n > 0; n--) {
                layers[i].addElement(new short[]{in.readShort(), in.readShort(), in.readShort(), in.readShort()});
            }
        }
        for (int n = in.readShort(); n > 0; n--) {
            short[][] pattern = new short[in.readByte()][];
            for (int i = 0; i < pattern.length; i++) {
                pattern[i] = new short[]{in.readShort(), in.readShort(), in.readShort()};
            }
            patterns.addElement(pattern);
        }
    }

    public final TileMap[] getTileSets() {
        return tileSets;
    }

    /**
     * Picks every tile's frame from its tile set by the set's weights, the same for each load of
     * the room: (set << 24 | orientation << 16 | frame) by row and column, or -1.
     */
    public final int[][] resolveTiles(TileMap[] sets) {
        // The random source is seeded by the room and cells are visited row by row, so a room
        // always gets the same picks. Changing the visiting order changes them.
        SeedRandom random = new SeedRandom(room);
        for (int i = 0; i < sets.length; i++) {
            sets[i].buildIndex();
        }
        int[][] tiles = new int[grid.length][grid[0].length];
        for (int r = 0; r < grid.length; r++) {
            for (int c = 0; c < grid[r].length; c++) {
                int cell = grid[r][c];
                // Grid bytes are signed. Any byte of 0x80 or more reads negative and means no
                // tile, so only tile sets 0 to 7 can be named.
                int[] pick = cell < 0 ? new int[]{-1, 0} : sets[cell >> 4].pickTile(random, cell & 15);
                // For example, set 2, orientation 1 and frame 5 give 0x02010005. A negative frame
                // from the set means no tile.
                tiles[r][c] = pick[0] < 0 ? -1 : (cell >> 4) << 24 | pick[1] << 16 | pick[0];
            }
        }
        return tiles;
    }
}
