/*
 * Parses an archive image into parallel arrays of entry names, types and entries. Blocks are read
 * in order. A .pip block becomes the current animation, and a .ctn block builds the current sprite
 * from that animation. Any other block is an entry table whose entries are all tagged with the
 * sprite current at that point, so block order decides which sprite each entry gets.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceArchive2
{
    public String archiveName;
    public String[] entryNames;
    public int[] entryTypes;
    public ResourceEntry[] entries;


    public final void load(String name, byte[] data) throws IOException
    {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        StreamUtil.readString(stream);
        stream.readInt();
        int count;
        // Capacity is ten entries per block. The archive must hold no more entries than ten times
        // its block count, or readEntries writes past the arrays.
        String[] names = new String[count = stream.readShort() * 10];
        int[] types = new int[count];
        ResourceEntry[] found = new ResourceEntry[count];
        count = 0;
        AnimatedSprite animation = null;
        Sprite sprite = null;

        for (int block = 0; block < names.length / 10; block++)
        {
            String blockName;
            if ((blockName = StreamUtil.readString(stream)).endsWith(".pip"))
            {
                animation = new AnimatedSprite(readBlock(stream));
            }
            else if (blockName.endsWith(".ctn"))
            {
                sprite = new Sprite(new AnimatedSprite[]
                {
                    animation
                }, readBlock(stream));
            }
            else
            {
                // readEntries returns the next free slot, so count grows across tables and ends as
                // the total entry count used to trim the arrays below.
                count = readEntries(readBlock(stream), sprite, names, types, found, count);
            }
        }

        this.entryNames = new String[count];
        this.entryTypes = new int[count];
        this.entries = new ResourceEntry[count];
        System.arraycopy(names, 0, this.entryNames, 0, count);
        System.arraycopy(types, 0, this.entryTypes, 0, count);
        System.arraycopy(found, 0, this.entries, 0, count);
        this.archiveName = name;
    }

    private static byte[] readBlock(DataInputStream stream) throws IOException
    {
        // Each block starts with a byte that is skipped, followed by a big-endian int length and
        // then that many bytes.
        stream.readByte();
        byte[] block = new byte[stream.readInt()];
        stream.readFully(block);
        return block;
    }

    private static int readEntries(byte[] data, Sprite sprite, String[] names, int[] types, ResourceEntry[] entries, int next) throws IOException
    {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        // The table count and each entry size below are read unsigned, allowing up to 255 entries
        // per table and 65535 bytes per entry.
        int count = stream.readByte() & 255;

        for (int k = 0; k < count; k++)
        {
            names[next] = StreamUtil.readString(stream);
            types[next] = stream.readByte() & 255;
            entries[next] = new ResourceEntry();
            ResourceEntry entry = entries[next];
            entry.sprite = sprite;
            entry.bytes = new byte[stream.readShort() & 65535];
            stream.readFully(entry.bytes);
            ++next;
        }

        return next;
    }
}
