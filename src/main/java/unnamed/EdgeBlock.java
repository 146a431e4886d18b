/*
 * Parses an EDGE block from a sprite file into LayoutInfo records, each with two frame bytes, a
 * width and h coordinate pairs.
 */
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
        LayoutInfo edge;
	DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
	// The edge count is an unsigned byte, so 0 to 255 edges.
	int len = in.readByte() & 255;
	// widthFlag 2 makes every w, h and coordinate a 16-bit short; any other value keeps them as
	// bytes.
	int widthFlag = in.readByte();
	edges = new LayoutInfo[len];
	for(int i = 0; i < len; i ++)
	{
	    edge = new LayoutInfo();

	    edge.startFrame = in.readByte();
	    edge.endFrame = in.readByte();

	    if(widthFlag == 2)
	    {
		edge.w = in.readShort();
		// Only h is read unsigned, because it sizes the xs and ys arrays; w and the coordinates
		// stay signed.
		edge.h = in.readShort() & 65535;
	    } else
	    {
		edge.w = in.readByte();
		edge.h = in.readByte() & 255;
	    } 

	    edge.xs = new int[edge.h];
	    edge.ys = new int[edge.h];

	    for(int j = 0; j < edge.h; j ++)
	    {
		if(widthFlag == 2)
		{
		    edge.xs[j] = in.readShort();
		    edge.ys[j] = in.readShort();
		} else
		{
		    edge.xs[j] = in.readByte();
		    edge.ys[j] = in.readByte();
		} 
	    } 
	    edges[i] = edge;
	} 
    } 
}
