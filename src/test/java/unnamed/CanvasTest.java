package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The canvas's input, the game loop's frame timer and the debug overlay, on the started program. */
public class CanvasTest {

    /** A screen script: a group holding a text item at (10,10) 50x20, focused, whose key and
     *  pointer handler (function 6) keeps the event kind, x or key, and y in globals 0..2. */
    static Session widgetScreen(String screenName) {
        Etf e = new Etf();
        int name = e.string("g");
        Etf.Fn f0 = e.function(2);
        f0.push(64).op(0x38, 3).store(0).push(64).op(0x38, 3).store(1);
        f0.push(200).load(0).op(0x2B, 5).push(200).load(0).op(0x2B, 6);
        f0.load(0).str(name).call(8497, 2, false);
        // Each pair is {slot, value}. Slots 3 to 6 give the position 10,10 and the size 50x20
        // described above.
        int[][] item = { { 3, 10 }, { 4, 10 }, { 5, 50 }, { 6, 20 }, { 31, -1 }, { 38, 6 }, { 39, 6 } };
        for (int[] slot : item)
            f0.push(slot[1]).load(1).op(0x2B, slot[0]);
        f0.load(1).str(name).call(8353, 2, false);
        f0.load(0).load(1).push(0).call(8210, 3, false).load(0).call(8500, 1, false);
        f0.load(1).call(8197, 1, false).ret();
        // Five empty functions after function 0 put the handler at index 6.
        for (int i = 1; i < 6; i++)
            e.function(0).ret();
        // The handler copies its arguments 1 to 3 into globals 0 to 2.
        e.function(0).load(1).setGlobal(0).load(2).setGlobal(1).load(3).setGlobal(2).push(1).retValue();
        return run(screenName, e);
    }

    static Session run(String name, Etf script) {
        TestDevice.midlet();
        // The script is stored under name + ".etf" before posting, so the runner can find it by
        // name.
        AppContext.fileStore.store(name + ".etf", script.file(), 0);
        CommandRunner.post(name, null);
        return CommandRunner.findEntry(name);
    }

    static void assertEvent(Session screen, int kind, int x, int y) {
        // One frame lets the queued event reach the script before the globals are read.
        TestDevice.frame();
        assertEquals(kind, screen.vm.getGlobal(0));
        assertEquals(x, screen.vm.getGlobal(1));
        assertEquals(y, screen.vm.getGlobal(2));
    }

    @Test
    public void keysOnTheCanvasBecomeEventsOfTheFocusedWidget() {
        Session screen = widgetScreen("keys");
        // the device's fire key (-5) is key 5, index 4: press 9, release 11
        AppContext.mainScreen.keyPressed(-5);
        assertEvent(screen, 9, 4, -1);
        AppContext.mainScreen.keyReleased(-5);
        assertEvent(screen, 11, 4, -1);
        // digits, '*' and '#' pass as they are: '#' is index 21
        AppContext.mainScreen.keyPressed('#');
        assertEvent(screen, 9, 21, -1);
    }

    @Test
    public void pointerOnTheCanvasReachesTheWidgetUnderIt() {
        Session screen = widgetScreen("pointer");
        // Both points, (20,15) and (30,25) below, lie inside the item's area from 10,10 to 60,30.
        AppContext.mainScreen.pointerPressed(20, 15);
        assertEvent(screen, 144, 20, 15);
        AppContext.mainScreen.pointerReleased(30, 25);
        assertEvent(screen, 160, 30, 25);
    }

    @Test
    public void theFrameTimerWrapsAtTheFrameRateKeepingTheTimePastIt() {
        TestDevice.midlet();
        Colors.frameTimer = 5;
        TestDevice.frame();
        assertEquals(6, Colors.frameTimer);
        // One frame takes the timer to frameRate + 2. The 2 past the rate is kept, so it wraps to
        // 2, not 0.
        Colors.frameTimer = Settings.frameRate + 1;
        TestDevice.frame();
        assertEquals(2, Colors.frameTimer);
    }

    @Test
    public void theDebugOverlayIsOffUntilAScriptTurnsItOn() {
        TestDevice.midlet();
        assertFalse(overlayDrawn());
        // native 20481 takes the settings array; its element 15 is the debug flag
        Etf e = new Etf();
        e.function(1).push(17).op(0x38, 3).store(0).push(1).load(0).op(0x2B, 15).load(0).call(20481, 1, false).ret();
        run("debug", e);
        assertTrue(overlayDrawn());
    }

    static boolean overlayDrawn() {
        Image image = Image.createImage(Colors.screenWidth, Colors.screenHeight);
        TestDevice.midlet().renderOverlay(image.getGraphics());
        // Pixel (0,0) is taken as the background, so any other colour anywhere counts as the
        // overlay.
        int background = TestDevice.pixel(image, 0, 0);
        for (int y = 0; y < Colors.screenHeight; y++)
            for (int x = 0; x < Colors.screenWidth; x++)
                if (TestDevice.pixel(image, x, y) != background)
                    return true;
        return false;
    }
}
