package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * A packet whose first 2 bytes are the big-endian opcode. A write-mode packet is filled through
 * the write methods and then sealed. A read-mode packet is read from byte 2 on.
 */
public final class Command2 {

    // Packet opcode identifying the command type
    public short type;
    // Serialized command payload (header + body)
    public byte[] data;
    public boolean handled;
    // Set by a script (native 2085) to mark the packet urgent
    public boolean urgent;
    // Request ID for response correlation (-1 if no ID assigned)
    public int requestId = -1;
    private int cursor; // current read cursor position into data
    private ByteArrayOutputStream buffer = null; // scratch buffer for writing
    private DataOutputStream dataOut = null; // sequential writer into buffer
    /**
     * Static, so request ids come from one sequence for all packets.
     */
    private static final IdGenerator idGenerator = new IdGenerator();

    public Command2(int cmdType) { this(cmdType, false); }

    /**
     * Creates a write-mode packet for the given command type.
     * 
     * @param cmdType the packet opcode
     * @param withRequestId if true, injects a 4-byte request ID after the opcode
     */
    public Command2(int cmdType, boolean withRequestId) {
        type = (short) cmdType;
        try {
            buffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(buffer);
            dataOut.writeShort(cmdType);
            if (withRequestId) {
                requestId = idGenerator.next();
                dataOut.writeInt(requestId);
            }
        } catch (IOException e) { }
    }

    // Creates a read-mode packet from a raw byte array, parsing the type from the header
    public Command2(byte[] data) {
        this.data = data;
        // The opcode is read unsigned and then cast, so values above 0x7FFF become negative
        // shorts.
        type = (short) readUnsigned(this.data, 0, 2);
        cursor = 2;
    }

    // Rewinds the read cursor to the start of payload (byte 2), past the type header
    public final void rewind() {
        cursor = 2;
    }

    // Flushes and finalizes the write buffer into data; patches in the opcode at bytes 0..1
    public final void seal() {
        // Does nothing on a read-mode packet or on a second call.
        if (buffer == null)
            return;
        try {
            dataOut.flush();
            data = buffer.toByteArray();
        } catch (Exception e) { } finally {
            try {
                dataOut.close();
            } catch (Exception e) { }
        }
        buffer = null;
        dataOut = null;
        // Overwrites bytes 0..1 with the opcode.
        writeUnsigned(type & 0xFFFF, data, 0, 2);
    }

    // Reads a single byte as a boolean (only 1 = true)
    public final boolean readBoolean() {
        return (data[cursor++] == 1) ? true : false;
    }

    // Reads one raw byte and advances the cursor
    public final byte readByte() {
        return data[cursor++];
    }

    // Reads one unsigned byte (0..255) and advances the cursor
    public final int readUnsignedByte() {
        return (data[cursor++] & 0xFF);
    }

    // Reads a 2-byte big-endian signed short and advances the cursor
    public final short readShort() {
        // The cursor moves first, so the value is taken from the two bytes just passed.
        cursor += 2;
        return (short) readUnsigned(data, cursor - 2, 2);
    }

    // Reads a 2-byte big-endian unsigned short (0..65535) and advances the cursor
    public final int readUnsignedShort() {
        return (readShort() & 0xFFFF);
    }

    public final int readInt() {
        cursor += 4;
        // The cast keeps the low 32 bits, so bytes FF FF FF FF read as -1.
        return (int) readUnsigned(data, cursor - 4, 4);
    }

    // Reads a 4-byte actor or request id
    public final int readId() {
        return readInt();
    }

    // Length of the sealed or received packet in bytes
    public final int getLength() {
        return data.length;
    }

    public final int getPosition() {
        return cursor;
    }

    // Reads the string that starts at byte offset pos, leaving the read cursor where it was
    public final String getString(int pos) {
        int saved = cursor;
        cursor = pos;
        String s = readString();
        cursor = saved;
        return s;
    }

    // Reads a string, dispatching on the high bit of the first byte:
    // 0x80 set   -> 2-byte big-endian UTF-16 array
    // 0x80 clear -> DataInputStream UTF-8 modified string
    public final String readString() {
        DataInputStream src = null;
        try {
            // The 2-byte prefix counts the bytes that follow. The cursor skips prefix plus body
            // before decoding, since the stream has its own position. For example, prefix 5 moves
            // the cursor 7.
            if ((data[cursor] & 0x80) == 0) {
                src = new DataInputStream(new ByteArrayInputStream(data, cursor, (data.length - cursor)));
                cursor += readUnsigned(data, cursor, 2) + 2;
                return StreamUtil.readUtfString(src);
            }
            // The low 15 bits count bytes, and each char takes 2. For example, 0x8006 gives 3
            // chars. An odd count leaves its last byte unread.
            int charLen = (int) (readUnsigned(data, cursor, 2) & 0x7FFF);
            cursor += 2;
            char[] chars = new char[charLen / 2];
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (((data[cursor] & 0xFF) << 8) | (data[cursor + 1] & 0xFF));
                cursor += 2;
            }
            return new String(chars);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the cursor stays wherever reading stopped.
            return "";
        } finally {
            try {
                src.close();
            } catch (Exception e) { }
        }
    }

    public final boolean[] readBooleanArray() {
        // The count is 2 bytes unsigned, matching writeBooleanArray, so it is at most 65535.
        int size = (int) readUnsigned(data, cursor, 2);
        cursor += 2;
        boolean[] arr = new boolean[size];
        for (int i = 0; i < size; i++)
            arr[i] = readBoolean();
        return arr;
    }

    // Reads a byte array with a 4-byte (int) length prefix
    public final byte[] readBytes() {
        // The 4-byte length matches writeByteArray. readByteArray(4) reads the same layout.
        int size = (int) readUnsigned(data, cursor, 4);
        cursor += 4;
        byte[] arr = new byte[size];
        for (int i = 0; i < size; i++)
            arr[i] = readByte();
        return arr;
    }

    // Reads a byte array with a length prefix of the given width in bytes
    public final byte[] readByteArray(int lenWidth) {
        // lenWidth must match the width the writer used for the length.
        int size = (int) readUnsigned(data, cursor, lenWidth);
        cursor += lenWidth;
        byte[] arr = new byte[size];
        for (int i = 0; i < size; i++)
            arr[i] = readByte();
        return arr;
    }

    public final short[] readShortArray() {
        int size = (int) readUnsigned(data, cursor, 2);
        cursor += 2;
        short[] arr = new short[size];
        for (int i = 0; i < size; i++)
            arr[i] = readShort();
        return arr;
    }

    public final int[] readIntArray() {
        int size = (int) readUnsigned(data, cursor, 2);
        cursor += 2;
        int[] arr = new int[size];
        for (int i = 0; i < size; i++)
            arr[i] = readInt();
        return arr;
    }

    public final String[] readStringArray() {
        int size = (int) readUnsigned(data, cursor, 2);
        cursor += 2;
        String[] arr = new String[size];
        for (int i = 0; i < size; i++)
            arr[i] = readString();
        return arr;
    }

    public final void writeBoolean(boolean v) throws IOException {
        dataOut.writeBoolean(v);
    }

    // Writes a raw byte to the buffer
    public final void writeByte(byte v) throws IOException {
        dataOut.writeByte(v);
    }

    // Writes a signed short (2 bytes, big-endian) to the buffer
    public final void writeShort(short v) throws IOException {
        dataOut.writeShort(v);
    }

    // Writes a signed int (4 bytes, big-endian) to the buffer
    public final void writeInt(int v) throws IOException {
        dataOut.writeInt(v);
    }

    // Substitutes an empty string for null before writing via UTF-8
    public final void writeString(String s) throws IOException {
        if (s == null)
            s = "";
        // readString reads this back only while the encoded length stays below 32768 bytes. A
        // longer prefix sets the high bit and is read as UTF-16.
        dataOut.writeUTF(s);
    }

    // Writes an array length prefix (short) followed by each boolean element
    public final void writeBooleanArray(boolean[] a) throws IOException {
        // Only the low 16 bits of the length are written, so the reader sees length mod 65536.
        dataOut.writeShort(a.length);
        for (int i = 0; i < a.length; i++) {
            dataOut.writeBoolean(a[i]);
        }
    }

    public final void writeByteArray(byte[] a) throws IOException {
        dataOut.writeInt(a.length);
        for (int i = 0; i < a.length; i++) {
            dataOut.writeByte(a[i]);
        }
    }

    // Writes an array length prefix (short) followed by each short element
    public final void writeShortArray(short[] a) throws IOException {
        dataOut.writeShort(a.length);
        for (int i = 0; i < a.length; i++) {
            dataOut.writeShort(a[i]);
        }
    }

    // Writes an array length prefix (short) followed by each int element
    public final void writeIntArray(int[] a) throws IOException {
        dataOut.writeShort(a.length);
        for (int i = 0; i < a.length; i++) {
            dataOut.writeInt(a[i]);
        }
    }

    // Writes an array length prefix (short) followed by each string element (UTF-8)
    public final void writeStringArray(String[] a) throws IOException {
        dataOut.writeShort(a.length);
        for (int i = 0; i < a.length; i++) {
            // Elements must be non-null; unlike writeString, no empty string is substituted.
            dataOut.writeUTF(a[i]);
        }
    }

    // Decodes `width` bytes starting at `off` as an unsigned big-endian value
    public static long readUnsigned(byte[] data, int off, int width) {
        long value = 0;
        // Big-endian: each byte shifts the earlier ones up by 8. Widths up to 8 fit in the long.
        for (int i = 0; i < width; i++)
            value = (value << 8) | (data[off + i] & 0xFF);
        return value;
    }

    // Encodes `value` as `width` big-endian bytes at the start of `out` (the offset is not applied)
    public static void writeUnsigned(int value, byte[] out, int off, int width) {
        // Value 0x1234 with width 2 gives out[0]=0x12 and out[1]=0x34.
        for (int i = width - 1; i >= 0; --i) {
            out[i + 0] = (byte) value;
            value >>= 8;
        }
    }

    /**
     * Opens an HTTP connection, optionally routed through the 10.0.0.172:80
     * gateway. When the gateway is used, the connection URL is rewritten to
     * point at it while the original host is forwarded in the X-Online-Host
     * header.
     */
    public static HttpConnection openConnection(String url, boolean useProxy) throws IOException {
        // The gateway is the system property "cmwap.proxy" when set, else the CMWAP address
        String proxy = useProxy ? System.getProperty("cmwap.proxy") : null;
        if (useProxy && proxy == null)
            proxy = "10.0.0.172:80";
        String realUrl = url;
        String hostHeader = null;
        HttpConnection conn = null;

        // Only a plain "http://" address is rewritten; a secure one keeps its own host and encryption
        if (proxy != null && url.startsWith("http://")) {
            // A URL with no slash after the host is opened unchanged, with no host header.
            int slashIdx = url.indexOf('/', 7); // skip the 7-character "http://" prefix
            if (slashIdx >= 0) {
                realUrl = url.substring(0, 7) + proxy + url.substring(slashIdx);
                hostHeader = url.substring(7, slashIdx);
            }
        }

        conn = (HttpConnection) Connector.open(realUrl);
        if (hostHeader != null)
            conn.setRequestProperty("X-Online-Host", hostHeader);
        return conn;
    }
}
