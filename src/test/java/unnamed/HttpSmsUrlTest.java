/*
 * Checks the script natives for HTTP, SMS and opening a URL on the device. HTTP tests run a JDK
 * HttpServer on a loopback port the system picks and answer with a 4-byte int body. The script
 * suspends until a request ends, and the test polls frames until the globals the script writes
 * show the outcome. The proxy tests send plain HTTP through the cmwap.proxy system property and
 * check that a secure URL goes around it. The last test wraps the emulator in a dynamic proxy to
 * see what platformRequest receives.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HttpSmsUrlTest {

    static HttpServer server() throws Exception {
        // Port 0 lets the system pick a free port; the tests read it back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        return server;
    }

    static void answer(HttpExchange x, int code, int body) throws java.io.IOException {
        // A 200 carries exactly the 4 bytes of one big-endian int; any other code is sent with
        // length -1, which HttpServer takes as no body.
        x.sendResponseHeaders(code, code == 200 ? 4 : -1);
        if (code == 200)
            new DataOutputStream(x.getResponseBody()).writeInt(body);
        x.close();
    }

    @Test
    public void getFollowsA302AndTheBodyComesBackToTheScriptAnErrorGivesZero() throws Exception {
        HttpServer server = server();
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/old", x -> {
            x.getResponseHeaders().add("Location", base + "/new");
            answer(x, 302, 0);
        });
        // GET gets 4242 and any other method gets 1, so global 2 also shows that the redirect kept
        // the method.
        server.createContext("/new", x -> answer(x, 200, "GET".equals(x.getRequestMethod()) ? 4242 : 1));
        Etf e = new Etf();
        int url = e.string(base + "/old");
        int missing = e.string(base + "/missing");
        // 71 (url, no proxy, no headers, no body), wait; then status (81) and the body's int (73);
        // then a page that is not there: global 3 = 10 + the resume value, global 4 its status
        e.function(1).str(url).push(0).push(0).push(0).call(71, 4, true).store(0).suspend().setGlobal(0)
                .load(0).call(81, 1, true).setGlobal(1)
                .load(0).call(73, 1, true).call(1538, 1, true).call(1540, 1, true).setGlobal(2)
                .str(missing).push(0).push(0).push(0).call(71, 4, true).store(0).suspend().push(10).op(1).setGlobal(3)
                .load(0).call(81, 1, true).setGlobal(4).ret();
        final Session s = TestDevice.load("get", e, 1);
        // Adding 10 to each resume value makes a resume with 0 visible: global 3 becomes 10 rather
        // than the 0 it starts at. Only global 3 is awaited, since the script sets every earlier
        // global before it.
        assertTrue(Wire.frames(() -> s.vm.getGlobal(3) != 0));
        assertEquals(1, s.vm.getGlobal(0));
        assertEquals(2, s.vm.getGlobal(1));
        assertEquals(4242, s.vm.getGlobal(2));
        assertEquals(10, s.vm.getGlobal(3));
        // The missing page resumes the script with 0 and reads a status of 0, unlike the 2 after
        // the completed request.
        assertEquals(0, s.vm.getGlobal(4));
        server.stop(0);
    }

    @Test
    public void postGoesThroughTheProxySettingWithHeadersAndBody() throws Exception {
        HttpServer server = server();
        server.createContext("/post", x -> {
            // The request reaches this local server only through the proxy setting, and
            // X-Online-Host must carry the host of the script's URL.
            boolean ok = "POST".equals(x.getRequestMethod()) && "7".equals(x.getRequestHeaders().getFirst("X-Game"))
                    && "game.example".equals(x.getRequestHeaders().getFirst("X-Online-Host"));
            // Answers with the length of the UTF body, 5 for "hello", or -1 when any check fails,
            // so global 2 tells which happened.
            answer(x, 200, ok ? new DataInputStream(x.getRequestBody()).readUTF().length() : -1);
        });
        // A system property, so it stays set for any test that runs after this one.
        System.setProperty("cmwap.proxy", "127.0.0.1:" + server.getAddress().getPort());
        Etf e = new Etf();
        int url = e.string("http://game.example/post");
        int key = e.string("X-Game");
        int value = e.string("7");
        int text = e.string("hello");
        // body: writeUTF("hello"); headers {X-Game: 7}; 80 (silent) through the proxy, its handle pinned
        e.function(2).call(1539, 0, true).store(0).load(0).str(text).call(1553, 2, false)
                .call(2560, 0, true).store(1).load(1).str(key).str(value).call(2565, 3, false)
                .str(url).push(1).load(1).load(0).call(1557, 1, true).call(80, 4, true).call(26, 1, true)
                .setGlobal(0).ret();
        // each frame: status, and the body's int once it is there
        e.function(0).getGlobal(0).call(81, 1, true).setGlobal(1)
                .getGlobal(0).call(73, 1, true).call(1538, 1, true).call(1540, 1, true).setGlobal(2).ret();
        // The function created first is function 0 and runs on load, storing the handle in global
        // 0; the second is function 1 and reads that handle each frame.
        final Session s = TestDevice.load("post", e, 1);
        assertTrue(Wire.frames(() -> s.vm.getGlobal(1) == 2));
        assertEquals(5, s.vm.getGlobal(2));
        server.stop(0);
    }

    @Test
    public void aSecureUrlWithTheProxyFlagGoesToItsOwnHostNotThroughTheGateway() throws Exception {
        HttpServer gateway = server();
        final int[] hits = new int[1];
        // Counts every request the gateway receives; the count must stay 0.
        gateway.createContext("/", x -> answer(x, 200, ++hits[0]));
        System.setProperty("cmwap.proxy", "127.0.0.1:" + gateway.getAddress().getPort());
        // Loopback with a backlog of 1, and a 10-second accept timeout so the test cannot hang if
        // the client never connects.
        java.net.ServerSocket host = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        host.setSoTimeout(10000);
        Etf e = new Etf();
        int url = e.string("https://127.0.0.1:" + host.getLocalPort() + "/pay");
        // 71 with the proxy flag; global 0 = 10 + the resume value
        e.function(0).str(url).push(1).push(0).push(0).call(71, 4, true).suspend().push(10).op(1).setGlobal(0).ret();
        final Session s = TestDevice.load("secure", e, 1);
        // the client opens its TLS connection to the host itself; closed unanswered, the request fails
        host.accept().close();
        assertTrue(Wire.frames(() -> s.vm.getGlobal(0) != 0));
        // Zero hits shows the secure request never passed through the gateway set above.
        assertEquals(0, hits[0]);
        host.close();
        gateway.stop(0);
    }

    @Test
    public void smsResumesTheScriptWithZeroUnpaid() throws Exception {
        Etf e = new Etf();
        int number = e.string("10086");
        int text = e.string("buy");
        // global 0 = 10 + the value the script is resumed with
        e.function(0).str(number).str(text).call(68, 2, false).suspend().push(10).op(1).setGlobal(0).ret();
        final Session s = TestDevice.load("sms", e, 1);
        assertTrue(Wire.frames(() -> s.vm.getGlobal(0) != 0));
        // 10 means the SMS native resumed the script with 0.
        assertEquals(10, s.vm.getGlobal(0));
    }

    @Test
    public void native67AsksTheDeviceToOpenTheUrl() throws Exception {
        TestDevice.midlet();
        final MicroEmulator device = MIDletBridge.getMicroEmulator();
        final String[] asked = new String[1];
        // Every call is forwarded to the real emulator; platformRequest calls are also recorded on
        // the way.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { MicroEmulator.class }, (p, m, a) -> {
                    if (m.getName().equals("platformRequest"))
                        asked[0] = (String) a[0];
                    return m.invoke(device, a);
                }));
        Etf e = new Etf();
        int url = e.string("http://wap.example/pay");
        e.function(0).str(url).call(67, 1, false).ret();
        TestDevice.load("url", e, 1);
        // Native 67 ran during load, so the URL is already recorded when load returns.
        assertEquals("http://wap.example/pay", asked[0]);
    }
}
