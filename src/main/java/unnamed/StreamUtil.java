package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// Stream helpers shared by the file formats and the packet reader
public final class StreamUtil {

    // A string in the writeUTF layout: u16 byte length + modified UTF-8
    public static String readUtfString(DataInputStream in) throws IOException {
        return in.readUTF();
    }

    // A string in the script-file layout: a length byte (below 128), or two bytes with the high
    // bit set and 15 bits of length, then that many big-endian UTF-16 chars
    public static String readString(DataInputStream in) throws IOException {
        int len = in.readUnsignedByte();
        // The high bit selects the two-byte form: 0x81 0x2C gives length 0x012C = 300 chars.
        if ((len & 0x80) != 0)
            len = (len & 0x7F) << 8 | in.readUnsignedByte();
        char[] chars = new char[len];
        // Each char takes two bytes; a stream that ends early throws EOFException.
        for (int i = 0; i < len; i++)
            chars[i] = in.readChar();
        return new String(chars);
    }

    // Every byte up to the end of the stream
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        // read(buf) blocks until it has at least one byte or reaches the end of the stream, so the
        // loop ends at -1.
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }
}
