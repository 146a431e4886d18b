/*
 * Checks that a Command2 packet written field by field reads back to the same values, and that a
 * string whose length word has its high bit set reads as UTF-16.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class Command2Test {

    @Test
    public void writtenPacketReadsBackFieldByField() throws Exception {
        Command2 out = new Command2(2084, true);
        out.writeInt(-7);
        out.writeString("hello");
        out.writeShortArray(new short[] { 3, -4 });
        out.writeByteArray(new byte[] { 9, 8, 7 });
        out.seal();

        Command2 in = new Command2(out.data);
        assertEquals(2084, in.type);
        // A sealed outgoing packet starts its payload with its positive request id, which reads
        // back before the written fields.
        assertEquals(out.requestId, in.readInt());
        assertTrue(out.requestId > 0);
        assertEquals(-7, in.readInt());
        assertEquals("hello", in.readString());
        assertArrayEquals(new short[] { 3, -4 }, in.readShortArray());
        assertArrayEquals(new byte[] { 9, 8, 7 }, in.readBytes());
        // rewind goes back to the start of the payload, so the request id comes first again.
        in.rewind();
        assertEquals(out.requestId, in.readInt());
    }

    @Test
    public void readsUtf16StringWhenHighBitOfLengthIsSet() {
        // opcode 5, then 0x8000 | 4 bytes of UTF-16BE "Hi", then a trailing int
        byte[] data = { 0, 5, (byte) 0x80, 4, 0, 'H', 0, 'i', 0, 0, 0, 1 };
        Command2 in = new Command2(data);
        assertEquals("Hi", in.readString());
        assertEquals(1, in.readInt());
    }
}
