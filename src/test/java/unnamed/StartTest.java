package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

/** The program as its host runs it: MicroEmulator's startApp, the real canvas and its loop thread. */
public class StartTest {

    @Test
    public void theHostStartsTheLoopWhichShowsGameInitsFirstScreenUntilAScriptQuits() throws Exception {
        // Starts the MIDlet through the headless host with an in-memory record store.
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "kip._MIDlet" });
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof kip._MIDlet);
        assertNotNull(CommandRunner.findEntry("game_init"));
        // the loop thread updates and paints on its own
        int ticks = AppContext.tickCount;
        // Waits up to 2 seconds (100 x 20 ms) for five ticks.
        for (int i = 0; i < 100 && AppContext.tickCount < ticks + 5; i++)
            Thread.sleep(20);
        assertTrue(AppContext.tickCount >= ticks + 5);
        // the host's screen shows game_init's text item (x 8, y 8, 24 high) on its full-screen group
        MutableImage screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        // Rows 8 to 31 across the full width, where the 24-high text item sits.
        int[] rgb = new int[Colors.screenWidth * 24];
        screen.getRGB(rgb, 0, Colors.screenWidth, 0, 8, Colors.screenWidth, 24);
        boolean drawn = false;
        // On a plain fill every pixel would match the first; any difference means the text was
        // drawn.
        for (int i = 1; i < rgb.length; i++)
            drawn |= rgb[i] != rgb[0];
        assertTrue(drawn);

        // native 66 quits: the loop ends and the MIDlet is destroyed
        Etf quit = new Etf();
        quit.function(0).call(66, 0, false).ret();
        AppContext.fileStore.store("quit.etf", quit.file(), 0);
        // Opens the quit script with no payload.
        CommandRunner.post("quit", null);
        // Up to 2 seconds for the loop to end.
        for (int i = 0; i < 100 && GameMidlet.instance != null; i++)
            Thread.sleep(20);
        assertNull(GameMidlet.instance);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof kip._MIDlet);
    }
}
