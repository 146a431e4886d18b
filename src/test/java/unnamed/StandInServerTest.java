package unnamed;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** With the stand-in server (stubs/GameServer.java) as the game server. */
public class StandInServerTest {
    static final int RED = 0xFF0000;

    @Test
    public void theActorItAnnouncesShowsOnTheMapAndMovesWhenThePlayerWalks() throws Exception {
        World.enter(null);
        File folder = new File("target/stand-in");
        folder.mkdirs();
        Files.write(new File(folder, "5.ak").toPath(), World.sprite(World.png(8, 8, RED)));
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GameServer.java", "0",
                folder.getPath(), "5").redirectErrorStream(true).start();
        try {
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            new Connection("socket://127.0.0.1:" + line.substring(line.lastIndexOf(':') + 1), 1, null, true).run();

            assertEquals(1, World.call("tap", 24 - Colors.viewX, 44 - Colors.viewY));
            assertTrue(World.await(() -> ActorRegistry.findActor(1001) != null));
            Npc actor = (Npc) ActorRegistry.findActor(1001);
            assertTrue(World.await(() -> actor.getBody() != null)); // its body comes from the server
            assertEquals(24, actor.x);
            assertTrue(actor.y > 40);
            assertEquals(RED, TestDevice.pixel(TestDevice.frame(), 25, actor.y + 1));

            assertEquals(1, World.call("tap", 56 - Colors.viewX, 44 - Colors.viewY));
            assertTrue(World.await(() -> actor.x == 56 && actor.y == 44));
            Image screen = TestDevice.frame();
            assertEquals(RED, TestDevice.pixel(screen, 57, 45));
            assertNotEquals(RED, TestDevice.pixel(screen, 25, 45));
        } finally {
            server.destroy();
        }
    }
}
