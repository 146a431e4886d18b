/*
 * Checks how widget decorations come out in pixels, along two paths. Two tests build a screen
 * script with Etf, load it through TestDevice and sample the rendered frame at offsets from the
 * node. The rest give a bare Widget2 a single painter part, paint it into a fresh 60x60 image and
 * sample that. WHITE marks a pixel the painter left alone, since a new mutable MIDP image starts
 * white. Several tests change the part's fields between two paints of the same widget.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Decor on UI nodes: set by scripts, drawn by the widget's painter, and the parts' rules. */
public class DecorTest {
    /**
     * Plain 0xRRGGBB values without alpha, the form px must return for these equality checks to
     * hold.
     */
    private static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, WHITE = 0xFFFFFF;

    /** Function 0 of a screen script: local 0 is a group of the screen's size, which is drawn. */
    private static Etf.Fn screen(Etf e, int locals) {
        // Callers ask for enough locals to cover every index they use, e.g. 4 for locals 0 to 3 in
        // scriptDecoratesWidget.
        Etf.Fn f = e.function(locals);
        // Entries 5 and 6 carry the screen width and height, the same indexes widget() fills in
        // its state array; each list here ends with 31, -1.
        UiScripts.ints(f, 0, 64, 5, Colors.screenWidth, 6, Colors.screenHeight, 31, -1);
        return f.load(0).str(e.string("group")).call(8497, 2, false);
    }

    private static Widget2 widget(int w, int h) {
        // 64 slots cover every index the tests touch: 5 and 6 for the size and 9, which
        // animationFillTakesHighlightWhilePressedInsideInsets sets to mark the widget pressed.
        int[] state = new int[64];
        state[5] = w;
        state[6] = h;
        return new Widget2(null, state);
    }

    /** The widget painted with part as its painter into a fresh white image. */
    private static Image paint(Widget2 widget, CellRenderer part) {
        TestDevice.init();
        // 60x60 holds the largest bare widget here, 40x30, with room to sample just outside its
        // edges.
        Image image = Image.createImage(60, 60);
        // The painter is set on every call, so a test can repaint the same widget after changing
        // the part's fields.
        widget.setPainter(part);
        widget.paint(image.getGraphics());
        return image;
    }

    private static int px(Image image, int x, int y) {
        return TestDevice.pixel(image, x, y);
    }

    @Test
    public void scriptDecoratesWidget() throws Exception {
        // The 4x4 all-blue PNG becomes local 3 in the script and is used both as the shadow and as
        // the item sprite, which is why those checks expect BLUE.
        TestDevice.midlet();
        TestDevice.store("blue.png", TestDevice.png(4, 4, BLUE));
        Etf e = new Etf();
        Etf.Fn f = screen(e, 4);
        // a node at 20,50 of 60x40 in the group
        UiScripts.ints(f, 1, 64, 3, 20, 4, 50, 5, 60, 6, 40, 31, -1);
        f.load(1).call(8204, 1, false).load(0).load(1).push(0).call(8210, 3, false);
        UiScripts.ints(f, 2, 1, 0, GREEN);
        f.str(e.string("blue.png")).push(1).call(1280, 2, true).store(3);
        f.load(1).push(RED).call(22104, 2, false); // fill
        f.load(1).load(2).call(22102, 2, false); // one outline colour
        f.load(1).load(3).push(10).push(10).push(8).push(8).call(22045, 6, false); // shadow
        f.load(1).str(e.string("WW")).push(5).push(22).push(0).push(0).push(0).push(0).call(22044, 8, false); // label
        f.load(1).push(40).push(5).load(3).push(0).push(0).push(0).call(22103, 7, false); // item sprite
        f.ret();
        TestDevice.load("decorated", e, 1);
        Image screen = TestDevice.frame();
        // The node spans x 20..79 and y 50..89, so (25,85) lies inside it and away from the
        // outline and the decorations, showing the RED fill.
        assertEquals(RED, px(screen, 25, 85));
        // (40,50) is on the node's top row and (79,70) on its last column, 20 + 60 - 1; both take
        // the single GREEN outline colour.
        assertEquals(GREEN, px(screen, 40, 50));
        assertEquals(GREEN, px(screen, 79, 70));
        // The shadow call passes 10,10,8,8, so its blue covers x 30..37 and y 60..67, from 20 + 10
        // and 50 + 10; (38,68), just past it, is the fill again.
        assertEquals(BLUE, px(screen, 30, 60));
        assertEquals(BLUE, px(screen, 37, 67));
        assertEquals(RED, px(screen, 38, 68));
        assertEquals(BLUE, px(screen, 61, 56)); // inside the outline: at 20 + 1 + 40, 50 + 1 + 5
        // One pixel left of where the item sprite starts, so it still shows the fill.
        assertEquals(RED, px(screen, 60, 56));
        // The label call passes 5,22, so its text starts at 25,72; any black pixel in that band,
        // one font height tall and 20 columns wide, counts as drawn text.
        boolean label = false;
        for (int y = 72; y < 72 + FontUtils.fontHeight; y++)
            for (int x = 25; x < 45; x++)
                label |= px(screen, x, y) == 0;
        assertTrue(label);
    }

    @Test
    public void scriptBuildsStatusBar() throws Exception {
        TestDevice.midlet();
        TestDevice.store("blue.png", TestDevice.png(4, 4, BLUE));
        Etf e = new Etf();
        Etf.Fn f = screen(e, 2);
        // Node at 100,100, 40 wide and 100 tall, so it ends at x 139 and y 199.
        UiScripts.ints(f, 1, 64, 3, 100, 4, 100, 5, 40, 6, 100, 31, -1);
        f.load(1).str(e.string("bar")).str(e.string("blue.png")).push(1).call(1280, 2, true)
                .push(0).push(0).push(0).call(22183, 6, false);
        f.load(0).load(1).push(0).call(8210, 3, false).ret();
        TestDevice.load("status", e, 1);
        Image screen = TestDevice.frame();
        assertEquals(BLUE, px(screen, 101, 150)); // left column, full height
        assertEquals(BLUE, px(screen, 134, 150)); // right column, 7 in from the right, from 40 down
        // y 120 is 20 below the node's top, above where the right column starts 40 down, so it
        // stays white.
        assertEquals(WHITE, px(screen, 134, 120));
        assertEquals(BLUE, px(screen, 138, 198)); // bottom right corner
        // Lies between the two columns, so the bar is drawn as edges and not as a fill.
        assertEquals(WHITE, px(screen, 120, 150));
    }

    @Test
    public void borderTilesEdgesInsideSpacingWithCornersAndClip() throws Exception {
        // Each piece has its own colour, so a pixel tells which piece drew it: green 4x2 edges,
        // red 3x3 corners, blue 2x2 clip sprite.
        Border border = new Border();
        border.sprite = UiScripts.sprite(4, 2, GREEN);
        border.spacing = 6;
        border.cornerSprite = UiScripts.sprite(3, 3, RED);
        border.clipped = true;
        border.clipSprite = UiScripts.sprite(2, 2, BLUE);
        // The clip area covers x and y 10..14, so (14,14) is blue and (15,15) is just outside it.
        border.clipX = border.clipY = 10;
        border.clipWidth = border.clipHeight = 5;
        Image image = paint(widget(40, 30), border);
        assertEquals(GREEN, px(image, 20, 1)); // top
        // Rows 28 and 29 form the 2-pixel bottom strip of a 30-high widget.
        assertEquals(GREEN, px(image, 20, 28)); // bottom
        assertEquals(GREEN, px(image, 1, 15)); // left
        assertEquals(GREEN, px(image, 38, 15)); // right
        // With spacing 6 the top edge starts at x 6, so x 4 falls in the gap between the 3-wide
        // corner and the edge.
        assertEquals(WHITE, px(image, 4, 1)); // the edges stop spacing short of the corners
        // y 3 is below the 2-pixel top strip, so the edges do not reach further inward.
        assertEquals(WHITE, px(image, 20, 3));
        assertEquals(RED, px(image, 1, 1));
        assertEquals(RED, px(image, 38, 28));
        assertEquals(BLUE, px(image, 14, 14));
        assertEquals(WHITE, px(image, 15, 15));
    }

    @Test
    public void frameDrawsOnlyItsFirstEnabledMode() {
        Frame frame = new Frame();
        // Each colour draws one ring, outermost first: RED on row 0 and column 39, GREEN one pixel
        // in, and row 2 stays white because there are only two colours.
        frame.colors = new int[] { RED, GREEN };
        frame.borderWidth = 40;
        frame.borderHeight = 30;
        Widget2 widget = widget(40, 30);
        Image image = paint(widget, frame);
        assertEquals(RED, px(image, 20, 0));
        assertEquals(GREEN, px(image, 20, 1));
        assertEquals(RED, px(image, 39, 15));
        assertEquals(GREEN, px(image, 38, 15));
        assertEquals(WHITE, px(image, 20, 2));
        // With drawSides on, only a BLUE band 10 wide, x 0..9, shows in row 0, and the ring pixel
        // at (39,15) is white, so the rings are no longer drawn.
        frame.drawSides = true;
        frame.sideColors = new int[] { BLUE };
        frame.borderWidth = 10;
        image = paint(widget, frame);
        assertEquals(BLUE, px(image, 9, 0));
        assertEquals(WHITE, px(image, 10, 0));
        assertEquals(WHITE, px(image, 39, 15));
    }

    @Test
    public void gradientSwitchesColourSetsEveryPeriodPaints() {
        BorderAnimation gradient = new BorderAnimation();
        // Period 2 counts paint calls: the part keeps its count across paints, so paints 1 and 2
        // show the first set and paints 3 and 4 the second.
        gradient.set(true, new int[] { RED }, new int[] { BLUE }, (short) 2);
        Widget2 widget = widget(20, 20);
        int[] seen = new int[4];
        // Each paint gets a fresh image, so the sampled pixel holds only that paint's colour.
        for (int i = 0; i < 4; i++)
            seen[i] = px(paint(widget, gradient), 0, 10);
        assertArrayEquals(new int[] { RED, RED, BLUE, BLUE }, seen);
        // Once disabled the part draws nothing at (0,10), so the image stays white.
        gradient.set(false, null, null, (short) 0);
        assertEquals(WHITE, px(paint(widget, gradient), 0, 10));
    }

    @Test
    public void captionShowsItsIconOrItsHighlightedBack() throws Exception {
        Caption caption = new Caption();
        caption.icon = UiScripts.sprite(4, 4, BLUE);
        caption.text = "";
        caption.backColor = RED;
        // The text is empty, so the icon is the only thing drawn until the caption is highlighted.
        caption.borderColors = new int[] { GREEN, GREEN };
        Widget2 widget = widget(40, 20);
        Image image = paint(widget, caption);
        assertEquals(BLUE, px(image, 1, (20 - FontUtils.fontHeight) / 2)); // the icon, where a text line is centred
        // When not highlighted, the back colour is not painted, so the centre (20,10) stays white.
        assertEquals(WHITE, px(image, 20, 10));
        // Highlighted, the same widget gets the RED back, a GREEN border at row 1 and the icon at
        // both top corners, x 1 and x 38.
        caption.highlighted = true;
        image = paint(widget, caption);
        assertEquals(RED, px(image, 20, 10));
        assertEquals(GREEN, px(image, 20, 1));
        assertEquals(BLUE, px(image, 1, 1)); // top corners
        assertEquals(BLUE, px(image, 38, 1));
    }

    @Test
    public void iconModesPickTheCorners() throws Exception {
        Icon icon = new Icon();
        icon.sprite = UiScripts.sprite(4, 4, BLUE);
        // insetX 2 places the 4-wide sprite at x 2..5 on the left and 34..37 on the right of a
        // 40-wide widget, so x 1 is white while x 3 and x 36 are blue.
        icon.insetX = 2;
        // The samples show mode 2 at top-left and bottom-right, mode 0 at top-right without
        // bottom-right, and mode 3 at bottom-left without top-left.
        icon.mode = 2;
        Widget2 widget = widget(40, 30);
        Image image = paint(widget, icon);
        assertEquals(BLUE, px(image, 3, 1));
        assertEquals(WHITE, px(image, 1, 1));
        assertEquals(BLUE, px(image, 36, 28));
        icon.mode = 0;
        image = paint(widget, icon);
        assertEquals(BLUE, px(image, 36, 1));
        assertEquals(WHITE, px(image, 36, 28));
        icon.mode = 3; // the bottom corners only
        image = paint(widget, icon);
        assertEquals(BLUE, px(image, 3, 28));
        assertEquals(WHITE, px(image, 3, 1));
    }

    @Test
    public void animationFillTakesHighlightWhilePressedInsideInsets() {
        RectDrawable fill = new RectDrawable();
        fill.filled = true;
        fill.color = RED;
        fill.useHighlight = true;
        fill.highlightColor = GREEN;
        // Insets of 3 keep the fill to x and y 3..16 in a 20x20 widget, so (2,2) is white and
        // (16,16) is the last filled pixel.
        fill.insetX = fill.insetY = 3;
        Widget2 widget = widget(20, 20);
        Image image = paint(widget, fill);
        assertEquals(RED, px(image, 3, 3));
        assertEquals(WHITE, px(image, 2, 2));
        // The part reads the pressed state from the widget's own state array, so the same widget
        // repaints in the highlight colour once index 9 is set.
        widget.state[9] = 1; // pressed
        assertEquals(GREEN, px(paint(widget, fill), 16, 16));
    }
}
