package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** HUD panels: built, shown and hidden by scripts, drawn over the room by the program's paint. */
public class PanelTest {
    /**
     * Colours as 0xRRGGBB, compared with what TestDevice.pixel reads.
     */
    private static final int RED = 0xFF0000, BLUE = 0x0000FF;

    // Layers 100-199 draw over the screen scripts (the start screen) and, over Settings.menuLayer,
    // keep moving while one runs.
    @Before
    public void room() throws Exception {
        // Panels is static, so each test clears what earlier ones showed.
        UiScripts.enterRoom();
        Panels.clear();
    }

    /** A panel of the given layer at x, y, w, h filled by one item of that colour (kind 6). */
    private static ActorData panel(int id, int layer, int x, int y, int w, int h, int color) {
        // attrs[0] is the layer; attrs[2] is the text colour, 0 here.
        ActorData panel = new ActorData(id, new int[] { layer, 0, 0, 0, 0 });
        panel.x = x;
        panel.y = y;
        panel.width = w;
        panel.height = h;
        PanelItem fill = new PanelItem();
        fill.kind = 6;
        fill.param = color;
        // The 40x40 fill is larger than every panel built here, so the panel's clip decides what
        // shows.
        fill.content = new int[] { 40, 40 };
        panel.items.addElement(fill);
        return panel;
    }

    @Test
    public void scriptShowsAndHidesPanel() {
        Etf show = new Etf();
        Etf.Fn f = show.function(3);
        UiScripts.ints(f, 0, 5, 0, 150);
        UiScripts.ints(f, 1, 2, 0, 30, 1, 20);
        f.push(5).load(0).call(20752, 2, true).store(2);
        // x 10, y 50, 30 wide, 20 high: 12..39 by 52..69 lies inside, and x 41 is past the right
        // edge at 40.
        f.load(2).push(10).push(50).push(30).push(20).push(-1).push(-1).call(20753, 7, false);
        f.load(2).load(1).push(0).push(0).push(6).push(BLUE).push(0).call(20745, 7, false);
        f.load(2).call(20737, 1, false).ret();
        TestDevice.load("hud", show, 0);
        Image screen = TestDevice.frame();
        assertEquals(BLUE, TestDevice.pixel(screen, 12, 52));
        assertEquals(BLUE, TestDevice.pixel(screen, 39, 69));
        assertNotEquals(BLUE, TestDevice.pixel(screen, 41, 52));

        Etf hide = new Etf();
        // Looks panel 5 up, then hides it.
        hide.function(0).push(5).call(20739, 1, true).call(20738, 1, false).ret();
        TestDevice.load("hud_off", hide, 0);
        assertNotEquals(BLUE, TestDevice.pixel(TestDevice.frame(), 12, 52));
    }

    @Test
    public void higherLayerDrawsOnTopAndEachPanelClipsToItsRect() {
        // Red (layer 160) covers 10..29 x 50..69; blue (layer 120) covers 20..39 x 60..79; (25,
        // 65) lies in both.
        Panels.show(panel(1, 160, 10, 50, 20, 20, RED));
        Panels.show(panel(2, 120, 20, 60, 20, 20, BLUE));
        Image screen = TestDevice.frame();
        assertEquals(RED, TestDevice.pixel(screen, 25, 65));
        assertEquals(BLUE, TestDevice.pixel(screen, 35, 75));
        assertEquals(BLUE, TestDevice.pixel(screen, 35, 65)); // the red item's 40x40 fill stops at its panel's edge
        // Disabling panel 1 uncovers the blue below it.
        Panels.setEnabled(new int[] { 1 }, false, false);
        assertEquals(BLUE, TestDevice.pixel(TestDevice.frame(), 25, 65));
    }

    private static void add(ActorData panel, int kind, Object content, int x, int y, int param) {
        PanelItem item = new PanelItem();
        item.kind = (byte) kind;
        item.content = content;
        item.x = x;
        item.y = y;
        item.param = param;
        panel.items.addElement(item);
    }

    @Test
    public void itemsDrawByTheirKind() throws Exception {
        // Items are placed relative to the panel's corner at (10, 100).
        ActorData panel = new ActorData(1, new int[] { 150, 0, 0, 0, 0 });
        panel.x = 10;
        panel.y = 100;
        panel.width = 80;
        panel.height = 40;
        AnimatedSprite sprite = UiScripts.sprite(4, 4, BLUE);
        add(panel, 2, sprite, 0, 0, 0); // sprite frame 0
        add(panel, 2, sprite, 10, 0, -1); // a negative param hides it
        add(panel, 5, new int[] { 9, 9 }, 20, 0, RED); // rectangle outline
        add(panel, 12, sprite, 40, 0, 12); // frame 0 tiled along 12 pixels
        add(panel, 0, "WW", 0, 15, 0); // text in the panel's colour attrs[2], here black
        Panels.show(panel);
        Image screen = TestDevice.frame();
        // The 4x4 sprite at 0 covers x 10..13; the hidden copy at 10 would cover 20..23.
        assertEquals(BLUE, TestDevice.pixel(screen, 11, 101));
        assertNotEquals(BLUE, TestDevice.pixel(screen, 21, 101));
        // The 9x9 outline starts at x 30; (34, 104) is inside it and stays unfilled.
        assertEquals(RED, TestDevice.pixel(screen, 30, 100));
        assertNotEquals(RED, TestDevice.pixel(screen, 34, 104));
        // Tiling from 40 along 12 pixels covers x 50..61, so 62 is past it.
        assertEquals(BLUE, TestDevice.pixel(screen, 61, 101));
        assertNotEquals(BLUE, TestDevice.pixel(screen, 62, 101));
        boolean text = false;
        // Text at item y 15 starts at screen y 115 (100 + 15).
        for (int y = 115; y < 115 + FontUtils.fontHeight; y++)
            for (int x = 10; x < 40; x++)
                text |= TestDevice.pixel(screen, x, y) == 0;
        assertTrue(text);
    }

    @Test
    public void panelSlidesByItsJitterPairsThenByItsDirection() {
        ActorData panel = panel(1, 150, 10, 50, 10, 10, RED);
        panel.idleJitterOffsets = new byte[] { -20, 0 };
        panel.moveDirection = 0; // down
        panel.moveStep = 30;
        Panels.show(panel);
        Image screen = TestDevice.frame();
        // The -20 pair moves the panel from x 10..19 to 30..39, so x 35 turns red.
        assertEquals(RED, TestDevice.pixel(screen, 35, 55));
        assertEquals(RED, TestDevice.pixel(TestDevice.frame(), 35, 55)); // the pass after the last pair drops them
        screen = TestDevice.frame(); // then the direction moves it
        assertNotEquals(RED, TestDevice.pixel(screen, 35, 55));
        // A step of 30 down takes it from y 50..59 to 80..89.
        assertEquals(RED, TestDevice.pixel(screen, 35, 85));
    }

    @Test
    public void multiCellPanelJittersItsMovableCellsTogether() {
        ActorData panel = panel(1, 150, 10, 150, 80, 10, RED);
        add(panel, 6, new int[] { 10, 10 }, 40, 0, BLUE);
        ((PanelItem) panel.items.elementAt(0)).movable = true;
        ((PanelItem) panel.items.elementAt(1)).movable = true;
        panel.hasMultipleCells = true;
        panel.idleJitterOffsets = new byte[] { -20, 0, 0, 0 };
        Panels.show(panel);
        // The blue cell at x 50..59 moves to 70..79; y 150..159 holds 155.
        assertEquals(BLUE, TestDevice.pixel(TestDevice.frame(), 75, 155)); // both cells 20 right
    }

    @Test
    public void removeTakesEveryPanelOfTheId() {
        Panels.show(panel(1, 150, 10, 50, 10, 10, RED));
        // Two panels share id 1; remove must take both.
        Panels.show(panel(1, 150, 30, 50, 10, 10, RED));
        Panels.show(panel(2, 150, 50, 50, 10, 10, BLUE));
        Panels.remove(1);
        assertNull(Panels.get(1));
        assertNotNull(Panels.get(2));
    }

    @Test
    public void fadingPanelIsShaded() {
        ActorData panel = panel(1, 150, 10, 50, 20, 20, RED);
        // A 600-second fade started now is still running while the frame is drawn.
        panel.fadeDuration = 600000;
        panel.fadeStart = System.currentTimeMillis();
        Panels.show(panel);
        // the shade is drawn with drawRGB, which this emulator writes without blending
        assertNotEquals(RED, TestDevice.pixel(TestDevice.frame(), 15, 65));
        // Moving the start back by the whole duration ends the fade; the frame after that is drawn
        // unshaded.
        panel.fadeStart -= 600000;
        TestDevice.frame(); // the fade ends
        assertEquals(RED, TestDevice.pixel(TestDevice.frame(), 15, 65));
    }

    @Test
    public void keyAndTickCommandsCallTheWorldScriptHandlers() {
        // the world script: handler 6 hides panel args[0]; 20740 names it for keys and ticks
        Etf world = new Etf();
        world.function(0).push(6).push(0).push(6).call(20740, 3, false).ret();
        // Empty functions 1 to 5 put the handler at index 6.
        for (int i = 1; i < 6; i++)
            world.function(0).ret();
        world.function(0).load(0).call(20739, 1, true).call(20738, 1, false).ret();
        TestDevice.load("game_world", world, 0);
        Etf boot = new Etf();
        // Makes game_world the world script, so its handlers get keys and ticks.
        boot.function(0).push(1).call(20493, 1, false).ret();
        TestDevice.load("boot", boot, 0);

        ActorData keyed = panel(1, 150, 10, 50, 10, 10, RED);
        keyed.effectKeyCommand = InputState.keyToIndex(5); // fire
        Panels.show(keyed);
        ActorData ticked = panel(2, 150, 30, 50, 10, 10, BLUE);
        // With a reset of 2 the countdown fires on the second pass, not the first.
        ticked.effectKeyCountdownReset = 2;
        Panels.show(ticked);
        Image screen = TestDevice.frame();
        assertEquals(RED, TestDevice.pixel(screen, 15, 55));
        assertEquals(BLUE, TestDevice.pixel(screen, 35, 55));
        // the second pass ticks: the ticked panel, last in the list, goes, and the keyed one still
        // gets its key in the same pass
        AppContext.mainScreen.keyPressed(-5);
        screen = TestDevice.frame();
        assertNotEquals(BLUE, TestDevice.pixel(screen, 35, 55));
        assertNotEquals(RED, TestDevice.pixel(screen, 15, 55));
    }
}
