package unnamed;

/**
 * Plain mutable holder with public fields and no behaviour.
 */
public final class PanelItem {
	public int			left;
	public int			top;
	public Object		payload;
	public byte			kind;
	public int			slot;
	public boolean		enabled;
	public int			weight;
}
