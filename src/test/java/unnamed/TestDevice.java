package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: sets up MicroEmulator's device with no display, the way its Headless launcher does
 * (fonts, images, RecordStore in memory), and starts the MIDlet the way GameMidlet.startApp does,
 * but without the game-loop thread: a test drives update() and paint itself.
 */
public final class TestDevice {
    /**
     * Set once the emulator is configured. Every entry point runs init() first, so the setup
     * happens once per JVM.
     */
    private static boolean ready;
    private static kip._MIDlet midlet;

    public static synchronized void init() {
        if (ready)
            return;
        // Set before the J2SE display and font classes below are created, because AWT reads this
        // property when its toolkit first loads.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            private final DisplayComponent component = new NoUiDisplayComponent();

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public java.io.InputStream getResourceAsStream(String name) {
                // A name without a leading '/' resolves against this class's package, unnamed.
                return TestDevice.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        // The system class loader loads the program's classes, so the statics the tests read are
        // the ones the program sets.
        new Common(context).initParams(new ArrayList(Arrays.asList("--usesystemclassloader", "--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // Set only after initParams returns, so a failed setup is tried again on the next call.
        ready = true;
    }

    /** The started program: canvas, stores, start-up variables, client.data read, game_init run. */
    public static synchronized kip._MIDlet midlet() {
        init();
        // Created once and kept: every test in the JVM shares this MIDlet and its stores.
        if (midlet == null) {
            midlet = new kip._MIDlet();
            // Set before start-up. WalkTest waits for the server's stop packet to clear it.
            GameMidlet.running = true;
            new AppContext(midlet);
            midlet.initResources();
            GameMidlet.display = Display.getDisplay(midlet);
            GameMidlet.display.setCurrent(AppContext.mainScreen);
            midlet.onGameStarted();
        }
        return midlet;
    }

    /** One frame as the game loop runs it: update, then paint into an image of the screen's size. */
    public static Image frame() {
        midlet().update();
        Image image = Image.createImage(Colors.screenWidth, Colors.screenHeight);
        AppContext.mainScreen.paint(image.getGraphics());
        return image;
    }

    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so results compare directly with 0xRRGGBB constants.
        return rgb[0] & 0xFFFFFF;
    }

    /** Puts a script's .etf file in the file store and loads it through CommandRunner as the program does. */
    public static Session load(String name, Etf etf, int type) {
        midlet();
        // The file must be in the store before CommandRunner.load reads it.
        store(name + ".etf", etf.file());
        CommandRunner.load(name, (byte) type);
        return CommandRunner.findEntry(name);
    }

    /** Keeps a file in the program's file store, as a download does. */
    public static void store(String name, byte[] data) {
        AppContext.fileStore.store(name, data, data.length);
    }

    /** A PNG of one colour. */
    public static byte[] png(int width, int height, int rgb) {
        try {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height,
                    java.awt.image.BufferedImage.TYPE_INT_RGB);
            // TYPE_INT_RGB carries no alpha, so every pixel of the PNG is opaque.
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    image.setRGB(x, y, rgb);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            // Wrapped so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
