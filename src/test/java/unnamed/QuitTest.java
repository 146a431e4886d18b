package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class QuitTest {

    /**
     * The timeout ends the test if the loop never stops.
     */
    @Test(timeout = 20000)
    public void nativeQuitEndsTheGameLoopAndShutsTheMidletDown() {
        Etf e = new Etf();
        // Functions 0 to 2 are empty; native 66 sits in function 3, a phase that runs every frame.
        e.function(0).ret();
        e.function(0).ret();
        e.function(0).ret();
        e.function(0).call(66, 0, false).ret();
        TestDevice.load("quit", e, 1);
        assertTrue(GameMidlet.running);
        // the game loop, run here instead of on its own thread: it ends when the script quits
        AppContext.mainScreen.run();
        assertFalse(GameMidlet.running);
        assertNull(GameMidlet.instance);
    }
}
