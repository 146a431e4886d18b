package unnamed;

/**
 * Plain mutable holder with public fields and no behaviour.
 */
public final class PanelItem {
	public int			left;
	public int			top;
	public Object		content;
	public byte			kind;
	public int			slot;
	public boolean		movable;
	public int			weight;
}
