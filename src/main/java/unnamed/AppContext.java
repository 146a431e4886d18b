package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The game canvas: runs the game loop, paints the game, turns keys and pointer into input, and
// holds the app-wide stores and flags
public class AppContext extends Canvas implements Runnable {
    // the local file store, read under these three names, and its request thread
    public static Audio fileStore;
    public static Audio storage;
    public static Audio archive;
    public static ResourceLoader media;
    public static ResourceManager resources;
    public static Owner animations;
    public static AppContext mainScreen;

    // the debug overlay's message line and counters (the overlay shows in Settings.debugMode)
    public static String debugMessage;
    public static int pendingCount;
    public static int callCount;

    public static boolean suppressKeyEvents;
    // set while the canvas is hidden: the loader and the packet reader slow down
    public static boolean paused;
    public static boolean throttled;
    // set when an actor moved during the frame
    public static boolean ticked;
    // frame counters
    public static int tickCount;
    public static int animTick;
    public static int blinkCounter;

    public AppContext(GameMidlet midlet) {
        setFullScreenMode(true);
        mainScreen = this;
        // All three names refer to one Audio, so a file read under any of them comes from the same
        // store.
        fileStore = storage = archive = new Audio();
        resources = new ResourceManager();
        // This is the store's own request thread, not a second loader.
        media = fileStore.loader;
        animations = new Owner();
        sizeChanged(getWidth(), getHeight());
    }

    public static long getTime() {
        return System.currentTimeMillis();
    }

    // nothing reads the state back, so it is not kept
    public static void setState(int value) {
    }

    // One update and one repaint per frame, at Settings.frameRate frames a second, until a script
    // quits
    public void run() {
        while (GameMidlet.running) {
            long start = System.currentTimeMillis();
            // input posted from the event thread waits for the frame, so a tick never drops it
            synchronized (this) {
                GameMidlet.instance.update();
            }
            tickCount++;
            animTick++;
            Clock.ticks++;
            blinkCounter++;
            repaint();
            serviceRepaints();
            // This is the frame budget less the time the frame took. At 20 frames a second the
            // budget is 50 ms, and a 35 ms frame sleeps 15.
            long rest = 1000 / Settings.frameRate - (System.currentTimeMillis() - start);
            try {
                // A frame that ran over still sleeps 1 ms so the event thread gets a turn.
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
        // This runs on the game thread once the loop ends.
        GameMidlet.shutdown();
    }

    protected void paint(Graphics g) {
        GameContext.getInstance().setGraphics(g);
        // the screen Graphics that script drawing natives get from native 258
        FontUtils.sharedGraphics = g;
        GameMidlet.instance.render(g);
        GameMidlet.instance.renderOverlay(g);
    }

    protected void sizeChanged(int width, int height) {
        // The screen, display and view all take the whole canvas size.
        Colors.screenWidth = Colors.displayWidth = Colors.viewWidth = width;
        Colors.screenHeight = Colors.displayHeight = Colors.viewHeight = height;
    }

    protected void showNotify() {
        paused = throttled = false;
    }

    protected void hideNotify() {
        paused = throttled = true;
    }

    protected void keyPressed(int keyCode) {
        key(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        key(keyCode, false);
    }

    // The device's negative codes -1..-7 (up, down, left, right, fire, left and right soft key)
    // are the key codes 1..7; digits, '*' and '#' pass as they are. Press sets both bits of the
    // key, release clears the held bit, as the script key natives do.
    private void key(int keyCode, boolean down) {
        int index = InputState.keyToIndex(keyCode < 0 ? -keyCode : keyCode);
        // Keys with no index are dropped: they set no bits and post no event.
        if (index < 0)
            return;
        if (down)
            InputState.pressedBits |= 3L << (index << 1);
        else
            InputState.pressedBits &= ~(2L << (index << 1));
        if (!suppressKeyEvents && !CommandRunner.isIdle(true))
            post(down ? 9 : 10, index, -1);
    }

    protected void pointerPressed(int x, int y) {
        // Pointer events are typed 144 for press, 160 for release and 176 for drag.
        post(144, x, y);
    }

    protected void pointerReleased(int x, int y) {
        post(160, x, y);
    }

    protected void pointerDragged(int x, int y) {
        post(176, x, y);
    }

    /**
     * This takes the canvas lock that run holds around update, so a post waits until the frame's
     * update ends.
     */
    private synchronized void post(int type, int keyOrX, int y) {
        GameContext.getInstance().getInputEvents().post(type, keyOrX, y);
    }
}
