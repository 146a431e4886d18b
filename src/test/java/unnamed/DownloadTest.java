/*
 * Tests file delivery from a peer on the Wire test connection. A script opens the link, the client
 * asks for files with opcode 100, and the test answers with whole files (101), numbered chunks
 * (99) or a pushed batch (610). Results are checked where the client puts them: scripts found by
 * CommandRunner, listeners registered with ResourceManager, the file store and Storage. The link
 * is dropped after every test, so the next test starts without a connection.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

public class DownloadTest {

    @After
    public void dropTheLink() {
        Connection.disconnect();
    }

    // Connects through a script (native 69) and answers the client's connection on the wire
    static Wire connect(String name) throws Exception {
        Wire wire = new Wire();
        Etf e = new Etf();
        int url = e.string(wire.url());
        // The script suspends after native 69 and stores its resume value in global 0; connect
        // waits until that value is 1.
        e.function(0).str(url).call(69, 1, false).suspend().setGlobal(0).ret();
        final Session s = TestDevice.load(name, e, 1);
        // The client connects while function 0 runs inside load, so the accept comes after it.
        wire.accept();
        assertTrue(Wire.frames(() -> s.vm.getGlobal(0) == 1));
        return wire;
    }

    // The file the client asks for with opcode 100: profile, then the name
    static String request(Wire wire) throws Exception {
        DataInputStream fields = wire.expect(100);
        // The client must name the Midp2Big profile first, the same value scripts read as
        // varUIModel.
        assertEquals("Midp2Big", fields.readUTF());
        return fields.readUTF();
    }

    @Test
    public void aMissingScriptIsDownloadedRunAndFoundAgainAfterARestart() throws Exception {
        Wire wire = connect("link");
        Etf e = new Etf();
        e.function(0).push(9).setGlobal(0).ret();
        byte[] file = e.file();
        // No script named fetched exists locally, so this load sends a request over the link; the
        // reply carries the name, the length and the Base64 file.
        CommandRunner.load("fetched", (byte) 1);
        assertEquals("fetched.etf", request(wire));
        wire.send(101, "fetched.etf", file.length, file);
        // Polls frames until the downloaded script is registered; by then its function 0 has set
        // global 0 to 9.
        assertTrue(Wire.frames(() -> CommandRunner.findEntry("fetched") != null));
        assertEquals(9, CommandRunner.findEntry("fetched").vm.getGlobal(0));
        // a restart: no link, nothing in memory; the RecordStore copy is found
        Connection.disconnect();
        // Flushed before the unload so that a stored copy is what the second load can use; with
        // the link dropped there is nowhere else to get it.
        AppContext.fileStore.flush();
        CommandRunner.unload("fetched");
        CommandRunner.load("fetched", (byte) 1);
        assertEquals(9, CommandRunner.findEntry("fetched").vm.getGlobal(0));
    }

    @Test
    public void chunksAreJoinedFromTheFirstAndTheImageGoesToWhoAskedForIt() throws Exception {
        Wire wire = connect("chunks");
        BufferedImage picture = new BufferedImage(5, 3, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        byte[] data = png.toByteArray();
        final Object[] got = new Object[1];
        ResourceManager.request((name, value) -> got[0] = value, "pic.png");
        assertEquals("pic.png", request(wire));
        // Chunk i covers cuts[i-1] up to cuts[i]: chunk 1 is bytes 0..9, chunk 2 is 10..19 and
        // chunk 3 is 20 to the end. Each message gives the name, the total length, the chunk count
        // 3 and the index.
        int[] cuts = { 0, 10, 20, data.length };
        // a chunk before the first is dropped; then 1..3
        for (int i : new int[] { 2, 1, 2, 3 })
            wire.send(99, "pic.png", data.length, 3, i, Arrays.copyOfRange(data, cuts[i - 1], cuts[i]));
        assertTrue(Wire.frames(() -> got[0] != null));
        // The 5x3 PNG reaches the listener as an AnimatedSprite whose first frame is 5 wide, and
        // the joined bytes stored under the name equal the original.
        assertEquals(5, ((AnimatedSprite) got[0]).getFrameWidth(0));
        assertArrayEquals(data, Storage.read("pic.png", (byte) 0));
    }

    @Test
    public void aListenerThatUnsubscribesWhileTheImageLoadsIsNotTold() throws Exception {
        Wire wire = connect("leave");
        final Object[] got = new Object[2];
        Listener left = (name, value) -> got[0] = value;
        ResourceManager.request(left, "late.png");
        ResourceManager.request((name, value) -> got[1] = value, "late.png");
        assertEquals("late.png", request(wire));
        // Removed after the request went out but before the reply, so only the second listener is
        // told.
        ResourceManager.unsubscribe(left, "late.png", false);
        byte[] data = TestDevice.png(2, 2, 0);
        wire.send(101, "late.png", data.length, data);
        assertTrue(Wire.frames(() -> got[1] != null));
        assertNull(got[0]);
    }

    @Test
    public void aLoadRequestThatFailsDoesNotHoldUpTheOnesAfterIt() throws Exception {
        TestDevice.midlet();
        // A one-byte file cannot hold a sprite, so this load fails; the load after it must still
        // become ready.
        TestDevice.store("bad.ctn", new byte[] { 0 }); // a sprite file cut short
        final ResourceLoader loader = AppContext.media;
        loader.load((byte) 1, "bad.ctn", null);
        final int next = loader.load((byte) 4, "next", null);
        assertTrue(Wire.frames(() -> loader.isReady(next)));
    }

    @Test
    public void pushedFilesAreKeptUnderTheirIdAndName() throws Exception {
        Wire wire = connect("push");
        // The batch holds count 2, then for each entry an id, a name, a length and the bytes. The
        // entry with id 0x2a is kept as "2a_b.pip": the id in hex, an underscore, then the name.
        wire.send(610, (short) 2, 0x1f, "", 2, new byte[] { 1, 2 }, 0x2a, "b.pip", 1, new byte[] { 3 });
        assertTrue(Wire.frames(() -> AppContext.fileStore.readBytes("2a_b.pip") != null));
        assertArrayEquals(new byte[] { 3 }, AppContext.fileStore.readBytes("2a_b.pip"));
    }
}
