/*
 * Starts a separate Java process running the server from stubs/GameServer.java, serving 5.ak from
 * a temporary folder, and connects the client to the port it prints. The test taps the map, waits
 * until actor 1001 is announced and its body arrives, and checks that it stands at the player's
 * last position and is painted there in red. A second tap moves the actor, and the test checks
 * that the red pixel moved with it.
 */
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
        Files.write(new File(folder, "5.ak").toPath(), World.sprite(TestDevice.png(8, 8, RED)));
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GameServer.java", "0",
                folder.getPath(), "5").redirectErrorStream(true).start();
        try {
            // The server's first output line ends in ":" followed by its port, which is parsed
            // from after the last colon.
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            new Connection("socket://127.0.0.1:" + line.substring(line.lastIndexOf(':') + 1), 1, null, true).run();

            // it announces the actor where the client says the player went, and moves it there later
            GameState moves = GameState.instance;
            // Taps take screen coordinates, so the view offset is subtracted from world positions.
            assertEquals(1, World.call("tap", 24 - Colors.viewX, 44 - Colors.viewY));
            assertTrue(World.await(() -> ActorRegistry.findActor(1001) != null));
            Npc actor = (Npc) ActorRegistry.findActor(1001);
            assertTrue(World.await(() -> actor.getBody() != null)); // its body comes from the server
            assertEquals(moves.lastX, actor.x);
            assertEquals(moves.lastY, actor.y);
            assertTrue(actor.y > 40);
            int x = actor.x, y = actor.y;
            // One pixel inside the actor's position must be red, the colour of the sprite the
            // server serves.
            assertEquals(RED, TestDevice.pixel(TestDevice.frame(), x + 1 - Colors.viewX, y + 1 - Colors.viewY));

            assertEquals(1, World.call("tap", 56 - Colors.viewX, 44 - Colors.viewY));
            assertTrue(World.await(() -> actor.x > 44 && actor.x == moves.lastX && actor.y == moves.lastY));
            Image screen = TestDevice.frame();
            assertEquals(RED, TestDevice.pixel(screen, actor.x + 1 - Colors.viewX, actor.y + 1 - Colors.viewY));
            // The actor's old spot must no longer be red.
            assertNotEquals(RED, TestDevice.pixel(screen, x + 1 - Colors.viewX, y + 1 - Colors.viewY));
        } finally {
            // Stopping the server in finally keeps the child process from outliving a failing
            // test.
            server.destroy();
        }
    }
}
