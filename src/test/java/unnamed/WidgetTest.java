package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * In-canvas widgets built by a script through natives 8192-8617, painted by the program's frame,
 * and driven by keys and pointer posted as the canvas posts them.
 */
public class WidgetTest {
    /**
     * Plain 0xRRGGBB values, as TestDevice.pixel returns them. Descriptors OR in 0xFF000000 for an
     * opaque fill.
     */
    static final int BLUE = 0x0000FF, GREEN = 0x00FF00, RED = 0xFF0000, CYAN = 0x00FFFF;

    /** Emits: global g = new int[70], then state[slot] = value for each pair. */
    static Etf.Fn widget(Etf.Fn f, int g, int... slotValues) {
        // 70 slots, as desc() makes. The highest slot used here is 65.
        f.push(70).op(0x38, 3).setGlobal(g);
        for (int i = 0; i < slotValues.length; i += 2)
            f.push(slotValues[i + 1]).getGlobal(g).op(0x2B, slotValues[i]);
        return f;
    }

    /** Loads the script as a screen (type 1) as the program loads one, and returns its session. */
    static Session load(String name, Etf e) {
        TestDevice.midlet();
        AppContext.fileStore.store(name + ".etf", e.file(), 0);
        CommandRunner.post(name, null);
        return CommandRunner.findEntry(name);
    }

    static Widget2 widget(Session s, int global) {
        return GameContext.findWidget(s, s.vm.getGlobal(global));
    }

    static int[] at(Widget2 w) {
        // tmpOffset is a shared static that the next call overwrites, so its values are copied out
        // at once.
        w.computeAbsolutePosition(Widget2.tmpOffset);
        return new int[] { Widget2.tmpOffset.x, Widget2.tmpOffset.y };
    }

    /** Fn 0 builds a group (global 0) with a column layout, padding 4,3,4,3 and gap 2 holding a
     * label (1), a text box (2), a check box (3) and a progress bar (4); it focuses the text box.
     * The group's key handler (fn 6) and the check box's pointer handler (fn 7) record the event
     * kind in state[60] and the key in state[61]; fn 7 also checks the box (state[65]). */
    static Etf panel() {
        Etf e = new Etf();
        int g = e.string("g"), lbl = e.string("lbl"), abc = e.string("abc"), chk = e.string("chk");
        Etf.Fn f = e.function(0);
        widget(f, 0, 3, 10, 4, 10, 31, -1, 8, 1, 25, 0xFF000000 | BLUE, 38, 6);
        f.getGlobal(0).str(g).call(8497, 2, false);
        f.getGlobal(0).push(4).push(3).push(4).push(3).call(8213, 5, false);
        // Orientation 32 is not 16, so this is a column with alignment 0 and gap 2.
        f.getGlobal(0).push(32).push(0).push(2).call(8212, 4, false);
        widget(f, 1, 5, 40, 6, 10, 31, -1, 8, 1, 25, 0xFF000000 | GREEN);
        f.getGlobal(1).str(lbl).push(0).call(8337, 3, false);
        widget(f, 2, 31, -1, 26, RED);
        f.getGlobal(2).str(abc).call(8369, 2, false).getGlobal(2).call(8373, 1, false);
        widget(f, 3, 31, -1, 25, RED, 39, 7);
        f.getGlobal(3).str(chk).str(chk).call(8273, 3, false);
        widget(f, 4, 5, 50, 6, 6, 31, -1, 25, CYAN, 53, 50);
        f.getGlobal(4).str(g).push(0).push(0).push(0).push(0).push(100).push(0).push(16).push(0).call(8465, 10, false);
        // focus neighbours: down from the text box is the check box, up from it the text box
        f.getGlobal(3).getGlobal(2).op(0x2B, 35).getGlobal(2).getGlobal(3).op(0x2B, 34);
        for (int i = 1; i <= 4; i++)
            f.getGlobal(0).getGlobal(i).push(-1).call(8210, 3, false);
        f.getGlobal(0).call(8216, 1, false);
        f.getGlobal(2).call(8197, 1, false).ret();
        // Five empty functions pad the table so the next two are functions 6 and 7, the numbers
        // the descriptors name.
        for (int i = 1; i <= 5; i++)
            e.function(0).ret();
        // Local 0 is the widget's state. Returning 0 leaves the key untaken, so the focus can
        // move.
        e.function(0).load(1).load(0).op(0x2B, 60).load(2).load(0).op(0x2B, 61).push(0).retValue();
        e.function(0).load(1).load(0).op(0x2B, 60).push(1).load(0).op(0x2B, 65).push(1).retValue();
        return e;
    }

    @Test
    public void scriptBuildsPaintsAndDrivesAGroup() {
        Session s = load("panel", panel());
        Group group = (Group) widget(s, 0);
        Widget2 label = widget(s, 1), box = widget(s, 2), check = widget(s, 3), bar = widget(s, 4);
        assertTrue(box instanceof TextBox && check instanceof CheckBox && bar instanceof ProgressBar);
        Image screen = TestDevice.frame();
        int[] g = at(group), l = at(label), b = at(box), p = at(bar);
        assertEquals(BLUE, TestDevice.pixel(screen, g[0] + 1, g[1] + 1));
        assertEquals(GREEN, TestDevice.pixel(screen, l[0] + 1, l[1] + 1));
        // the progress bar: value 50 of 0..100 fills the left half, the rest is white
        assertEquals(CYAN, TestDevice.pixel(screen, p[0] + 10, p[1] + 2));
        // The bar is 50 wide, so 50 of 0..100 fills 25 pixels: x + 10 is filled and x + 40 is not.
        assertEquals(0xFFFFFF, TestDevice.pixel(screen, p[0] + 40, p[1] + 2));
        boolean text = false;
        for (int y = b[1]; y < b[1] + box.getHeight(); y++)
            for (int x = b[0]; x < b[0] + box.getWidth(); x++)
                text |= TestDevice.pixel(screen, x, y) != BLUE;
        assertTrue(text);

        // the text box has focus; down is not handled by the group's key handler, so the focus
        // moves to the neighbour in slot 35
        assertSame(box, group.getFrame());
        AppContext.mainScreen.keyPressed(-2);
        TestDevice.frame();
        assertEquals(9, group.state[60]);
        assertEquals(1, group.state[61]);
        assertSame(check, group.getFrame());

        // the pointer on the check box calls its handler, which checks it
        int[] c = at(check);
        AppContext.mainScreen.pointerPressed(c[0] + 2, c[1] + 2);
        screen = TestDevice.frame();
        assertEquals(144, check.state[60]);
        assertEquals(1, check.state[65]);
        assertEquals(RED, TestDevice.pixel(screen, c[0] + 4, c[1] + 4));
    }

    // ---- the other jobs call the natives as the script's VM runs them, on a session whose
    // function 6 records an event in the widget's state: [60] kind, [61] x or key, [62] y, [63]
    // a count; it returns state[64]. Function 3 sets global 0 when FIRE is down (native 1).
    Session s;

    int n(int id, int... p) {
        // Natives are called straight from Java with their arguments, not from a running script.
        return s.vm.callNative((short) id, p);
    }

    int obj(Object o) {
        // Pinned so the handle stays valid across frames and later native calls.
        return s.vm.pinObject(EtfVm.storeObject(o), true);
    }

    /** A descriptor: a new int[70] with state[slot] = value for each pair, as a lasting handle. */
    int desc(int... slotValues) {
        int[] a = new int[70];
        for (int i = 0; i < slotValues.length; i += 2)
            a[slotValues[i]] = slotValues[i + 1];
        return obj(a);
    }

    Widget2 w(int handle) {
        return GameContext.findWidget(s, handle);
    }

    int[] ints(int handle) {
        return (int[]) s.vm.resolveObject(handle);
    }

    void recorder(String name) {
        Etf e = new Etf();
        e.function(0).ret();
        e.function(0).ret();
        e.function(0).ret();
        e.function(0).getGlobal(0).push(4).push(1).call(1, 2, true).op(0x09).setGlobal(0).ret();
        e.function(0).ret();
        e.function(0).ret();
        // Returns state[64]: a widget with 64 = 1 takes its events, and they do not bubble to the
        // group.
        e.function(0).load(1).load(0).op(0x2B, 60).load(2).load(0).op(0x2B, 61).load(3).load(0).op(0x2B, 62)
                .load(0).op(0x2A, 63).push(1).op(0x01).load(0).op(0x2B, 63).load(0).op(0x2A, 64).retValue();
        s = load(name, e);
    }

    /** A group at (x, y), size w x h, filled with an opaque colour. */
    int group(int x, int y, int width, int height, int colour) {
        // Slots 3 to 6 hold x, y, width and height. Slot 38 points key events at the recorder, fn
        // 6.
        int g = desc(3, x, 4, y, 5, width, 6, height, 31, -1, 8, 1, 25, 0xFF000000 | colour, 38, 6);
        n(8497, g, obj("g"));
        return g;
    }

    @Test
    public void progressBarFillsAndCountsFromItsMinimum() {
        recorder("bars");
        int g = group(0, 0, 200, 200, BLUE);
        // 70 of 20..120 is half the range: the bar and its percentage look as 50 of 0..100 does
        int a = desc(3, 0, 4, 0, 5, 60, 6, 20, 31, -1, 25, CYAN, 53, 50);
        int b = desc(3, 0, 4, 30, 5, 60, 6, 20, 31, -1, 25, CYAN, 53, 70);
        n(8465, a, obj("a"), 0, 0, 0, 0, 100, 0, 16, 1);
        // 70 of 20..120: (70 - 20) / (120 - 20) is half, so 30 of the 60 pixels fill, as with 50
        // of 0..100.
        n(8465, b, obj("b"), 0, 0, 0, 0, 120, 20, 16, 1);
        n(8210, g, a, -1);
        n(8210, g, b, -1);
        Image screen = TestDevice.frame();
        assertEquals(CYAN, TestDevice.pixel(screen, 5, 35));
        assertEquals(0xFFFFFF, TestDevice.pixel(screen, 55, 35));
        // The whole 60 x 20 of bar a matches bar b 30 pixels lower, text included.
        for (int y = 0; y < 20; y++)
            for (int x = 0; x < 60; x++)
                assertEquals(TestDevice.pixel(screen, x, y), TestDevice.pixel(screen, x, y + 30));
    }

    @Test
    public void framesShowHideMoveNestAndDetach() {
        recorder("frames");
        int g = group(5, 5, 100, 100, BLUE);
        // the container has a paint handler (slot 31): the script draws it
        int c = desc(31, 6);
        n(8209, c, obj("c"));
        n(8210, g, c, -1);
        // Bounds are (1, 1), 60 x 60, inside the group. The padding below is left 2, top 3, right
        // 4, bottom 5.
        n(8194, c, 1, 1, 60, 60);
        n(8213, c, 2, 3, 4, 5);
        int f = desc(31, -1, 8, 1, 25, 0xFF000000 | GREEN, 33, 6);
        n(8204, f);
        n(8210, c, f, 0);
        n(8194, f, 10, 20, 30, 40);
        // absolute position: group 5 + container 1 + padding left 2 / top 3 + frame 10 / 20
        assertArrayEquals(new int[] { 18, 29 }, ints(n(8201, f)));
        // bounds are clipped by the container's content area (bottom at 6 + 60 - 5)
        assertArrayEquals(new int[] { 18, 29, 30, 32 }, ints(n(8202, f)));
        assertSame(w(c).state, ints(n(8198, f)));
        assertSame(w(g).state, ints(n(8200, f)));
        assertEquals(1, n(8226, g, f));
        assertEquals(0, n(8226, c, g));
        assertSame(w(f).state, ints(n(8227, c, 0)));
        assertEquals(1, ((Object[]) s.vm.resolveObject(n(8220, c))).length);
        assertEquals(GREEN, TestDevice.pixel(TestDevice.frame(), 19, 30));
        // c's paint handler is fn 6, which counts each call in state[63]: one frame gives one
        // call.
        assertEquals(1, w(c).state[63]);
        n(8193, f);
        assertEquals(1, n(8203, f));
        assertEquals(BLUE, TestDevice.pixel(TestDevice.frame(), 19, 30));
        n(8192, f);
        assertEquals(0, n(8203, f));
        assertEquals(GREEN, TestDevice.pixel(TestDevice.frame(), 19, 30));
        // a frame hidden while its container is hidden stays hidden when the container shows again
        n(8193, c);
        n(8193, f);
        n(8192, c);
        assertEquals(1, n(8203, f));
        n(8192, f);
        // an inactive frame is not hit: the container under it is
        n(8206, f, 0);
        assertSame(w(c).state, ints(n(8617, g, 19, 30)));
        n(8206, f, 1);
        assertSame(w(f).state, ints(n(8617, g, 19, 30)));
        assertEquals(-1, n(8617, g, 200, 200));
        n(8211, c, f);
        assertNull(w(f).getParent());
        assertEquals(BLUE, TestDevice.pixel(TestDevice.frame(), 19, 30));
        // detaching runs the close handler (slot 33) once and forgets the frame
        int[] state = w(f).state;
        n(8205, f);
        // f has no script paint handler (slot 31 is -1), so this count comes from the close
        // handler alone.
        assertEquals(1, state[63]);
        assertNull(w(f));
    }

    @Test
    public void linearAndGridLayoutsPlaceAndSizeChildren() {
        recorder("layouts");
        int g = group(0, 0, 200, 200, BLUE);
        int row = desc(31, -1);
        n(8209, row, obj("row"));
        n(8210, g, row, -1);
        // a row (16), children centred vertically (2), gap 3, padding left 1 top 2 right 3 bottom 4
        n(8212, row, 16, 2, 3);
        n(8213, row, 1, 2, 3, 4);
        int[] r = { desc(5, 10, 6, 10), desc(5, 20, 6, 30), desc(5, 5, 6, 6) };
        for (int h : r) {
            n(8204, h);
            n(8210, row, h, -1);
        }
        n(8216, row);
        // Widths add up: 10 + 20 + 5, two gaps of 3, and padding left 1 and right 3 make 44.
        assertEquals(10 + 20 + 5 + 2 * 3 + 1 + 3, w(row).getWidth());
        // Height is the tallest child, 30, plus top 2 and bottom 4.
        assertEquals(30 + 2 + 4, w(row).getHeight());
        n(8221, row);
        // Relative to the content area, x runs 0, then 10 + 3 = 13, then 13 + 20 + 3 = 36. Centred
        // in 30, heights 10 and 6 sit at y 10 and 12.
        int[][] at = { { 0, 10 }, { 13, 0 }, { 36, 12 } };
        for (int i = 0; i < 3; i++)
            assertArrayEquals(at[i], new int[] { w(r[i]).getX(), w(r[i]).getY() });
        // Absolute position adds the row's padding left 1 and top 2. The row and the group both
        // sit at (0, 0).
        assertArrayEquals(new int[] { 1 + 36, 2 + 12 }, ints(n(8201, r[2])));
        // the horizontal gap set afterwards widens the row
        n(8222, row, 5, 0);
        n(8216, row);
        n(8221, row);
        // 10 + 5 + 20 + 5 = 40, and the width becomes 35 + 2 * 5 + 1 + 3 = 49.
        assertEquals(40, w(r[2]).getX());
        assertEquals(49, w(row).getWidth());
        // any orientation but 16 lays out a column, as it is measured
        int col = desc(31, -1);
        n(8209, col, obj("col"));
        n(8210, g, col, -1);
        n(8212, col, 0, 0, 2);
        int[] k = { desc(5, 10, 6, 10), desc(5, 20, 6, 5) };
        for (int h : k) {
            n(8204, h);
            n(8210, col, h, -1);
        }
        n(8216, col);
        n(8221, col);
        assertEquals(10 + 2 + 5, w(col).getHeight());
        assertArrayEquals(new int[] { 0, 12 }, new int[] { w(k[1]).getX(), w(k[1]).getY() });

        // a grid of two columns, gaps 2 and 3; the third child spans both columns of row 1
        int grid = desc(3, 100, 31, -1);
        n(8209, grid, obj("grid"));
        n(8210, g, grid, -1);
        n(8214, grid, 2, 0);
        n(8222, grid, 2, 3);
        int[] c = { desc(5, 10, 6, 10), desc(5, 20, 6, 5), desc(5, 40, 6, 4) };
        for (int h : c) {
            n(8204, h);
            n(8210, grid, h, -1);
        }
        // Column 0, row 1, two columns wide and one row high.
        n(8215, grid, c[2], 0, 1, 2, 1, 0, 0, 0, 0);
        n(8216, grid);
        assertEquals(20 + 2 + 20, w(grid).getWidth());
        // Row heights 10 and 4 with a vertical gap of 3 make 17.
        assertEquals(10 + 3 + 4, w(grid).getHeight());
        n(8221, grid);
        // x 22 is the first column's 20 plus gap 2. y 13 is row 0's 10 plus gap 3.
        int[][] cells = { { 0, 0 }, { 22, 0 }, { 0, 13 } };
        for (int i = 0; i < 3; i++)
            assertArrayEquals(cells[i], new int[] { w(c[i]).getX(), w(c[i]).getY() });
        Object[] export = (Object[]) s.vm.resolveObject(n(8219, grid));
        assertEquals(2, ((Integer) export[2]).intValue());
        assertSame(w(c[2]).state, ((Object[]) export[4])[3]);

        // an empty grid measures its configured cells' gaps, and lays out nothing
        int empty = desc(31, -1);
        n(8209, empty, obj("empty"));
        n(8210, g, empty, -1);
        // Two columns and two rows with no children: one gap each way, 2 across and 3 down.
        n(8214, empty, 2, 2);
        n(8222, empty, 2, 3);
        n(8216, empty);
        n(8221, empty);
        assertArrayEquals(new int[] { 2, 3 }, new int[] { w(empty).getWidth(), w(empty).getHeight() });
        // Three columns and no rows: two gaps of 2 across, and nothing down.
        n(8214, empty, 3, 0);
        n(8216, empty);
        assertArrayEquals(new int[] { 4, 0 }, new int[] { w(empty).getWidth(), w(empty).getHeight() });
    }

    @Test
    public void keysAndPointerReachFocusedAndHitWidgets() {
        recorder("input");
        int g = group(0, 0, 100, 100, BLUE);
        int a = desc(5, 20, 6, 20, 31, -1, 38, 6, 40, 6);
        n(8204, a);
        int c = desc(3, 30, 5, 60, 6, 60, 31, -1);
        n(8209, c, obj("c"));
        // b sits at (10, 10) inside c at x 30, so it covers x 40..59 and y 10..29 on screen.
        int b = desc(3, 10, 4, 10, 5, 20, 6, 20, 31, -1, 38, 6, 39, 6, 40, 6, 64, 1);
        n(8204, b);
        n(8210, g, a, -1);
        n(8210, g, c, -1);
        n(8210, c, b, -1);
        int[] as = w(a).state, bs = w(b).state, gs = w(g).state;
        // Neighbour slots are set on the live state arrays and take effect at once.
        as[37] = b;
        bs[36] = a;
        n(8197, a);
        TestDevice.frame();
        // 2304 is recorded on gaining focus. After the move below, a reads 2560 for losing it.
        assertEquals(2304, as[60]);
        // RIGHT: a's handler returns 0, the group's handler sees it too, and the focus moves to
        // the neighbour in slot 37
        AppContext.mainScreen.keyPressed(-4);
        TestDevice.frame();
        assertEquals(9, gs[60]);
        assertEquals(3, gs[61]);
        assertEquals(2560, as[60]);
        assertEquals(2304, bs[60]);
        assertSame(bs, ints(n(8498, g)));
        // b handles LEFT itself (returns 1): it does not bubble and the focus stays
        AppContext.mainScreen.keyPressed(-3);
        AppContext.mainScreen.keyReleased(-3);
        TestDevice.frame();
        assertEquals(11, bs[60]);
        // The group's handler ran once, for RIGHT only; LEFT never reached it.
        assertEquals(1, gs[63]);
        assertSame(bs, ints(n(8498, g)));
        // the script's phase 3 sees a key no widget takes
        AppContext.mainScreen.keyPressed(-5);
        TestDevice.frame();
        assertEquals(1, s.vm.getGlobal(0));

        // the pointer hits b inside the container; a release away from an uncaptured widget
        // reaches nothing, a captured one (slot 47) gets drags and the release
        AppContext.mainScreen.pointerPressed(45, 15);
        TestDevice.frame();
        assertArrayEquals(new int[] { 144, 45, 15 }, new int[] { bs[60], bs[61], bs[62] });
        assertArrayEquals(new int[] { 45, 15 }, ints(n(8583)));
        AppContext.mainScreen.pointerDragged(90, 90);
        AppContext.mainScreen.pointerReleased(90, 90);
        TestDevice.frame();
        // Still the press: the drag and release were not delivered to an uncaptured widget.
        assertEquals(144, bs[60]);
        bs[47] = 1;
        AppContext.mainScreen.pointerPressed(45, 15);
        AppContext.mainScreen.pointerDragged(90, 91);
        TestDevice.frame();
        assertArrayEquals(new int[] { 192, 90, 91 }, new int[] { bs[60], bs[61], bs[62] });
        AppContext.mainScreen.pointerReleased(95, 95);
        TestDevice.frame();
        assertArrayEquals(new int[] { 160, 95, 95 }, new int[] { bs[60], bs[61], bs[62] });
        // a focus change the script polls (8582) before the handlers run: kind and widget
        n(8197, a);
        int[] event = ints(n(8582));
        assertEquals(2560, event[0]);
        assertSame(bs, ints(event[1]));
    }

    @Test
    public void scrollingBringsAChildIntoView() {
        recorder("scroll");
        int g = group(0, 0, 100, 100, BLUE);
        int c = desc(3, 10, 4, 10, 5, 40, 6, 30, 31, -1);
        n(8209, c, obj("c"));
        n(8210, g, c, -1);
        n(8212, c, 32, 0, 0);
        n(8218, c, 1);
        int[] k = new int[3];
        for (int i = 0; i < 3; i++) {
            k[i] = desc(5, 40, 6, 20, 31, -1, 8, 1, 25, 0xFF000000 | (i == 2 ? GREEN : RED));
            n(8204, k[i]);
            n(8210, c, k[i], -1);
        }
        TestDevice.frame();
        n(8223, c, k[2], 32);
        // the third child (y 40, height 20) now ends at the container's bottom (30)
        assertArrayEquals(new int[] { 10, 20 }, ints(n(8201, k[2])));
        assertSame(w(k[2]).state, ints(n(8617, g, 15, 25)));
        assertEquals(GREEN, TestDevice.pixel(TestDevice.frame(), 15, 25));
    }

    static int textPixels(Image img, Widget2 w, int x0, int x1) {
        int[] p = at(w);
        int count = 0;
        for (int y = p[1]; y < p[1] + w.getHeight(); y++)
            for (int x = p[0] + x0; x < p[0] + x1; x++)
                count += TestDevice.pixel(img, x, y) == BLUE ? 0 : 1;
        return count;
    }

    @Test
    public void textItemsDialogsAndTextBoxes() {
        recorder("texts");
        int g = group(0, 0, 200, 200, BLUE);
        int t = desc(3, 0, 31, -1, 26, RED);
        n(8353, t, obj("hello"));
        n(8355, t);
        assertEquals(FontUtils.getStringWidth("hello"), w(t).getWidth());
        assertEquals(FontUtils.getFontHeight(), w(t).getHeight());
        n(8354, t, obj("hi"));
        assertEquals("hi", s.vm.resolveObject(n(8356, t)));
        // a dialog centres its text: nothing at its left and right edges
        int d = desc(4, 40, 5, 80, 6, 30, 31, -1, 26, RED);
        n(8241, d, obj("title"), obj("ok"));
        assertEquals("ok", s.vm.resolveObject(n(8243, d)));
        n(8242, d, obj("yes"));
        assertEquals("yes", s.vm.resolveObject(n(8243, d)));
        int m = desc(4, 80, 31, -1);
        n(8257, m, obj("t"), obj("ok"));
        assertEquals(4, w(m).getType());
        assertEquals(1, w(m).state[47]);
        // a password box shows one '*' a character and keeps its text
        int b = desc(4, 120, 31, -1, 26, RED);
        n(8369, b, obj("iii"));
        n(8377, b, TextField.PASSWORD);
        n(8373, b);
        assertEquals(FontUtils.getStringWidth("***"), w(b).getWidth());
        assertEquals("iii", s.vm.resolveObject(n(8370, b)));
        n(8371, b, obj("abcd"));
        assertEquals("abcd", s.vm.resolveObject(n(8370, b)));
        for (int h : new int[] { t, d, b })
            n(8210, g, h, -1);
        Image screen = TestDevice.frame();
        assertTrue(textPixels(screen, w(t), 0, w(t).getWidth()) > 0);
        // A 20-pixel margin on each side of the 80-wide dialog stays blue.
        assertEquals(0, textPixels(screen, w(d), 0, 20) + textPixels(screen, w(d), 60, 80));
        assertTrue(textPixels(screen, w(d), 20, 60) > 0);
    }

    /** A PNG of n frames side by side, each fw x fh, frame i in colour 0x101010 * (i + 1). */
    static byte[] png(int frames, int fw, int fh) throws Exception {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(frames * fw, fh, 1);
        for (int x = 0; x < frames * fw; x++)
            for (int y = 0; y < fh; y++)
                img.setRGB(x, y, 0x101010 * (x / fw + 1));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The same frames as a packed (PIM) image set, so the sprite has one frame per cell. */
    static AnimatedSprite sprite(int frames, int fw, int fh) throws Exception {
        return new AnimatedSprite(pim(frames, fw, fh));
    }

    static byte[] pim(int frames, int fw, int fh) throws Exception {
        ByteArrayOutputStream head = new ByteArrayOutputStream(), file = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(head), f = new DataOutputStream(file);
        // The count and sizes are single bytes, so frames, fw and fh must stay below 256.
        h.writeByte(frames);
        for (int i = 0; i < frames; i++) {
            h.writeShort(i * fw);
            h.writeShort(0);
            h.writeByte(fw);
            h.writeByte(fh);
        }
        byte[] text = java.util.Base64.getEncoder().encode(head.toByteArray()), png = png(frames, fw, fh);
        f.writeBytes("PIM");
        // Lengths are written as shorts, so the text and the PNG must each stay under 65536 bytes.
        f.writeShort(text.length);
        f.write(text);
        f.writeByte(1);
        f.writeShort(0);
        f.writeShort(png.length);
        f.write(png);
        return file.toByteArray();
    }

    @Test
    public void imageSlotsLabelsCirclesDrawListsAndStatusBars() throws Exception {
        recorder("images");
        int g = group(0, 0, 200, 200, BLUE);
        AnimatedSprite glyphs = sprite(17, 4, 6), tile = new AnimatedSprite(png(1, 6, 6));
        int i = desc(3, 0, 5, 10, 6, 10, 31, -1, 50, obj(tile), 51, 0);
        n(8321, i, obj("i"));
        // a label of glyphs from frame 1 on: '1' is frame 2, '0' frame 1
        int l = desc(3, 20, 5, 40, 6, 10, 31, -1, 50, 1, 51, 4);
        n(8337, l, obj("l"), obj(glyphs));
        n(8338, l, obj("10"));
        assertEquals(8, w(l).getWidth());
        int c = desc(3, 40, 5, 30, 6, 30, 31, -1, 26, RED);
        n(8481, c, obj("c"), obj(""));
        // Slot 65 is the slot the check box's handler sets to check it.
        w(c).state[65] = 1;
        int d = desc(3, 80, 5, 20, 6, 30, 31, -1);
        final int[] drawn = new int[2];
        Drawable item = new Drawable("item") {
            public void draw(Graphics graphics, int x, int y) {
                drawn[0] = x;
                drawn[1] = y;
            }
        };
        n(8289, d, obj("d"), obj(new Object[0]));
        n(8290, d, obj(new Object[] { item }));
        int b = desc(3, 120, 5, 50, 6, 60, 31, -1);
        n(22183, b, obj("b"), obj(tile), 0, 0, 0);
        for (int h : new int[] { i, l, c, d, b })
            n(8210, g, h, -1);
        Image screen = TestDevice.frame();
        // The image slot at x 0 draws the tile's one frame, 0x101010.
        assertEquals(0x101010, TestDevice.pixel(screen, 2, 2));
        // The label starts at x 20, where '1' is frame 2, 0x303030. '0' at x 24 is frame 1,
        // 0x202020.
        assertEquals(0x303030, TestDevice.pixel(screen, 21, 2));
        assertEquals(0x202020, TestDevice.pixel(screen, 25, 2));
        assertEquals(RED, TestDevice.pixel(screen, 55, 15));
        assertArrayEquals(new int[] { 90, 30 }, drawn);
        // the status bar's left column runs down its whole height
        assertEquals(0x101010, TestDevice.pixel(screen, 121, 50));
    }
}
