package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;


/**
 * Test helper for the world jobs: the files a room and an actor need (a room package, a one-colour
 * image, a one-frame sprite) and a world script whose GameNotify export handles actor events.
 */
public final class World {
    /** The room the tests enter: package 0.pkg, entries 3.ldf and 3.mc; 4 x 3 tiles of 16 pixels. */
    public static final int ROOM = 3;
    public static final int GROUND = 0x3366CC;
    public static final int LAYER = 0xFFFF00;
    public static final int BACK = 0x884422;

    /**
     * The length goes in one byte and counts chars, each written as two bytes; a name over 255
     * chars keeps only the low 8 bits of its length.
     */
    private static void string(DataOutputStream out, String s) throws IOException {
        out.writeByte(s.length());
        out.writeChars(s);
    }

    /** An archive (ResourceArchive's layout) of name, bytes pairs. */
    public static byte[] archive(Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        string(out, "");
        out.writeInt(0);
        // Entries come in name, bytes pairs. An odd count throws ArrayIndexOutOfBoundsException at
        // the last name, and an entry of another type throws ClassCastException.
        out.writeShort(entries.length / 2);
        for (int i = 0; i < entries.length; i += 2) {
            string(out, (String) entries[i]);
            out.writeByte(0);
            byte[] data = (byte[]) entries[i + 1];
            out.writeInt(data.length);
            out.write(data);
        }
        return bytes.toByteArray();
    }

    /**
     * Room ROOM: a BACK background image; every tile but the third of the top row (none) from one
     * tile set whose only tile is a GROUND square, and one LAYER square on layer 2, over the
     * actors; cells is the ".mc" entry, one byte per half tile (8 x 6), or null for none.
     */
    public static byte[] roomPackage(byte[] cells) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream ldf = new DataOutputStream(bytes);
        ldf.writeUTF("test room");
        // Tile size 16 by 16, then 3 and 4: the 4 x 3 tiles, 64 x 48 pixels, which is the size of
        // the back image.
        ldf.writeShort(16);
        ldf.writeShort(16);
        ldf.writeShort(3);
        ldf.writeShort(4);
        // 12 is 4 x 3 cells in rows of 4, so index 2 is column 2 of row 0, x 32 to 47; -1 leaves
        // it with no tile, and the background shows there.
        for (int i = 0; i < 12; i++)
            ldf.writeByte(i == 2 ? -1 : 15); // tile set 0, transition 15: its tiles of id 0
        ldf.writeUTF("back.png");
        ldf.writeByte(1);
        ldf.writeUTF("ground.png");
        ldf.writeByte(1);
        ldf.writeUTF("tile.ctn");
        ldf.writeByte(3); // layers 0 and 1 empty; on layer 2, frame 0 of tile.ctn at 48, 32
        ldf.writeShort(0);
        ldf.writeShort(0);
        ldf.writeShort(1);
        // tile.ctn is an 8 x 8 square, so it covers x 48 to 55, y 32 to 39.
        for (int v : new int[] { 0, 48, 32, 0 })
            ldf.writeShort(v);
        ldf.writeShort(0); // patterns
        ByteArrayOutputStream tiles = new ByteArrayOutputStream();
        tiles.write(TestDevice.png(16, 16, GROUND));
        tiles.write(new byte[] { 0, 0, 0, 1 }); // tile id 0, weight 1
        byte[] tile = sprite(TestDevice.png(8, 8, LAYER));
        byte[] back = TestDevice.png(64, 48, BACK);
        // Without cells the package has no .mc entry at all.
        return cells == null ? archive(ROOM + ".ldf", bytes.toByteArray(), "back.png", back, "ground.png", tiles.toByteArray(), "tile.ctn", tile)
                : archive(ROOM + ".ldf", bytes.toByteArray(), "back.png", back, "ground.png", tiles.toByteArray(), "tile.ctn", tile, ROOM + ".mc", cells);
    }

    /** A sprite file (Sprite.load) of one frame, one part: the image, its top left at the position. */
    public static byte[] sprite(byte[] image) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeByte(0); // no slots
        h.writeShort(0);
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(frames);
        f.writeShort(1); // format 0, one frame
        f.writeByte(1);
        f.writeInt(0); // image 0, tile 0, no turn, offset 0, 0
        f.writeByte(1); // one part
        f.writeByte(1);
        f.writeInt(1); // frame 0 at 0, 0 for one tick
        f.writeByte(0); // names
        f.writeByte(0); // blocks
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        string(out, "");
        out.writeInt(0);
        out.writeShort(3);
        // The same layout as archive, written out by hand: blocks b0, b1 and b2, the first two as
        // Base64 text and the image as raw bytes.
        Object[] blocks = { java.util.Base64.getEncoder().encode(header.toByteArray()),
                java.util.Base64.getEncoder().encode(frames.toByteArray()), image };
        for (int i = 0; i < blocks.length; i++) {
            string(out, "b" + i);
            out.writeByte(0);
            out.writeInt(((byte[]) blocks[i]).length);
            out.write((byte[]) blocks[i]);
        }
        return bytes.toByteArray();
    }

    /** Emits: if (local 0 == event) body. */
    private static void on(Etf.Fn f, int event, Etf.Fn body) {
        f.load(0).push(event).op(0x11);
        // The target is the offset just past the body. here() is read before the jump is emitted,
        // so this relies on jumpIfZero taking 3 bytes, and body must be complete, since its size
        // is fixed now.
        f.jumpIfZero(f.here() + 3 + body.code.size());
        f.code.write(body.code.toByteArray(), 0, body.code.size());
    }

    /**
     * The world script, as the game's would be: its GameNotify export walks an actor to where the
     * server moves it (event 20124) and gives every new actor a white 4 x 4 minimap marker (10006);
     * its paint phase draws the minimap. The other exports run one native each for the tests.
     */
    public static Etf worldScript() {
        Etf e = new Etf();
        for (int i = 0; i < 4; i++)
            e.function(0).ret();
        e.function(0).call(258, 0, true).call(22192, 1, false).ret();
        e.function(0).ret();
        Etf.Fn notify = e.function(0);
        on(notify, 20124, new Etf.Fn("", 0).load(1).push(0).load(3).load(4).push(-1).push(0).push(0).call(12384, 7, false));
        on(notify, 10006, new Etf.Fn("", 0).load(1).push(4).push(4).call(263, 2, true).push(0).call(20695, 3, false));
        notify.ret();
        // GameNotify is function 6: four empty functions, the one calling 258 and 22192, and one
        // more empty function come first.
        e.export("GameNotify", 6);
        // Functions 0 to 6 exist by now, so exports count from 7. Each export names the function
        // defined right after it, so adding a function above shifts them all.
        int n = 7;
        e.export("room", n++);
        e.function(0).call(20630, 0, true).retValue();
        e.export("go", n++);
        e.function(0).load(0).push(0).load(1).load(2).push(6).call(20629, 5, false).ret();
        e.export("walkable", n++);
        e.function(0).load(0).load(1).call(20483, 2, true).retValue();
        e.export("pathTo", n++);
        e.function(0).push(0).load(0).load(1).push(-1).push(0).push(0).call(22172, 6, true).retValue();
        e.export("pathToActor", n++);
        e.function(0).push(0).push(-1).load(0).call(20652, 1, true).push(0).push(0).call(22173, 5, true).retValue();
        e.export("tap", n++);
        e.function(0).load(0).load(1).call(22168, 2, true).retValue();
        e.export("select", n++);
        e.function(0).load(0).call(20610, 1, false).ret();
        e.export("clear", n++);
        e.function(0).call(21048, 0, false).ret();
        return e;
    }

    /** Runs an export of the world script with these arguments; its result. */
    public static int call(String export, int... args) {
        Session world = CommandRunner.findEntry("game_world");
        synchronized (world.vm) {
            // The call holds the VM's monitor, so it waits for anything else synchronised on
            // world.vm, and holds it off.
            return world.vm.callExport(export, args);
        }
    }

    /**
     * Starts the program and enters room ROOM as a script does: the world script loaded (20635)
     * and made the scene's (20493), the player made (20677) with speed 1000, then the room asked
     * for (20629, loader request 6) with the player at 24, 20.
     */
    public static void enter(byte[] cells) throws Exception {
        TestDevice.midlet();
        CommandRunner.unload("game_init"); // a screen on top would take the keys
        TestDevice.store("0.pkg", roomPackage(cells));
        TestDevice.store("game_world.etf", worldScript().file());
        Etf start = new Etf();
        int me = start.string("me");
        start.function(1).push(1).call(20635, 1, false).push(1).call(20493, 1, false)
                .push(7).str(me).call(20677, 2, true).store(0).load(0).push(1000).call(21003, 2, false)
                .push(ROOM).push(0).push(24).push(20).push(6).call(20629, 5, false).ret();
        TestDevice.store("start.etf", start.file());
        CommandRunner.load("start", (byte) 0);
        // await gives the loader about five seconds of frames.
        if (!await(() -> GameMidlet.instance.getScene().room != null))
            throw new AssertionError("the room did not load");
    }

    /** A packet as the server sends it: opcode, int32 id, then shorts. */
    public static Command2 packet(int opcode, int id, int... shorts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(opcode);
        out.writeInt(id);
        for (int i = 0; i < shorts.length; i++)
            out.writeShort(shorts[i]);
        return new Command2(bytes.toByteArray());
    }

    /** 3015: a kind 8 actor at x, y whose body is "5.ak" and whose speed is 2000. */
    public static Command2 announce(int id, int x, int y) throws IOException {
        return announce(id, x, y, 0);
    }

    /** The same with a minimap marker kind (attribute 19) when marker is not 0. */
    public static Command2 announce(int id, int x, int y, int marker) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(3015);
        out.writeInt(id);
        out.writeByte(8);
        out.writeShort(x);
        out.writeShort(y);
        out.writeInt(0);
        out.writeInt(0);
        out.writeByte(0);
        // Attribute values follow the mask in rising bit order: bit 6 is the body 5, bit 12 the
        // speed 2000, then bit 19's marker byte.
        out.writeInt(1 << 6 | 1 << 12 | (marker == 0 ? 0 : 1 << 19));
        out.writeShort(5);
        out.writeShort(2000);
        if (marker != 0)
            out.writeByte(marker);
        return new Command2(bytes.toByteArray());
    }

    /**
     * The fields of the next packet of this opcode the client sends on in (frames "UA", int32
     * length, u16 opcode, fields), running frames while none has come; others are passed over.
     */
    public static java.io.DataInputStream expect(java.io.InputStream in, int opcode) throws Exception {
        java.io.DataInputStream frames = new java.io.DataInputStream(in);
        // The 5000 ms deadline is checked only between frames.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end;) {
            // A frame header is 6 bytes, "UA" and the length. Fewer available means the next frame
            // has not started, so run a frame and poll again.
            if (in.available() < 6) {
                TestDevice.frame();
                Thread.sleep(20);
                continue;
            }
            // The two marker bytes are skipped unchecked.
            frames.readShort();
            // The length counts the header, so a frame of length 10 holds 4 payload bytes, the
            // opcode and one short. readFully blocks until all of it arrives, past the deadline if
            // need be.
            byte[] payload = new byte[frames.readInt() - 6];
            frames.readFully(payload);
            java.io.DataInputStream fields = new java.io.DataInputStream(new java.io.ByteArrayInputStream(payload));
            if (fields.readShort() == opcode)
                return fields;
        }
        throw new AssertionError("no packet " + opcode);
    }

    /** Calls fn until it returns true, running frames meanwhile; false after about five seconds. */
    public static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 250 rounds of 20 ms make about five seconds, plus the frames' own time.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            TestDevice.frame();
        }
        // Checked once more so that a condition met on the last frame still counts.
        return condition.getAsBoolean();
    }
}
