package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Event {

    // Step into offsets; while > 0 the previous offset pair is added to the scroll
    public int elapsed;
    // Element type: 0=number, 1 and 2=text (they differ in the last draw flag)
    public byte type;
    public int frame;
    // Packed x,y offset pairs
    public byte[] offsets;
    // Horizontal scroll offset applied during drawing
    public int scrollX;
    // Vertical scroll offset applied during drawing
    public int scrollY;
    // Rendering style passed to the draw routines
    public int style;
    public int yFactor;
    public int xFactor;
    public boolean stepped;
    public int speed;
    public int peak;
    public int duration;
    public int callIndex;
    public int hold;
    public int delay;
    public Object target;
    // Display text
    public String label;
    public int value;
    // Alignment passed to the number drawing routine
    private int align;
    public int startFrame;
    // Number whose digit data is held in cache (Integer.MAX_VALUE until the first draw)
    private int cacheKey;
    // Digit data for cacheKey
    private int[] cache;
    public CommandDispatcher vm;

    public Event(Widget elem, Object tag, int flags) {
        // A number equal to Integer.MAX_VALUE on the first draw keeps the empty digit cache.
        cacheKey = Integer.MAX_VALUE;
        cache = new int[0]; target = tag;
        align = flags;
    }

    // Draws this element at the given screen position; val is only used
    // for type 0 (number) and opacity is not used
    public final void draw(Graphics g, int x, int y, int val, int from, int to, int opacity) {
        if (offsets != null) {
            // elapsed 3 uses pair index 2, which is offsets[4] and offsets[5]. Each draw at the
            // same step adds that pair again.
            int i = elapsed > 0 ? elapsed - 1 : 0;
            // With offsets, the passed from and to are replaced by 0 and 100.
            from = 0; to = 100;
            if (elapsed > 0) {
                scrollX += offsets[i << 1];
                scrollY += offsets[(i << 1) + 1];
            }
            x -= scrollX;
            y -= scrollY;
        }
        switch (type) {
            case 0: // Number
                // Digit data is rebuilt only when the number changes.
                if (cacheKey != val) {
                    cache = FontUtils.toDigitArray(val, true);
                    cacheKey = val;
                }
                FontUtils.drawNumberRow(g, x, y, cache, align, style, from, to);
                break;
            case 1: // Text label
                FontUtils.drawStringPercent(g, x, y, label, style, from, to, false);
                break;
            case 2: // Text label, last flag set
                FontUtils.drawStringPercent(g, x, y, label, style, from, to, true);
                break;
        }
    }

    public final boolean equals(Object obj) {
        // A non-Event argument throws ClassCastException.
        Event b = (Event) obj;
        // Numbers never compare equal. Text elements match on type, label and style.
        if (type != 0 && type == b.type && label != null && label.equals(b.label) && style == b.style)
            return true;
        return false;
    }
}
