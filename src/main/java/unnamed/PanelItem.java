/*
 * Plain data holder for one panel entry, with no behaviour.
 */
package unnamed;

public final class PanelItem {
	public int			y;
	public int			param;
	public Object		content;
	public byte			kind;
	public int			x;
	public boolean		movable;
	public int			transform;
}
