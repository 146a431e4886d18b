/*
 * Tests the script networking natives against a local Wire server. A script connects with native
 * 69 and suspends; it resumes with 1 once connected and 0 when refused, then builds, sends and
 * receives packets. Connection state is static, so the @After hook drops the link after every
 * test.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.After;
import org.junit.Test;

public class PacketTest {

    @After
    public void dropTheLink() {
        // Without this, a link left open here would still be in place when the next test's script
        // connects.
        Connection.disconnect();
    }

    @Test
    public void scriptConnectsSendsAPacketAndReceivesTheAnswerInPhase2() throws Exception {
        Wire wire = new Wire();
        Etf e = new Etf();
        int url = e.string(wire.url());
        // Connect, keep the resume value in global 0, then send a packet of type 500 carrying the
        // int 77, as the server's expect(500) confirms.
        e.function(1).str(url).call(69, 1, false).suspend().setGlobal(0)
                .push(500).push(0).call(2048, 2, true).store(0)
                .load(0).push(77).call(2056, 2, false)
                .load(0).call(2083, 1, true).ret();
        e.function(0).ret();
        // Phase 2 function: takes the received packet, keeps its type in global 1 and its int in
        // global 2.
        e.function(1).call(2084, 0, true).store(0)
                .load(0).call(2049, 1, true).setGlobal(1)
                .load(0).call(2052, 1, true).setGlobal(2).ret();
        final Session s = TestDevice.load("exchange", e, 1);
        wire.accept();
        // Frames run until the script has resumed with 1, so the link is up before the server
        // reads.
        assertTrue(Wire.frames(() -> s.vm.getGlobal(0) == 1));
        assertEquals(77, wire.expect(500).readInt());
        wire.send(501, 78);
        assertTrue(Wire.frames(() -> s.vm.getGlobal(2) == 78));
        assertEquals(501, s.vm.getGlobal(1));
    }

    @Test
    public void keepAliveGoesOutOncePer15SecondsAnd103SetsTheClock() throws Exception {
        Wire wire = new Wire();
        Etf e = new Etf();
        int url = e.string(wire.url());
        // the world script: once connected it becomes the scene's world (20493), which starts the keep-alive
        e.function(0).str(url).call(69, 1, false).suspend().setGlobal(0).push(1).call(20493, 1, false).ret();
        final Session s = TestDevice.load("game_world", e, 1);
        wire.accept();
        assertTrue(Wire.frames(() -> s.vm.getGlobal(0) == 1));
        DataInputStream ping = wire.expect(102);
        int sent = ping.readInt();
        assertTrue(sent >= 0 && sent <= Clock.now());
        // Reply 103 echoes the ping's time and gives a server clock of 5000000; the 5010000 bound
        // below allows for frames that ran in between.
        wire.send(103, sent, 5000000);
        assertTrue(Wire.frames(() -> Clock.now() >= 5000000));
        assertTrue(Clock.now() < 5010000);
        // Ten updates and 200 ms are far below 15 seconds, so no second ping may be waiting.
        for (int i = 0; i < 10; i++)
            TestDevice.midlet().update();
        Thread.sleep(200);
        assertEquals(0, wire.in.available());
    }

    @Test
    public void aRefusedConnectionResumesTheScriptWithZero() throws Exception {
        Wire wire = new Wire();
        String url = wire.url();
        // Closing the server socket first makes the connect attempt fail.
        wire.server.close();
        Etf e = new Etf();
        int u = e.string(url);
        // global 0 = 10 + the value the script is resumed with
        e.function(0).str(u).call(69, 1, false).suspend().push(10).op(1).setGlobal(0).ret();
        final Session s = TestDevice.load("refused", e, 1);
        assertTrue(Wire.frames(() -> s.vm.getGlobal(0) != 0));
        assertEquals(10, s.vm.getGlobal(0));
        assertNull(Connection.packetConnection);
    }

    // fn 0 registers for event 0 and connects; fn 6 runs on an event: global 1 = 100 + its key,
    // global 2 = the link state (113) then
    static Session lostScript(String name, String url) throws Exception {
        Etf e = new Etf();
        int u = e.string(url);
        // Event 0 is registered before connecting, so the drop later reaches fn 6.
        e.function(0).push(0).call(13104, 1, false).str(u).call(69, 1, false).suspend().setGlobal(0).ret();
        for (int i = 1; i < 6; i++)
            e.function(0).ret();
        e.function(0).call(13095, 0, true).push(100).op(1).setGlobal(1).call(113, 0, true).setGlobal(2).ret();
        return TestDevice.load(name, e, 1);
    }

    @Test
    public void aWrongHeadByteOrAShortPayloadDropsTheLinkAndTheScriptHearsIt() throws Exception {
        byte[][] bad = { { 0x56, 'C', 5, 0, 1 }, { 0x55, 'C', 3 } };
        for (int i = 0; i < bad.length; i++) {
            Wire wire = new Wire();
            final Session s = lostScript("lost" + i, wire.url());
            wire.accept();
            // Bytes are written only once the script is connected and the network state is 1.
            assertTrue(Wire.frames(() -> s.vm.getGlobal(0) == 1 && Network.instance.state == 1));
            wire.out.write(bad[i]);
            // 100 means fn 6 ran with key 0.
            assertTrue(Wire.frames(() -> s.vm.getGlobal(1) == 100));
            assertEquals(0, s.vm.getGlobal(2));
            assertNull(Connection.packetConnection);
        }
    }
}
