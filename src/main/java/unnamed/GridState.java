package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * GridLayout's scratch record, rebuilt on each layout: the grid's cells and the sizes measured in it.
 */
final class GridState {
	short rows;
	short columns;
	// rows of columns of cells, each cell a Vector of the children in it
	Vector cells;
	// child -> its preferred Dimensions
	Hashtable sizes;
	short[] columnWidths;
	short[] rowHeights;

	/**
	 * grid is not read. Every field starts unset: null references and zero rows and columns.
	 */
	GridState(GridLayout grid) {
	}
}
