package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Test helper: the game server's side of the client's packet framing, on a loopback port. */
class Wire {
    final ServerSocket server;
    DataInputStream in;
    DataOutputStream out;

    Wire() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // accept() gives up after 5 seconds instead of hanging the test.
        server.setSoTimeout(5000);
    }

    String url() {
        return "socket://127.0.0.1:" + server.getLocalPort();
    }

    void accept() throws IOException {
        Socket socket = server.accept();
        socket.setSoTimeout(5000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    /** The fields of the next client packet with this opcode; packets with other opcodes are skipped. */
    DataInputStream expect(int opcode) throws IOException {
        while (true) {
            // End of stream reads -1 and fails here too. The second byte is read only if the first
            // is 'U'.
            if (in.read() != 'U' || in.read() != 'A')
                throw new IOException("bad head");
            // The length counts the 2 head bytes and its own 4, so a length of 8 leaves a 2-byte
            // payload, the opcode alone. Below 6 the array size goes negative.
            byte[] payload = new byte[in.readInt() - 6];
            in.readFully(payload);
            DataInputStream fields = new DataInputStream(new ByteArrayInputStream(payload));
            // A skipped packet has been read whole, so the next read starts at a head.
            if (fields.readUnsignedShort() == opcode)
                return fields;
        }
    }

    /** Sends a packet framed with the 4-byte length: Integer, Short, String (UTF) and byte[] (int32 length) fields. */
    void send(int opcode, Object... fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(bytes);
        p.writeShort(opcode);
        for (Object f : fields) {
            if (f instanceof Integer)
                p.writeInt((Integer) f);
            else if (f instanceof Short)
                p.writeShort((Short) f);
            else if (f instanceof String)
                p.writeUTF((String) f);
            else {
                // Any other field type fails this cast.
                p.writeInt(((byte[]) f).length);
                p.write((byte[]) f);
            }
        }
        out.write(0x55);
        out.write('A');
        out.writeInt(bytes.size() + 6);
        bytes.writeTo(out);
        out.flush();
    }

    interface Check {
        boolean done() throws Exception;
    }

    /** Runs frames of the game loop until the check holds; false after about five seconds. */
    static boolean frames(Check check) throws Exception {
        // 250 frames with 20 ms sleeps give about five seconds, plus the frames' own time.
        for (int i = 0; i < 250; i++) {
            TestDevice.midlet().update();
            if (check.done())
                return true;
            Thread.sleep(20);
        }
        return false;
    }
}
