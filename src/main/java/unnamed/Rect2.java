/*
 * A mutable left/top/width/height rectangle that can be clipped to another.
 */
package unnamed;

public final class Rect2 {
	public int left = 0, top = 0, width = 0, height = 0;

	public Rect2(int l, int t, int w, int h) {
		left = l;
		top = t;
		width = w;
		height = h;
	}

	public final void clip(int x, int y, int w, int h) {
		int rr = left + (width) < x + (w) ? left + (width) : x + (w);
		int rb = top + (height) < y + (h) ? top + (height) : y + (h);

		if (left < x) {
			left = x;
		}
		if (top < y) {
			top = y;
		}
		// An empty overlap, such as touching edges where the right edge equals x, collapses all
		// four fields to zero.
		if (top < rb && left < rr) {
			width = rr - left;
			height = rb - top;
		} else {
			left = top = width = height = 0;
		}
	}
}
