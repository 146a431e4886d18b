package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// Performs one HTTP request, opens the shared packet connection, or sends an SMS;
// runs on a background thread and invokes a callback (EtfVm) with the outcome
// (1 = success, 0 = failure)
public final class Connection implements Runnable {

    // Shared connection used for sending all game packets
    public static PacketConnection packetConnection = null;
    // Target URL for the request
    private String url;
    // Connection type: 0=HTTP, 1=Packet, 2=SMS
    private int kind;
    // Callback to invoke with the result (null = fire and forget)
    public EtfVm callback;
    // Raw response bytes from the server
    public byte[] response;
    // Request body bytes (null means GET)
    public byte[] body;
    // Outgoing HTTP headers
    public Dictionary headers;
    // If true, do not invoke the callback on completion
    private boolean silent;
    // Current status: 0 = failed, 1 = pending, 2 = done OK
    public int status;

    /**
     * @param url      target URL
     * @param kind     connection type (0=HTTP, 1=Packet, 2=SMS)
     * @param callback callback to invoke on completion (null to suppress)
     * @param silent   if true, do not invoke the callback
     */
    public Connection(String url, int kind, EtfVm callback, boolean silent) {
        this.url = url;
        this.kind = kind;
        this.callback = callback;
        this.silent = silent;
        status = 1;
    }

    /**
     * Executes the request on a background thread. For HTTP connections,
     * follows 302 redirects manually. For packet connections, creates and
     * starts the shared PacketConnection if there is none. For SMS
     * connections, sends a text message via MessageConnection.
     */
    public final void run() {
        boolean success;
        try {
            if (kind == 0) { // HTTP
                do {
                    HttpConnection http = null;

                    try {
                        // A leading "p" asks for the gateway. It is stripped before opening and
                        // re-added on redirect, so every hop uses the gateway.
                        boolean useProxy = url.startsWith("p");
                        http = useProxy ? Command2.openConnection(url.substring(1), true)
                               : Command2.openConnection(url, false);
                        if (body != null)
                            http.setRequestMethod("POST");
                        else
                            http.setRequestMethod("GET");
                        if (headers != null) {
                            Object[] keys = headers.keys();
                            for (int i = 0; i < keys.length; i++) {
                                String key = (String) keys[i];
                                // Header keys and values must be Strings.
                                http.setRequestProperty(key, (String) headers.get(key));
                            }
                        }
                        if (body != null) {
                            OutputStream os = http.openOutputStream();
                            os.write(body);
                            os.close();
                        }
                        int code = http.getResponseCode();
                        // Any 2xx reads the whole body and leaves the loop. The finally block
                        // still closes the connection.
                        if (code >= 200 && code < 300) {
                            DataInputStream din = http.openDataInputStream();
                            response = StreamUtil.readAll(din);
                            din.close();
                            break;
                        }
                        // Only 302 is followed, and each one starts another pass of the loop.
                        if (code == 302) {
                            url = http.getHeaderField("Location");
                            if (useProxy)
                                url = "p" + url;
                            continue;
                        }
                        // Every other status lands in the outer catch as a failure.
                        throw new IOException();
                    } finally {
                        if (http != null) {
                            try {
                                http.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                } while (true);
            } else if (kind == 1) { // packet
                // Only the first packet request creates the connection. Later ones report success
                // without reconnecting.
                if (packetConnection == null) {
                    packetConnection = new PacketConnection(url);
                    packetConnection.start();
                }
            } else if (kind == 2) { // SMS
                // url holds the number, a newline, then the text. Without a newline the substring
                // throws and the send counts as failed.
                int idx = url.indexOf('\n');
                String number = url.substring(0, idx);
                String text = url.substring(idx + 1);
                MessageConnection mc = null;
                TextMessage msg = null;
                mc = (MessageConnection) Connector.open("sms://" + number);
                msg = (TextMessage) mc.newMessage("text");
                msg.setPayloadText(text);
                mc.send(msg);
            }
            status = 2;
            success = true;
        } catch (Throwable e) {
            success = false;
            status = 0;
        }
        // The callback runs on this background thread.
        if (callback != null && !silent)
            callback.resumeWithValue(success ? 1 : 0);
    }

    // Same as disconnect()
    public static void reset() {
        disconnect();
    }

    // Closes the shared PacketConnection and discards any pending downloads
    public static void disconnect() {
        if (packetConnection != null) {
            try {
                PacketConnection conn = packetConnection;
                // The field is cleared before closing, so send() stops using this connection.
                packetConnection = null;
                conn.close();
                Thread.sleep(1L);
            } catch (Exception e) { }
            DownloadQueue.clearAll();
        }
        System.gc();
    }

    // Sends a request command over the shared packet connection
    // If the connection is not initialized, logs an error and returns the command's request ID anyway
    public static int send(Command2 cmd) {
        if (packetConnection != null) {
            PacketConnection.send(cmd);
        } else {
            System.out.println("==============warning: connection is null. request not sent");
        }
        // -1 when the command was built without a request id.
        return cmd.requestId;
    }
}
