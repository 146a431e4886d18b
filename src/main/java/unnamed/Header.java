/*
 * Parses a chunk named HEAD from a byte array: an unsigned byte version, big-endian 16-bit width
 * and height, then unsigned byte depth and colorType.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class Header implements Loadable {
    public int version;
    public int width;
    public int height;
    public int depth;
    public int colorType;

    public final String getName() {
        return "HEAD";
    }

    public final void load(byte[] data) throws IOException {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        this.version = dis.readByte() & 0xFF;
        // readShort is signed, so stored values of 32768 or more come out negative; fewer than
        // seven bytes end in an EOFException.
        this.width = dis.readShort();
        this.height = dis.readShort();
        this.depth = dis.readByte() & 0xFF;
        this.colorType = dis.readByte() & 0xFF;
    }
}
