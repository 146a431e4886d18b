package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

    @Test
    public void startRunsGameInitWhichShowsItsFirstScreen() {
        TestDevice.midlet();
        assertNotNull(CommandRunner.findEntry("game_init"));
        Image screen = TestDevice.frame();
        // the first screen draws text: some pixel differs from the top-left corner's colour
        int background = TestDevice.pixel(screen, 0, 0);
        boolean drawn = false;
        for (int y = 0; y < Colors.screenHeight && !drawn; y += 2)
            for (int x = 0; x < Colors.screenWidth && !drawn; x++)
                drawn = TestDevice.pixel(screen, x, y) != background;
        assertTrue(drawn);
    }
}
