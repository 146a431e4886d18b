/*
 * Builds script images byte by byte for tests. Each Fn collects one function's code through
 * chained helpers that append opcodes and big-endian operands. Etf keeps the string table,
 * functions, exports and imports, and bytes() lays them out as a fixed header followed by tagged
 * sections with counts and byte sizes. Indexes follow order: string() returns the new string's
 * slot and function() makes the next function, so the order of function() calls decides which
 * phase each function runs in. file() gives the same image Base64-encoded, as DownloadTest sends
 * it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Test helper: assembles ETF script images (the format EtfVm.parseImage reads) from a few
 * instruction helpers. Function 0 runs on load; 1 each frame; 2 per network message; 3 each frame
 * for screens (the only phase that resumes after a suspend); 4 on paint; 5 on close.
 */
public class Etf {
    /**
     * String k is the k-th one added; adding the same text twice gives two separate slots.
     */
    private final Vector strings = new Vector();
    private final Vector functions = new Vector();
    private final Vector exports = new Vector();
    private final Vector imports = new Vector();
    private int flags;
    private int moduleId;
    /**
     * The header declares 8 globals; the tests use globals 0 to 4.
     */
    private int globals = 8;

    /** A function body under construction; every helper returns this for chaining. */
    public static class Fn {
        final String name;
        /**
         * Written as a 16-bit field just before the code length.
         */
        final int extraLocals;
        final ByteArrayOutputStream code = new ByteArrayOutputStream();

        Fn(String name, int extraLocals) {
            this.name = name;
            this.extraLocals = extraLocals;
        }

        public Fn op(int... bytes) {
            // ByteArrayOutputStream.write keeps only the low 8 bits, so -2 becomes 0xFE; i16 and
            // i32 rely on this to cut each shifted value down to one byte.
            for (int b : bytes)
                code.write(b);
            return this;
        }

        Fn i16(int v) {
            // High byte first: 22104 is 0x5658, written as 0x56 and then 0x58.
            return op(v >> 8, v);
        }

        Fn i32(int v) {
            return op(v >> 24, v >> 16, v >> 8, v);
        }

        /** Pushes an int constant. */
        public Fn push(int v) {
            // Picks the shortest form: push(10) takes 2 bytes, push(200) is 0x34 followed by 0x00
            // 0xC8, and RED, 0xFF0000, needs the 5-byte 0x33 form.
            if (v >= -128 && v < 128)
                return op(0x35, v);
            if (v >= -32768 && v < 32768)
                return op(0x34).i16(v);
            return op(0x33).i32(v);
        }

        /** Pushes the handle of string k of this module's string table. */
        public Fn str(int k) {
            // The index is sent with its top bit set and always in the 4-byte form: string 3 goes
            // out as 0x80000003.
            return op(0x33).i32(0x80000000 | k);
        }

        /** Calls a native with the argc topmost values; pushes its result when push is set. */
        public Fn call(int id, int argc, boolean push) {
            // Five bytes in all: the opcode, the 16-bit id, argc, then 1 or 0 for push.
            return op(0x27).i16(id).op(argc, push ? 1 : 0);
        }

        public Fn load(int local) {
            return op(0x1B).i32(local);
        }

        public Fn store(int local) {
            return op(0x1C).i32(local);
        }

        public Fn getGlobal(int g) {
            return op(0x3D).i32(g);
        }

        public Fn setGlobal(int g) {
            return op(0x3E).i32(g);
        }

        /** Suspends the script; the value it is resumed with is pushed. */
        public Fn suspend() {
            // A native that takes no arguments and pushes one value, so the resume value lands on
            // the stack like any call result.
            return call(13081, 0, true);
        }

        public Fn ret() {
            return op(0x25);
        }

        public Fn retValue() {
            return op(0x26);
        }

        /** Current offset in the body, for jumps. */
        public int here() {
            // Counted from the start of this function's body; jump targets are written as these
            // 16-bit offsets.
            return code.size();
        }

        public Fn jumpIfZero(int target) {
            return op(0x23).i16(target);
        }

        public Fn jump(int target) {
            return op(0x21).i16(target);
        }
    }

    public Etf library(int moduleId) {
        this.flags = 1;
        this.moduleId = moduleId;
        return this;
    }

    public int string(String s) {
        strings.addElement(s);
        // Returns the new slot, which is the number str(k) takes.
        return strings.size() - 1;
    }

    public Fn function(int extraLocals) {
        Fn f = new Fn("f" + functions.size(), extraLocals);
        functions.addElement(f);
        return f;
    }

    public Etf export(String name, int functionIndex) {
        exports.addElement(new Object[] { name, new Integer(functionIndex) });
        return this;
    }

    public Etf importModule(String name) {
        imports.addElement(name);
        return this;
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        // The length takes one byte, then two bytes per char, so a string must stay under 256
        // chars; size() counts the same 1 + 2n bytes, e.g. 5 for "WW".
        out.writeByte(s.length());
        out.writeChars(s);
    }

    private static int size(String s) {
        return 1 + 2 * s.length();
    }

    public byte[] bytes() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The fixed header: a magic int, flags, module id, a zero int, the globals count, the
            // constant 256, two empty strings and a zero int.
            out.writeInt(0x45474C03);
            out.writeShort(flags);
            out.writeShort(moduleId);
            out.writeInt(0);
            out.writeShort(globals);
            out.writeShort(256);
            writeString(out, "");
            writeString(out, "");
            out.writeInt(0);
            // The string section is left out when no string was added; the function, export and
            // import sections are written even when they are empty.
            if (strings.size() > 0) {
                int n = 0;
                for (int i = 0; i < strings.size(); i++)
                    n += size((String) strings.elementAt(i));
                // Each section starts with a tag and a count, and here the section's byte size,
                // summed with size() above.
                out.writeShort(0x5354);
                out.writeShort(strings.size());
                out.writeShort(n);
                for (int i = 0; i < strings.size(); i++)
                    writeString(out, (String) strings.elementAt(i));
            }
            int total = 0;
            for (int i = 0; i < functions.size(); i++) {
                Fn f = (Fn) functions.elementAt(i);
                // Per function: a name-length byte, the name, 2 bytes of locals, 4 bytes of code
                // length and the code; f0 with a 7-byte body takes 1 + 2 + 2 + 4 + 7 = 16.
                total += 1 + f.name.length() + 2 + 4 + f.code.size();
            }
            out.writeShort(0x4354);
            out.writeShort(functions.size());
            out.writeInt(total);
            for (int i = 0; i < functions.size(); i++) {
                Fn f = (Fn) functions.elementAt(i);
                out.writeByte(f.name.length());
                // Names are f0, f1 and so on, all ASCII, so writeBytes puts one byte per char,
                // matching the length byte.
                out.writeBytes(f.name);
                out.writeShort(f.extraLocals);
                out.writeInt(f.code.size());
                f.code.writeTo(out);
            }
            int n = 0;
            // Each export takes its string plus 2 bytes for the function index.
            for (int i = 0; i < exports.size(); i++)
                n += size((String) ((Object[]) exports.elementAt(i))[0]) + 2;
            out.writeShort(0x4342);
            out.writeShort(exports.size());
            out.writeShort(n);
            for (int i = 0; i < exports.size(); i++) {
                Object[] e = (Object[]) exports.elementAt(i);
                writeString(out, (String) e[0]);
                out.writeShort(((Integer) e[1]).intValue());
            }
            n = 0;
            for (int i = 0; i < imports.size(); i++)
                n += size((String) imports.elementAt(i));
            out.writeShort(0x4C42);
            out.writeShort(imports.size());
            out.writeShort(n);
            for (int i = 0; i < imports.size(); i++)
                writeString(out, (String) imports.elementAt(i));
            return bytes.toByteArray();
        } catch (IOException e) {
            // Writes into a ByteArrayOutputStream do not fail in practice, so this only rewraps
            // the checked exception.
            throw new RuntimeException(e);
        }
    }

    /** The image as a .etf file holds it: Base64 text. */
    public byte[] file() {
        return java.util.Base64.getEncoder().encode(bytes());
    }
}
