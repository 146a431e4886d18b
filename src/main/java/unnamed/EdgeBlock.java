package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Edge data block.
 */
public final class EdgeBlock implements Loadable {
    /**
     * Edges read from the block.
     */
    public LayoutInfo[] edges;

    
    public final String getName() 
    {
	return "EDGE";
    }
    
    public final void load(byte[] data) throws IOException
    {
        LayoutInfo value;
	DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
	int len = in.readByte() & 255;
	// Width flag: 2 means short-sized fields, any other value byte-sized fields.
	int h1 = in.readByte();
	edges = new LayoutInfo[len];
	for(int i = 0; i < len; i ++)
	{
	    value = new LayoutInfo();

	    value.x = in.readByte();
	    value.y = in.readByte();

	    if(h1 == 2)
	    {
		value.w = in.readShort();
		// h is read unsigned and is the point count for the xs/ys arrays.
		value.h = in.readShort() & 65535;
	    } else
	    {
		value.w = in.readByte();
		value.h = in.readByte() & 255;
	    } 

	    value.xs = new int[value.h];
	    value.ys = new int[value.h];

	    for(int j = 0; j < value.h; j ++)
	    {
		if(h1 == 2)
		{
		    value.xs[j] = in.readShort();
		    value.ys[j] = in.readShort();
		} else
		{
		    value.xs[j] = in.readByte();
		    value.ys[j] = in.readByte();
		} 
	    } 
	    edges[i] = value;
	} 
    } 
}
