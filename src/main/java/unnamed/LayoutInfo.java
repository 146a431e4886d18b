package unnamed;

/**
 * One entry of a sprite's "EDGE" block: the frame range startFrame..endFrame it applies to (-1
 * leaves an end open), the content offset w, and h edge points in xs and ys.
 */
public final class LayoutInfo {
    public int startFrame;
    public int endFrame;
    /**
     * w is the content offset, not a width.
     */
    public int w;
    public int h;
    public int[] xs;
    public int[] ys;
}
