/*
 * Plays the server side on a loopback socket. It announces actor 70, then reads the messages sent
 * by select, by clear, and by a held right key. It checks that no moves are sent once the key is
 * released, and finally sends message 1689 and waits until the game stops running.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** The player's moves and target choices go to the server over the socket; its 1689 stops the game. */
public class WalkTest {

    @Test
    public void playerWalksSelectsAndClearsATargetAndTheServerStopsTheGame() throws Exception {
        World.enter(null);
        TestDevice.store("5.ak", World.sprite(TestDevice.png(8, 8, 0xFF0000)));
        // Port 0 picks a free port, and a backlog of 1 is enough for the single client.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Connection("socket://127.0.0.1:" + server.getLocalPort(), 1, null, true).run();
        Socket socket = server.accept();
        InputStream in = socket.getInputStream();

        TaskQueue.enqueue(World.announce(70, 24, 40));
        TestDevice.frame();
        World.call("select", 70);
        // World.expect reads until message 1687 arrives and returns its body, which carries the
        // selected actor id.
        assertEquals(70, World.expect(in, 1687).readInt());
        World.call("clear");
        World.expect(in, 1688);

        AppContext.mainScreen.keyPressed(-4); // right
        DataInputStream moved = World.expect(in, 1638);
        assertTrue(moved.readShort() > 44);
        assertEquals(20, moved.readShort());
        // once the key is up the player stops: no further move is sent
        AppContext.mainScreen.keyReleased(-4);
        for (int i = 0; i < 30; i++)
            TestDevice.frame();
        // Moves sent while the key was held are drained, so only moves sent after the release
        // would remain.
        while (in.available() > 0)
            in.read();
        for (int i = 0; i < 30; i++)
            TestDevice.frame();
        Thread.sleep(100);
        assertEquals(0, in.available());

        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeShort(0x5541);
        // 8 matches the bytes written: the 2-byte 0x5541, this 4-byte int and the 2-byte 1689.
        out.writeInt(8);
        out.writeShort(1689);
        assertTrue(World.await(() -> !GameMidlet.running));
        socket.close();
        server.close();
    }
}
