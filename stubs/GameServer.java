// A stand-in for the game's server, which is not rebuilt: it listens on loopback and speaks the
// client's packet framing, answering only from what it receives. 100 (file request) -> 101 with the
// file of that name from its folder (size 0 when absent); 102 (keep-alive) -> 103 with its clock;
// 1638 (the player moved) -> the actor that stands for this client, announced (3015) on the first
// move (kind 8, drawn wherever it stands) and moved (1686) to where the player went. Any other
// request -> an error reply (-1) naming its request id (the int after the opcode, when there is one)
// and opcode: it is not served here.
// Run: java stubs/GameServer.java <port> <folder> [body asset id of the actor]
import java.io.*;
import java.net.*;

public class GameServer {
    static final long start = System.currentTimeMillis();
    static File folder;
    static int asset = -1;
    static int clients;

    public static void main(String[] args) throws IOException {
        folder = new File(args[1]);
        if (args.length > 2)
            asset = Integer.parseInt(args[2]);
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 8, InetAddress.getLoopbackAddress());
        System.out.println("game server stand-in on " + server.getLocalSocketAddress());
        while (true) {
            Socket socket = server.accept();
            System.out.println("client connected: " + socket.getRemoteSocketAddress());
            int actor = 1000 + ++clients;
            new Thread(() -> serve(socket, actor)).start();
        }
    }

    // Client frames: 'U' 'A', int32 length of the whole frame, payload (u16 opcode, fields)
    static void serve(Socket socket, int actor) {
        boolean announced = false;
        try (socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                if (in.readUnsignedByte() != 'U' || in.readUnsignedByte() != 'A')
                    continue; // a raw preamble the URL asked the client to send
                byte[] payload = new byte[in.readInt() - 6];
                in.readFully(payload);
                DataInputStream p = new DataInputStream(new ByteArrayInputStream(payload));
                int opcode = p.readUnsignedShort();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream reply = new DataOutputStream(bytes);
                if (opcode == 100) {
                    p.readUTF(); // the client's profile
                    String name = p.readUTF();
                    File file = new File(folder, new File(name).getName());
                    byte[] data = file.isFile() ? java.nio.file.Files.readAllBytes(file.toPath()) : new byte[0];
                    reply.writeShort(101);
                    reply.writeUTF(name);
                    reply.writeInt(data.length);
                    if (data.length > 0) {
                        reply.writeInt(data.length);
                        reply.write(data);
                    }
                } else if (opcode == 102) {
                    reply.writeShort(103);
                    reply.writeInt(p.readInt());
                    reply.writeInt((int) (System.currentTimeMillis() - start));
                } else if (opcode == 1638) {
                    short x = p.readShort(), y = p.readShort();
                    if (!announced) {
                        announced = true;
                        // sprite record: id, kind 8 (drawn wherever it stands), x, y, left, width,
                        // variant, attribute mask [, body]
                        reply.writeShort(3015);
                        reply.writeInt(actor);
                        reply.writeByte(8);
                        reply.writeShort(x);
                        reply.writeShort(y);
                        reply.writeInt(0);
                        reply.writeInt(0);
                        reply.writeByte(0);
                        reply.writeInt(asset < 0 ? 0 : 1 << 6);
                        if (asset >= 0)
                            reply.writeShort(asset);
                    } else {
                        // 1686: the client puts the actor there itself (3017 would only tell its script)
                        reply.writeShort(1686);
                        reply.writeInt(actor);
                        reply.writeShort(x);
                        reply.writeShort(y);
                    }
                } else {
                    reply.writeShort(-1);
                    reply.writeInt(payload.length >= 6 ? p.readInt() : 0);
                    reply.writeShort(opcode);
                    reply.writeUTF("not served by the stand-in");
                }
                // Server frames: 0x55, 'A', int32 length of the whole frame, payload
                out.writeByte(0x55);
                out.writeByte('A');
                out.writeInt(6 + bytes.size());
                bytes.writeTo(out);
                out.flush();
            }
        } catch (IOException e) {
            System.out.println("client gone: " + e);
        }
    }
}
