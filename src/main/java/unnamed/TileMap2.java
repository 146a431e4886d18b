package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * TileMap class responsible for managing and rendering game tiles
 * 
 */
public final class TileMap2 {
	public TileMap2(Command3 map) {
		source = map;
		minimap = GameMidlet.instance.createMinimap();
		firstLoad = true;
		try {
			tileWidth = source.data.tileWidth;
			tileHeight = source.data.tileHeight;

			layers = source.data.getTileSets();
			tileIds = source.resolveTiles(layers);
			needsReload = false;
			if (firstLoad) {
				sharedSprites = null;
				sharedSprites = source.data.sprites;
				firstLoad = false;
			}

			// The grid is read as rows of columns, so grid[0] must exist; an empty grid throws
			// here and the catch below leaves the map partly set up.
			columns = source.grid[0].length;
			rows = source.grid.length;
			halfTileWidth = tileWidth >> 1;
			halfTileHeight = tileHeight >> 1;
			// Collision flags use half-tile cells, so the flag grid is twice as many cells across
			// and down as the tile grid.
			doubleColumns = columns << 1;
			doubleRows = rows << 1;
			loadFlags();

			if (scrollable) {
				// One extra tile covers a view that starts partway into a tile, and one more
				// covers a remainder; for a view 176 wide with 16-wide tiles that is 12 columns,
				// 192 pixels.
				tilesAcrossView = (Colors.viewWidth / tileWidth) + 1;
				tilesDownView = (Colors.viewHeight / tileHeight) + 1;
				if ((Colors.viewWidth % tileWidth) != 0) {
					tilesAcrossView++;
				}
				if ((Colors.viewHeight % tileHeight) != 0) {
					tilesDownView++;
				}
				bufferWidth = tilesAcrossView * tileWidth;
				bufferHeight = tilesDownView * tileHeight;
				buffer = null;
				buffer = Image.createImage(bufferWidth, bufferHeight);
				bufferGraphics = buffer.getGraphics();
				bufferDirty = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public int[][] tileIds = null;

	public boolean needsReload = true;

	public byte[][] flags = null;

	private byte[] rawData = null;

	/**
	 * Static, so sprites are taken from the first map built in this process and later maps reuse
	 * them.
	 */
	private static boolean firstLoad = true;

	public static Sprite[] sharedSprites = null;

	public int tileWidth;

	public int tileHeight;

	public int columns;

	public int rows;

	public int halfTileWidth;

	public int halfTileHeight;

	public int doubleColumns;

	public int doubleRows;

	public TileMap[] layers = null;

	public Command3 source;

	public static ImageHolder minimap;

	public boolean scrollable = true;

	public boolean bufferDirty = true;

	public Image buffer = null;

	public Graphics bufferGraphics;

	public int tilesAcrossView;

	public int tilesDownView;

	public int bufferWidth;

	public int bufferHeight;

	/**
	 * Converts world X coordinate to tile column index
	 */
	public final int toTileX(int x) {
		return x / tileWidth;
	}

	/**
	 * Converts world Y coordinate to tile row index
	 */
	public final int toTileY(int y) {
		return y / tileHeight;
	}

	/**
	 * Gets total map width in pixels
	 */
	public final int getMapWidth() {
		return source != null ? source.mapWidth : Colors.viewWidth;
	}

	/**
	 * Gets total map height in pixels
	 */
	public final int getMapHeight() {
		return source != null ? source.mapHeight : Colors.viewHeight;
	}

	/**
	 * Checks for collisions and restricts movement based on tile flags
	 */
	public final int traceMovement(int x, int y, int w, int h, int dir, int fromX, int fromY, int margin, byte collisionMask) {
		int bestMargin = margin;
		if (Colors.grid == null || source == null) {
			return bestMargin;
		}

		int startCol = 0;
		int endCol = 0;
		int startRow = 0;
		int endRow = 0;

		// Collision cells are half a tile wide and high
		startCol = (short) x / halfTileWidth;
		startRow = (short) y / halfTileHeight;
		endCol = (short) (x + w) / halfTileWidth + ((x + w) % halfTileWidth == 0 ? 0 : 1);
		endRow = (short) (y + h) / halfTileHeight + ((y + h) % halfTileHeight == 0 ? 0 : 1);

		if (startCol < 0) {
			startCol = 0;
		}

		if (startRow < 0) {
			startRow = 0;
		}

		// The end indices are clamped to the last valid cell so the loops stay inside the flag
		// grid.
		if (endCol >= doubleColumns) {
			endCol = doubleColumns - 1;
		}

		if (endRow >= doubleRows) {
			endRow = doubleRows - 1;
		}

		for (int row = startRow, tileX, tileY; row <= endRow; row++) {
			tileY = row * halfTileHeight;
			for (int col = startCol, prevMargin = 0; col <= endCol; col++) {
				prevMargin = bestMargin;
				tileX = col * halfTileWidth;
				if (ByteReader.rectsIntersect(tileX, tileY, halfTileWidth, halfTileHeight, x, y, w, h)) {
					// Only cells whose flags share no bit with collisionMask can change the result
					// from clipMove.
					if ((flags[row][col] & collisionMask) == 0) {
						bestMargin = ByteReader.clipMove(tileX, tileY, halfTileWidth, halfTileHeight, fromX, fromY, w, h, dir);
					}
					// The smallest margin over all overlapping cells wins, so a move is never
					// larger than any one cell allows.
					bestMargin = Math.min(bestMargin, prevMargin);
				}
			}
		}
		return bestMargin;
	}

	public final void loadFlags() {
		try {
			if (source.data != null) {
				StringBuffer name = new StringBuffer();
				// The flag file name is the low four bits of the room id followed by ".mc", giving
				// names 0.mc through 15.mc.
				name.append(GameMidlet.instance.getScene().roomId & 0x0000000F);
				name.append(".mc");
				rawData = ((byte[]) source.data.get(name.toString()));
			}
			// This runs even when there is no data, and then decodes whatever rawData was left
			// from before.
			flags = decodeFlags(rawData, doubleRows, doubleColumns);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The collision cells of a room from its ".mc" entry, one flag byte a cell by rows: value 2
	 * lets walkers pass, 4 actors with flag 4. Without the entry every cell lets walkers pass.
	 */
	public static byte[][] decodeFlags(byte[] raw, int rows, int cols) {
		byte[][] cells = new byte[rows][cols];
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				cells[row][col] = raw == null ? 2 : raw[row * cols + col];
			}
		}
		return cells;
	}

	/**
	 * Checks whether the cell at the given position is marked as walkable
	 */
	public final boolean isWalkableAt(int x, int y) {
		int col = x / halfTileWidth;
		int row = y / halfTileHeight;
		// Positions outside the flag grid count as not walkable.
		if (col >= 0 && col < flags[0].length && row >= 0 && row < flags.length) {
			// Bit 2 marks a cell as walkable; markWalkable sets the same bit.
			return (flags[row][col] & 2) != 0 ? true : false;
		}
		return false;
	}

	/**
	 * Marks a range of cells as walkable
	 */
	public final void markWalkable(int x, int y, int w, int h) {
		int endX = x + w;
		int endY = y + h;

		if (x < 0) {
			x = 0;
		}

		if (y < 0) {
			y = 0;
		}

		if (endX > doubleColumns) {
			endX = doubleColumns;
		}

		if (endY >= doubleRows) {
			endY = doubleRows;
		}

		// x and y are cell indices into flags, not pixels.
		for (int tileX = x, tileY = y; tileX < endX; tileX++) {
			for (tileY = y; tileY < endY; tileY++) {
				flags[tileY][tileX] = (byte) (flags[tileY][tileX] | 0x00000002);
			}
		}
	}
}
