/*
 * Arranges a container's children in a grid of cells, each cell a Vector that may hold several
 * children. buildGrid first places children that have an entry in cellSpans into every cell their
 * Bounds cover, then fills the other children row by row into empty cells. computeSizes then takes
 * each column's widest and each row's tallest per-cell preferred size. layoutContainer,
 * preferredSize and exportState each build a fresh GridState, so nothing about the grid is cached
 * between calls.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class GridLayout extends Layout {
	/**
	 * A zero column or row count means that dimension is derived from the child count in
	 * buildGrid.
	 */
	public int columnCount;

	public int rowCount;
	/**
	 * Maps a child Widget2 to the Bounds giving its origin cell, its span in columns and rows, and
	 * its four insets.
	 */
	public Hashtable cellSpans = new Hashtable();


	public GridLayout() {
		this.columnCount = (this.rowCount = 0);
	}

	public GridLayout(int columns, int rows) {
		this.columnCount = columns;
		this.rowCount = rows;
	}

	/**
	 * Widget2.tmpOffset is a static shared with other code, so it is read right after
	 * computeAbsolutePosition fills it. Origins are clamped to zero and then the offset is
	 * subtracted: with tmpOffset.x = 25 the child x becomes colX + insetLeft, while with
	 * tmpOffset.x = -10 it becomes colX + insetLeft + 10.
	 */
	public final void layoutContainer(GroupElement container) {
		container.computeAbsolutePosition(Widget2.tmpOffset);
		GridState state = new GridState(this);
		buildGrid(state, container);
		computeSizes(state, container);
		int originY = 0;
		int originX = 0;
		if (0 < Widget2.tmpOffset.y) {
			originY = Widget2.tmpOffset.y;
		}
		if (0 < Widget2.tmpOffset.x) {
			originX = Widget2.tmpOffset.x;
		}
		int rowY = 0;
		Widget2 child = null;
		Bounds bounds = null;
		for (int rowIdx = 0; rowIdx < state.rows; rowIdx++) {
			int colX = 0;
			Vector row = (Vector) state.cells.elementAt(rowIdx);
			int colIdx = 0;
			for (; colIdx < state.columns; colIdx++) {
				Vector cell = (Vector) row.elementAt(colIdx);
				for (int j = 0; j < (cell = (Vector) row.elementAt(colIdx)).size(); j++) {
					child = (Widget2) cell.elementAt(j);
					if ((bounds = getSpan(child)) == null) {
						bounds = new Bounds(this, (short) colIdx, (short) rowIdx, (short) 1, (short) 1, (short) 0,
								(short) 0, (short) 0, (short) 0);
					}
					// a spanning child is placed only from its origin cell
					if ((bounds.originX != colIdx) || (bounds.originY != rowIdx)) {
						continue;
					}
					// A span's extent sums the covered column widths plus one gap between each
					// pair, e.g. widths 30 and 40 with hgap 5 give 75.
					int spanW = 0;
					int spanH = 0;
					int k = colIdx;
					for (; k < colIdx + bounds.width; k++) {
						if (k > colIdx) {
							spanW += getHgap();
						}
						spanW += state.columnWidths[k];
					}
					for (k = rowIdx; k < rowIdx + bounds.height; k++) {
						if (k > rowIdx) {
							spanH += vgap;
						}
						spanH += state.rowHeights[k];
					}
					Dimensions size = (Dimensions) state.sizes.get(child);
					// A child is only ever shrunk to fit its span minus insets, never grown, and
					// is clamped at zero: spanW 75, width 80 and insets 2 and 3 give diff -10 and
					// width 70.
					int diff = spanW - (size.width + bounds.insetLeft + bounds.insetRight);
					if (diff < 0) {
						size.width += diff;
					}
					if (size.width < 0) {
						size.width = 0;
					}
					diff = spanH - (size.height + bounds.insetTop + bounds.insetBottom);
					if (diff < 0) {
						size.height += diff;
					}
					if (size.height < 0) {
						size.height = 0;
					}
					child.setBounds(colX + originX + bounds.insetLeft - Widget2.tmpOffset.x, rowY + originY + bounds.insetTop
							- Widget2.tmpOffset.y, size.width, size.height);
				}
				// Columns advance by their width plus hgap even when a cell is empty, so positions
				// stay aligned across rows.
				colX += state.columnWidths[colIdx] + getHgap();
			}
			rowY += state.rowHeights[rowIdx] + vgap;
		}
	}

	/**
	 * Sums row heights and column widths, then adds the container's padding and insets and one gap
	 * between each pair of rows and columns, e.g. three rows add two vgaps.
	 */
	public final Dimensions preferredSize(GroupElement container) {
		GridState state = new GridState(this);
		buildGrid(state, container);
		computeSizes(state, container);
		Dimensions dim = new Dimensions();
		for (int i = 0; i < state.rowHeights.length; i++) {
			dim.height += state.rowHeights[i];
		}
		for (int j = 0; j < state.columnWidths.length; j++) {
			dim.width += state.columnWidths[j];
		}
		dim.width += container.state[Widget2.PADDING_LEFT] + container.state[Widget2.PADDING_RIGHT] + container.state[Widget2.INSET_LEFT] + container.state[Widget2.INSET_RIGHT];
		dim.height += container.state[Widget2.PADDING_TOP] + container.state[Widget2.PADDING_BOTTOM] + container.state[Widget2.INSET_TOP] + container.state[Widget2.INSET_BOTTOM];
		for (int k = 0; k < state.rows; k++) {
			if (k > 0) {
				dim.height += vgap;
			}
		}
		for (int k = 0; k < state.columns; k++) {
			if (k > 0) {
				dim.width += hgap;
			}
		}
		return dim;
	}

	private Bounds getSpan(Widget2 child) {
		return (Bounds) cellSpans.get(child);
	}

	/**
	 * With no children the configured counts are kept and every cell is empty.
	 */
	private void buildGrid(GridState state, GroupElement container) {
		int childCount = container.childCount();
		if (childCount == 0) {
			state.rows = (short) rowCount;
			state.columns = (short) columnCount;
			ensureSize(state.cells = new Vector(4), rowCount);
			for (int k = 0; k < rowCount; k++) {
				ensureSize((Vector) state.cells.elementAt(k), columnCount);
			}
			return;
		}
		// These locals shadow the fields so a derived count is used only for this pass and the
		// configured zero is kept.
		int rowCount = this.rowCount;
		int columnCount = this.columnCount;
		// With both counts zero the grid starts square from ceilSqrt, and rows are then added
		// until rows times columns covers every child.
		if ((rowCount == 0) && (columnCount == 0)) {
			int side = ByteReader.ceilSqrt(childCount);
			columnCount = (rowCount = side);
			if (columnCount * rowCount < childCount) {
				for (; rowCount * columnCount < childCount; rowCount++) {
					continue;
				}
			}
		} else if (rowCount == 0) {
			// Ceiling division: 7 children in 3 columns give 3 rows.
			rowCount = (childCount % columnCount == 0) ? childCount / columnCount : (childCount / columnCount) + 1;
		} else if (columnCount == 0) {
			columnCount = (childCount % rowCount == 0) ? childCount / rowCount : (childCount / rowCount) + 1;
		}
		Vector cells = new Vector(4);
		Widget2 child = null;
		Vector row = null;
		Bounds bounds = null;
		// Spanning children are placed first, growing the rows and cells as far as their spans
		// reach, so the later flow pass can skip the cells they occupy.
		for (int i = 0; i < childCount; i++) {
			child = container.getChild(i);
			if ((bounds = getSpan(child)) != null) {
				int spanRows = bounds.originY + bounds.height;
				int spanCols = bounds.originX + bounds.width;
				ensureSize(cells, spanRows);
				for (int r = bounds.originY; r < spanRows; r++) {
					row = (Vector) cells.elementAt(r);
					ensureSize(row, spanCols);
					for (int c = bounds.originX; c < spanCols; c++) {
						Vector cell = (Vector) row.elementAt(c);
						cell.addElement(child);
					}
				}
			}
		}
		Vector rowVec = null;
		int curCol = 0;
		int curRow = 0;
		Vector col = null;
		// curRow and curCol persist across children, so flowed children fill empty cells in
		// row-major order after the previous one, and a new row is appended whenever the cursor
		// passes the last column.
		for (int j = 0; j < childCount; j++) {
			child = container.getChild(j);
			if ((bounds = getSpan(child)) == null) {
				boolean placed = false;
				while (!placed) {
					ensureSize(cells, curRow + 1);
					rowVec = (Vector) cells.elementAt(curRow);
					ensureSize(rowVec, columnCount);
					while (curCol < columnCount) {
						col = (Vector) rowVec.elementAt(curCol);
						if (col.size() == 0) {
							col.addElement(child);
							placed = true;
							curCol++;
							break;
						}
						curCol++;
					}
					if (curCol == columnCount) {
						curCol = 0;
						curRow++;
					}
				}
			}
		}
		// Pads to at least rowCount rows of columnCount cells so the layout loops can index every
		// cell without a bounds error.
		if ((childCount = cells.size()) < rowCount) {
			ensureSize(cells, rowCount);
		}
		for (int k = 0; k < rowCount; k++) {
			if ((row = (Vector) cells.elementAt(k)).size() < columnCount) {
				ensureSize(row, columnCount);
			}
		}
		state.rows = (short) rowCount;
		state.columns = (short) columnCount;
		state.cells = cells;
	}

	/**
	 * A spanning child's size plus insets is split evenly over its cells, and each non-origin cell
	 * also gives back one gap: width 100 over two columns yields 50 in the origin column and 50
	 * minus hgap in the next.
	 */
	private void computeSizes(GridState state, GroupElement container) {
		int childCount = container.childCount();
		Hashtable sizes = new Hashtable();
		Widget2 child = null;
		Dimensions dim = null;
		for (int i = 0; i < childCount; i++) {
			child = container.getChild(i);
			dim = child.getPreferredSize();
			sizes.put(child, dim);
		}
		int rows = state.rows;
		int columns = state.columns;
		short[] rowHeights = new short[rows];
		short[] columnWidths = new short[columns];
		Vector row = null;
		Vector cell = null;
		Bounds bounds = null;
		// insetX and insetY are reset for each child, so a child without a span adds no insets.
		int insetX = 0;
		int insetY = 0;
		int w = 0;
		int h = 0;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				row = (Vector) state.cells.elementAt(r);
				cell = (Vector) row.elementAt(c);
				for (int j = 0, n = cell.size(); j < n; j++) {
					child = (Widget2) cell.elementAt(j);
					dim = (Dimensions) sizes.get(child);
					bounds = getSpan(child);
					insetX = insetY = 0;
					if (bounds != null) {
						insetX = bounds.insetLeft + bounds.insetRight;
						insetY = bounds.insetBottom + bounds.insetTop;
					}
					w = dim.width + insetX;
					h = dim.height + insetY;
					if (bounds != null) {
						w /= bounds.width;
						h /= bounds.height;
						if ((bounds.originX != c) || (bounds.originY != r)) {
							w -= getHgap();
							h -= vgap;
						}
					}
					if (w > columnWidths[c]) {
						columnWidths[c] = (short) w;
					}
					if (h > rowHeights[r]) {
						rowHeights[r] = (short) h;
					}
				}
			}
		}
		state.sizes = sizes;
		state.columnWidths = columnWidths;
		state.rowHeights = rowHeights;
	}

	/**
	 * Appends empty Vectors until the size is reached; a null vector or one already large enough
	 * is left unchanged.
	 */
	private static void ensureSize(Vector vector, int size) {
		if ((vector != null) && (vector.size() < size)) {
			int curSize = vector.size();
			vector.ensureCapacity(size);
			for (int i = curSize; i < size; i++) {
				vector.addElement(new Vector());
			}
		}
	}

	public final void onChildRemoved(Widget2 widget) {
	}

	/**
	 * Returns null with no children or an empty grid; otherwise returns the constant 3, the child
	 * count, the rows, the columns and a row-major array of child states, where cell (1, 2) in a
	 * three-column grid lands at index 5 and a later child in a shared cell overwrites an earlier
	 * one.
	 */
	public final Object[] exportState(GroupElement container) {
		int childCount = container.childCount();
		if (childCount <= 0) {
			return null;
		}
		GridState state = new GridState(this);
		buildGrid(state, container);
		Object[] result = null;
		if ((state.rows <= 0) || (state.columns <= 0)) {
			return result;
		}
		Widget2 child = null;
		Vector row = null;
		Vector cell = null;
		int size = state.rows * state.columns;
		result = new Object[5];
		result[0] = new Integer(3);
		result[1] = new Integer(childCount);
		result[2] = new Integer(state.rows);
		result[3] = new Integer(state.columns);
		result[4] = new Object[size];
		for (int i = 0; i < ((Object[]) result[4]).length; i++) {
			((Object[]) result[4])[i] = null;
		}
		for (int r = 0; r < state.rows; r++) {
			row = (Vector) state.cells.elementAt(r);
			for (int c = 0; c < state.columns; c++) {
				cell = (Vector) row.elementAt(c);
				for (int j = 0, n = cell.size(); j < n; j++) {
					child = (Widget2) cell.elementAt(j);
					((Object[]) result[4])[(r * state.columns + c)] = child.state;
				}
			}
		}
		return result;
	}
}
