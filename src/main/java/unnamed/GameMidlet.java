/*
 * Entry point of the MIDlet. The first startApp builds the AppContext canvas, calls initResources,
 * shows the canvas and runs it on its own thread, then calls onGameStarted. While running is true,
 * later startApp calls do nothing. Most other instance methods are empty or return null, as
 * defaults a subclass can override. getNetwork returns Network.instance. shutdown works through
 * the static instance, so it depends on the constructor having set it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public static boolean running;
    public static Display display;
    public static GameMidlet instance;
    private static AppContext gameCanvas;
    private static Thread gameThread;

    static {
        running = false;
        new Vector();
    }

    public GameMidlet() {
        instance = this;
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
        Connection.disconnect();
    }

    protected void pauseApp() {
    }

    /**
     * initResources runs after the canvas exists but before it is shown or its thread starts.
     */
    protected void startApp() {
        if (!running) {
            running = true;
            gameCanvas = new AppContext(this);
            initResources();
            display = Display.getDisplay(this);
            display.setCurrent(gameCanvas);
            gameThread = new Thread(gameCanvas);
            gameThread.start();
            onGameStarted();
        }
    }

    /**
     * destroyApp runs before notifyDestroyed, and then instance is cleared. On a second call the
     * null instance throws, and the exception is caught and printed.
     */
    public static void shutdown() {
        try {
            instance.destroyApp(true);
            instance.notifyDestroyed();
            instance = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public CommandDispatcher createVm(Object host) {
        return null;
    }

    public void initResources() {
    }

    public void onGameStarted() {
    }

    public void update() {
    }

    public void render(Graphics g) {
    }

    public Scene getScene() {
        return null;
    }

    public Widget getPlayer() {
        return null;
    }

    public ImageHolder createMinimap() {
        return null;
    }

    // the status of the server link that the scripts read
    public Network getNetwork() {
        return Network.instance;
    }

    public MenuManager getMenuManager() {
        return null;
    }

    public void onEvent(Command2 cmd) {
    }

    public Colors createLayer(Command3 roomPackage) {
        return null;
    }

    public void renderOverlay(Graphics g) {
    }
}
