/*
 * Holds a sprite's animation data decoded from binary streams. Frames are lists of entries, each
 * placing one tile of an AnimatedSprite image at a rotation and offset; part sets play frames one
 * after another over time. load splits a container into header, frame data and image blocks. The
 * constructor runs readData, then readHeader merges per-slot entries into the frames. draw renders
 * one frame; drawPart picks the frame active at a given time within a part set; measure and
 * computeBox give a part set's length and bounds, using caches built once all frame images are
 * present. Entries whose tile id equals indexMask are drawn from another Sprite through atlas.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Represents a set of sprite frames.
 */
public final class Sprite {

    /**
     * Sprite file name
     */
    public String name;
    
    /**
     * Sprite loading state indicator
     */
    public boolean loaded;
    
    /**
     * Number of slots added by the header (up to 63).
     */
    public int slotCount;
    
    /**
     * Sprite ids of the header slots.
     */
    private byte[] slotIds;  
    
    /**
     * frame encoding version
     */
    private byte format;
    
    /**
     * all animated frames
     */
    public AnimatedSprite[] frames;
    
    /**
     * Frame data: frame index, tile ID, rotation, x/y offset
     */
    private int[] frameData;
    
    /**
     * Second 16-bit word per frame entry, kept parallel to frameData, only in formats 2 and 3.
     */
    private short[] frameExtras;
    /**
     * frameStart[i] is where frame i's entries begin in frameData; frameLength[i] is their
     * unsigned count.
     */
    private short[] frameStart; 
    private byte[] frameLength;
    
    /**
     * Part set entries: bits 24-31 frame index, 14-23 signed x, 4-13 signed y, 0-3 duration.
     * partExtra gives higher frame index bits in format 3; partStart and partLength index partData
     * as frameStart does frameData.
     */
    private int[] partData;
    private byte[] partExtra;
    public short[] partStart;
    public byte[] partLength;
    
    /**
     * Names of the frame images.
     */
    public String[] names;
    
    /**
     * True once every frame image slot is filled; only then are the caches built.
     */
    public boolean allLoaded; 
    
    /**
     * Per-part-set caches from initCache: computed boxes, and lengths where -1 means not yet
     * computed.
     */
    private int[][] cache = null;
    private byte[] durationCache; 
    
    /**
     * Tile id value that marks an atlas entry: 255, or 4095 in format 3, the largest value the
     * tile field can hold.
     */
    private int indexMask;
    
    /**
     * whether sprite should be drawn horizontally mirrored.
     */
    public boolean mirrored = false;
    
    /**
     * A pose in which the sprite may be drawn. 
     */
    public FrameBank atlas;
    
    /**
     * drawing-state variables filled by unpack()
     */
    private int frameIndex, tileId, rotation, offsetX, offsetY;
    
    /**
     * EDGE, HEAD and CACT blocks parsed from the end of the frame data.
     */
    public Loadable[] blocks;
    
    /**
     * Frame images arrive later through assignFrame; until then allLoaded stays false and no
     * caches exist.
     */
    public Sprite(byte[] data)
    {
	this(data, true);
    } 
    
    /**
     * Passing frames up front marks the sprite fully loaded, so prepare builds the caches at once.
     */
    public Sprite(AnimatedSprite[] frames, byte[] data)
    {
	this(data, false);
	this.frames = frames;
	prepare();
    } 
    
    /**
     * Construct Sprite by byte array
     */
    private Sprite(byte[] data, boolean doPrepare)
    {
	// A malformed stream is reported here, leaving the fields read so far and the rest null.
	try
	{
	    readData(new DataInputStream(new ByteArrayInputStream(data)));
	    if(doPrepare)
	    {
	        prepare();
	    } 
	}catch(Exception e)
	{	
	    e.printStackTrace();
	} 
    } 
    
    /**
     * Load Sprite together with its frame images.
     */
    public static Sprite load(String name, byte[] data) throws IOException
    {
	// Container: a string, an int, a block count, then per block a tag string, a byte and an
	// int-length payload. Payload 0 is the header, payload 1 the frame data, and the rest are
	// frame images.
	DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
	StreamUtil.readString(in);
	
	in.readInt();
	short count = in.readShort();
	
	byte[] sdb = null;
	byte[] dgb = null;
	AnimatedSprite[] frames = new AnimatedSprite[count - 2];
	
	
	for(int i = 0; i < count; i ++)
	{
	    StreamUtil.readString(in); // tag
	    in.readByte();
	    
	    byte[] rawData = new byte[in.readInt()];
	    in.readFully(rawData);
	    
	    if(i == 0)
	    {
		sdb = rawData; // header block
	    } else if(i == 1)
	    {
		dgb = rawData; // frame data block
	    } else
	    {
		frames[i - 2] = new AnimatedSprite(rawData);
	    } 
	} 
	Sprite result;
	
	// With base64Sprites set, both blocks are Base64 text and are decoded before parsing.
	if(GameConfig.base64Sprites)
	{
	    // The frame data must be parsed first, because readHeader needs its format, indexMask and
	    // frame tables.
	    result = new Sprite(frames, Base64Codec.decode(dgb));
            result.readHeader(name, Base64Codec.decode(sdb)); 
	} else
	{
	    result = new Sprite(frames, dgb);
            result.readHeader(name, sdb);
	}	
	return result;	 
    }
    
    /**
     * Stores frame in every empty slot whose name matches, so duplicate names all receive it.
     * allLoaded ends true only if no empty slot remains, and then the caches are built.
     */
    public final void assignFrame(String name, AnimatedSprite frame) 
    {
        this.allLoaded = true;
	for (int i = 0; i < this.names.length; ++i)
	{
	    if (this.frames[i] == null)
	    {
		if (name.equals(this.names[i]))
		    this.frames[i] = frame;
		else
		    this.allLoaded = false;
	    }
	}
	
	if (this.allLoaded)
	    initCache();
    }
	
    /**
     * Draw one frame.
     */
    public final void draw(Graphics graphics, int partIndex, int x, int y)
    {
	// partIndex here is a frame index; its entries are drawn in order from frameStart[partIndex].
	int startIndex = frameStart[partIndex],
	endIndex = (startIndex + (frameLength[partIndex] & 0xff));
	int frameIdx, tileId, rot, offX, offY;
	for(int i = startIndex; i < endIndex; i ++)
	{
	    unpack(i);
	    
	    frameIdx = frameIndex;
	    tileId = this.tileId;
	    offX = offsetX;
	    offY = offsetY;
	    rot = rotation;
	    
	    // Mirroring negates the x offset and flips the rotation; the image is then anchored at its
	    // right edge.
	    if(mirrored)
	    {
		offX = -offX;
		rot = FontUtils.flipDirection(rot);
	    } 
	    
	    if(tileId == indexMask)
	    {
		// Slot entries from readHeader store the slot number with its low 3 bits in the frame
		// index field and its high 3 bits in the rotation field, so anchor recovers it. E.g. slot
		// 10 is stored as frameIdx 2, rotation 1, and 1 << 3 | 2 = 10.
		if(atlas != null)
		{
		    // the anchor uses the unmirrored rotation
		    int anchor = rotation << 3 | frameIdx;
		    if(atlas.layers != null && atlas.layers[anchor] != null)
		    {
			ResourceEntry layer = atlas.layers[anchor];
			byte part;
			// layer.bytes maps this frame index to a part set of the layer sprite, with -1 meaning
			// none. That part set plays on the shared Clock.ticks, looped by its length, and
			// inherits this sprite's mirroring.
			if((part = layer.bytes[partIndex]) != -1)
			{
			    int subPart = part & 0xff;
			    int time = Clock.ticks % layer.sprite.measure(subPart);
			    layer.sprite.mirrored = mirrored;
			    layer.sprite.drawPart(graphics, subPart, time, x + offX,
				y + offY);
			} 
		    } 
		} 
	    } else
	    {
		if(mirrored)
		{
		    // Anchored at the top right when mirrored, at the top left otherwise.
		    frames[frameIdx].drawScaled(graphics, tileId, x + offX, y
			+ offY, rot, Graphics.TOP | Graphics.RIGHT);
		} else
		{
		    frames[frameIdx].drawScaled(graphics, tileId, x + offX, y
			+ offY, rot, Graphics.TOP | Graphics.LEFT);
		} 
	    } 
	} 
    } 
    
    public final void drawPart(Graphics graphics, int set, int position, int x,
	    int y)
    {
	int startIndex = partStart[set], endIndex = (startIndex + (partLength[set] & 0xff)),
		spanStart = 0;
	    
	int partIdx, offsetX, offsetY; 
	int dat;
	
	// Entries are laid end to end in time; the first whose span [spanStart, spanStart + duration)
	// holds position is drawn. Nothing is drawn if position is past the end.
	for(int i = startIndex; i < endIndex; i ++)
	{
	    // E.g. durations 2 and 3 with position 4: the span [0, 2) is skipped, then the second
	    // entry, spanning [2, 5), is drawn.
	    dat = partData[i];
	    int duration = dat & 15;
	    
	    if(position < spanStart || position >= (spanStart + duration))
	    {
		spanStart += duration;
		continue;
	    } 
	    partIdx = dat >>> 24;
	    if(format == 3)
	    {
		// Format 3 adds the extra byte as bits 8 and up of the frame index.
		partIdx |= partExtra[i] << 8;
	    } 
	    
	    // Offsets are 10-bit two's complement: raw 1000 becomes 1000 - 1024 = -24.
	    offsetX = (dat >> 14) & 1023;
	    if(offsetX > 511)
		offsetX -= 1024;
	    
	    offsetY = (dat >> 4) & 1023;
	    if(offsetY > 511)
		offsetY -= 1024;
	    
	    // Only the part offset is negated here; draw negates the entry offsets itself.
	    draw(graphics, partIdx, x + (mirrored ? -offsetX : offsetX), y
		+ offsetY);	
	    return;
	} 
    } 
    
    /**
     * Total length of a part set, the sum of its entry lengths.
     */
    public final int measure(int index)
    {
	byte duration;
	// -1 marks an uncached set; the first call sums its 4-bit durations and stores the total.
	// durationCache exists only after initCache.
	if((duration = durationCache[index]) == -1)
	{
	    duration = 0;
	    
	    int startIndex = partStart[index], count = partLength[index] & 0xFF;
	    int entry;
	    for(int i = startIndex; i < (startIndex + count); i ++)
	    { 
		entry = partData[i];
		entry &= 15;	  
		duration += entry;
	    } 
	    durationCache[index] = (byte) duration;
	} 
	return duration;
    } 
    
    public final int[] fillBox(int[] box, int index)
    {
	// Copies the four values, so callers never hold the cached array that computeBox returns
	// directly.
	System.arraycopy(computeBox(index), 0, box, 0, 4);
	return box;
    } 
    
    /**
     * Get part bounding box.
     * @return bounding box
     */
    public final int[] computeBox(int index)
    {
	// Cached boxes are used only without an atlas, since atlas layers add to the bounds; with an
	// atlas the box is rebuilt on every call.
	if(cache[index] != null && atlas == null)
	{
	    return cache[index];
	} 
	
	int startIndex = partStart[index], count = partLength[index] & 0xFF;
	
	// Boxes are {x, y, width, height}, merged through ByteReader.union. Each frame's box joins its
	// entries' boxes and is then shifted by the part entry's offset.
	int[] box = new int[]{ 0, 0, 0, 0 };
	int partIdx;
	short entryStart, entryCount;
	
	int[] partBox = new int[]{ 0, 0, 0, 0 },
		entryBox = new int[4];
	
	int dat;
	
	// iterate through all parts in part set
	for(int i = startIndex; i < (startIndex + count); i ++)
	{
	    dat = this.partData[i];
	    
	    partIdx = (dat >>> 24);
	    if(format == 3)
		partIdx |= (this.partExtra[i] << 8);
	    
	    // read arguments...
	    entryStart = frameStart[partIdx];
	    entryCount = (short) (frameLength[partIdx] & 0xFF);
	    
	    // ...and reset temporary box
	    partBox[0] = 0;
	    partBox[1] = 0;
	    partBox[2] = 0;
	    partBox[3] = 0;
	    
	    for(int j = entryStart; j < (entryStart + entryCount); j ++)
	    {		
		unpack(j);
		// An atlas entry takes the bounds of the linked layer's part set, or an empty box if there
		// is none, moved by the entry offset. Without an atlas it adds nothing.
		if(tileId == indexMask)
		{
		    if(atlas == null)
			continue;
		    int anchor = rotation << 3 | frameIndex;
		    
		    entryBox[0] = 0;
		    entryBox[1] = 0;
		    entryBox[2] = 0;
		    entryBox[3] = 0;
		    
		    if(atlas.layers != null && atlas.layers[anchor] != null)
		    {
			ResourceEntry layer = atlas.layers[anchor];
			byte part;
			if((part = layer.bytes[partIdx]) != -1)
			{
			    layer.sprite.fillBox(entryBox, part & 0xff);
			} 
		    } 
		    
		    entryBox[0] += offsetX;
		    entryBox[1] += offsetY;
		    ByteReader.union(partBox, entryBox);
		    continue;
		} 
		int w = frames[frameIndex].getFrameWidth(tileId);
		int h = frames[frameIndex].getFrameHeight(tileId);
		
		// For rotation values 4 to 7, width and height are swapped.
		if(rotation >= 4)
		{
		    int k = w;
		    w = h;
		    h = k;
		} 
		entryBox[0] = offsetX;
		entryBox[1] = offsetY;
		entryBox[2] = w;
		entryBox[3] = h;
		ByteReader.union(partBox, entryBox);
	    } 
	    
	    // Part offsets decode as in drawPart.
	    int offsetX = (dat >> 14) & 1024-1;
	    if(offsetX > 511)
	    {
		offsetX -= 1024;
	    } 
	    
	    int offsetY = (dat >> 4) & 1024-1;
	    if(offsetY > 511)
	    {
		offsetY -= 1024;
	    } 
	    partBox[0] += offsetX;
	    partBox[1] += offsetY;
	    ByteReader.union(box, partBox);
	} 
	// Only boxes built without an atlas are stored.
	if(atlas == null)
	    cache[index] = box;
	return box;
    } 
    
    private void readHeader(String sName, byte[] data) throws IOException
    {
	DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
	
	// The top two bits of the first byte choose the coordinate size (0: bytes, other: shorts); the
	// low six bits are the slot count, so at most 63.
	slotCount = in.readByte() & 0xFF;
	
	int coordSize = (slotCount >> 6) & 3;
	slotCount &= 63;
	slotIds = new byte[slotCount];
	
	// count frames follow, each with slotCount records: sprite id, x, y and insertion position.
	short count = in.readShort();
	int len = slotCount * count;
	int[] frameIds = new int[len], positions = new int[len], entries = new int[len], extra = new int[len];
	
	int index = 0;
	
	int spriteId;
	int position;
	short x, y;
	int entry, extraBits = 0;
	
	for(int i = 0; i < count; i ++)
	{
	    for(int j = 0; j < slotCount; j ++)
	    {
		spriteId = in.readByte() & 0xFF;
		
		if(coordSize == 0)
		{
		    x = in.readByte();
		    y = in.readByte();
		} else
		{
		    x = in.readShort();
		    y = in.readShort();
		} 
		position = in.readByte() & 0xFF;
		
		// Slot ids come from the first frame only; later frames look up their ids among them. A
		// repeated id maps to its first slot, and indexOf returns -1 for an id not seen.
		if(i == 0)
		    slotIds[j] = (byte) spriteId;
		
		int slot = indexOf(spriteId);
		entry = 0;
		extraBits = 0;
		// Each record is packed as a frame entry whose tile id is indexMask, so it is drawn from
		// the atlas. The slot's low 3 bits fill the frame index field and its high 3 bits the
		// rotation field, in the layout unpack reads for the format.
		switch(format)
		{
		    case 0:
			entry = (((slot) & 7) << 29) | (indexMask << 21) | ((slot >> 3 & 7) << 18)
			        | ((x) & 511) << 9 | (y) & 511;
			break;
		    case 1:
			entry = (slot & 7) << 27 | (indexMask << 19) | (slot >> 3 & 7) << 16 |
			((x) & 255) << 8 | y & 255;
			break;
		    case 2:
			entry = (slot & 7) << 27 | (indexMask << 19) | (slot >> 3 & 7) << 16 |
			x & 65535;
			extraBits = y;
			break;
		    case 3:
			// Format 3 splits x: its upper 12 bits go in the entry, and its low 2 bits sit above
			// the 14 bits of y in the extra word.
			entry = (slot & 7) << 27 | (indexMask << 15) | (slot >> 3 & 7) << 12 |
			(x & 16383) >> 2;
			extraBits = (x & 3) << 14 | y & 16383;
			break;
		} 
		
		frameIds[index] = i;
		positions[index] = position; 
		
		entries[index] = entry;
		extra[index] = extraBits; 
		
		index ++;
	    } 
	} 
	// Uses frameData, frameStart and format from readData, so readHeader runs only after
	// construction.
	merge(slotCount, frameIds, positions, entries, extra);
	loaded = true;
	name = sName;
    } 
    
    /**
     * Returns the position of the first slot with this sprite id, or -1.
     */
    public final int indexOf(int slotIndex) 
    {
	for(int i = 0; i < slotCount; i ++)
	{
	    if((slotIds[i] & 0xff) == slotIndex)
		return i;
	} 
	return -1;	
    }
	
    /**
     * Runs once; the durationCache check makes later calls do nothing.
     */
    private void initCache()
    {
	if(durationCache != null)
	{
	    return;
	} 
	cache = new int[partStart.length][];
	durationCache = new byte[partStart.length];
	for(int i = 0; i < durationCache.length; i ++)
	{
	    durationCache[i] = -1;
	} 
    } 
    
    /**
     * Read in general sprite data (frames, part sets, names and blocks)
     */
    private void readData(DataInputStream in) throws IOException
    {
	// Format version in the top two bits
	// (0, 1: int entries, 2, 3: int plus short entries)
	short len = in.readShort();
	// Top two bits of the count word are the format; the low 14 bits are the count.
	this.format = (byte) (len >> 14 & 3);
	if(format == 3)
	{
	    this.indexMask = 4095;
	} else
	{
	    this.indexMask = 255;
	} 
	 
	// The low 14 bits give the frame count, up to 16383.
	this.frameStart = new short[len & 16383];
	this.frameLength = new byte[frameStart.length];
	
	int i, j;
	int[][] frameRows = new int[frameStart.length][];
	
	short[][] extraRows = null;	
	 
	if(format == 2 || format == 3)
	{
	    extraRows = new short[frameStart.length][];
	} 
	
	int total = 0;
	
	// Each frame is a length byte followed by that many int entries, each trailed by a short in
	// formats 2 and 3. Rows are read first, so the total is known before flattening.
	for(i = 0; i < frameStart.length; i ++)
	{
	    frameStart[i] = (short) total;
	    frameLength[i] = in.readByte();
	    j = this.frameLength[i] & 255;
	    frameRows[i] = new int[j];
	    if(format == 2 || format == 3)
	    {
		extraRows[i] = new short[j];
	    } 
	    
	    // read in all data
	    
	    for(int i2 = 0; i2 < j; i2 ++)
	    {
		frameRows[i][i2] = in.readInt();
		
		if(format == 2 || format == 3)
		{
		    extraRows[i][i2] = in.readShort();
		} 
	    } 
	    
	    total = total + j;
	} 
	
	frameData = new int[total];
	
	// set frameData
	for(i = 0; i < frameStart.length; i ++)
	{
	    // Frames are stored end to end; frame i occupies frameStart[i] up to frameStart[i] + its
	    // length.
	    System.arraycopy(frameRows[i], 0, frameData, frameStart[i], frameLength[i] & 255);
	} 
	
	if(format == 2 || format == 3)
	{
	    frameExtras = new short[total];
	    for(i = 0; i < frameStart.length; i ++)
	    {
		System.arraycopy(extraRows[i], 0, frameExtras, frameStart[i], frameLength[i] & 255);
	    } 
	} 
	
	// Part sets
	this.partStart = new short[in.readByte() & 255];
	this.partLength = new byte[partStart.length];
	int[][] partRows = new int[partStart.length][];
	byte[][] extras = null;
	
	// Part sets follow: a count byte, then per set a length byte and entries. In format 3, each
	// int is preceded by its extra byte.
	if(format == 3)
	{
	    extras = new byte[partStart.length][];
	} 
	
	// read in...
	total = 0;
	for(i = 0; i < partStart.length; i ++)
	{
	    partStart[i] = (short) total;
	    partLength[i] = in.readByte();
	    j = partLength[i] & 255;
	    partRows[i] = new int[j];
	    
	    if(format == 3)
	    {
		extras[i] = new byte[j];
	    } 
	    
	    for(int i2 = 0; i2 < j; i2 ++)
	    {
		if(format == 3)
		{
		    extras[i][i2] = in.readByte();
		} 
		partRows[i][i2] = in.readInt();
	    } 
	    total += j;
	} 
	
	partData = new int[total];
	for(i = 0; i < partStart.length; i ++)
	{
	    System.arraycopy(partRows[i], 0, partData, partStart[i], partLength[i] & 255);
	} 
	
	if(format == 3)
	{
	    partExtra = new byte[total];
	    for(i = 0; i < partStart.length; i ++)
	    {
		System.arraycopy(extras[i], 0, partExtra, partStart[i], partLength[i] & 255);
	    } 
	} 
	
	// Names: a count byte, then one string per frame image slot.
	i = in.readByte();
	names = new String[i & 255];
	for(j = 0; j < names.length; j ++)
	{
	    names[j] = StreamUtil.readString(in);
	} 
	
	// The block section is optional: a stream that ends here gives no blocks.
	try
	{
	    i = in.readByte() & 255;
	} catch(IOException e)
	{
	    i = 0;
	} 
	
	Vector blocks = new Vector();
	String mark;
	byte[] blockData;
	Loadable block;
	char[] b = new char[4];
	for(int i2 = 0; i2 < i; i2 ++)
	{
	    for(int k = 0; k < 4; k ++)
	    {
		b[k] = (char) (in.readByte() & 255);
	    } 
	    
	    mark = new String(b);
	    // Each block is a 4-character tag and an unsigned 16-bit length. Unknown tags are skipped
	    // after their data is read, which keeps the stream aligned.
	    blockData = new byte[in.readShort() & 65535];
	    in.readFully(blockData);
	    
	    if("EDGE".equals(mark))
	    {
		block = new EdgeBlock();
	    } else if("HEAD".equals(mark))
	    {
		block = new Header();
	    } else if("CACT".equals(mark))
	    {
		block = new Animation();
	    } else
	    {
		continue;
	    } 
	    
	    try
	    {
		block.load(blockData);
		blocks.addElement(block);
	    } catch(Exception e2)
	    {
	        // A failing block load is rethrown as an IOException carrying the original text.
	        throw new IOException(e2.toString());
	    }	    
	} 
	this.blocks = new Loadable[blocks.size()];
	blocks.copyInto(this.blocks);
    } 
    
    /**
     * Without given frames, the image array is sized to names and filled through assignFrame; the
     * caches are built only once every frame is present.
     */
    private void prepare()
    {
	if(frames == null)
	    frames = new AnimatedSprite[names.length];
	else
	    this.allLoaded = true;
	 
	if(allLoaded)
	{
	    initCache();
	} 
    } 
    
    /**
     * Decodes entry index into the shared drawing fields; callers read them before the next unpack
     * overwrites them.
     */
    private void unpack(int index)
    {
	int dat = frameData[index];
	
	switch(format)
	{
	    // Format 0: frame 3 bits at 29, tile 8 bits at 21, rotation 3 bits at 18, x and y 9-bit
	    // signed. E.g. raw 500 gives 500 - 512 = -12.
	    case 0:
		this.frameIndex = dat >> 29 & 7;
		this.tileId = dat >> 21 & 255;
		this.rotation = dat >> 18 & 7;
		
		this.offsetX = dat >> 9 & 511;
		
		if(offsetX > 255)
		{
		    offsetX -= 512;
		} 
		this.offsetY = dat & 511;
		
		if(offsetY > 255)
		{
		    offsetY -= 512;
		} 
		break;
	    // Format 1: frame 5 bits at 27, tile 8 bits at 19, rotation 3 bits at 16, x and y 8-bit
	    // signed.
	    case 1:
		this.frameIndex = dat >> 27 & 31;
		this.tileId = dat >> 19 & 255;
		this.rotation = dat >> 16 & 7;
		
		this.offsetX = dat >> 8 & 255;
		if(offsetX > 127)
		{
		    offsetX -= 256;
		} 
		this.offsetY = dat & 255;
		if(offsetY > 127)
		{
		    offsetY -= 256;
		} 
		break;
	    // Format 2 takes x from the entry's low 16 bits and y from the extra word, both 16-bit
	    // signed.
	    case 2:
		int extra = frameExtras[index] & 65535;
		this.frameIndex = dat >> 27 & 31;
		this.tileId = dat >> 19 & 255;
		this.rotation = dat >> 16 & 7;
		this.offsetX = dat & 65535;
		
		if(offsetX > 32767)
		{
		    offsetX -= 65536;
		} 
		
		this.offsetY = extra;
		
		if(offsetY > 32767)
		{
		    offsetY -= 65536;
		} 
		break;
	    case 3:
		// format 3
		extra = frameExtras[index] & 65535;
		this.frameIndex = dat >> 27 & 31;
		this.tileId = dat >> 15 & 4095;
		this.rotation = dat >> 12 & 7;
		// The 14-bit x joins the entry's low 12 bits with the extra word's top 2 bits; y is the
		// extra word's low 14 bits. Both are signed, so 16000 becomes -384.
		this.offsetX = ((dat & 4095) << 2) | (extra >> 14);
		if(offsetX > 8191)
		{
		    offsetX -= 16384;
		} 
		this.offsetY = extra & 16383;
		if(offsetY > 8191)
		{
		    offsetY -= 16384;
		} 
		break;
	} 
    } 
    
    /**
     * Interleaves the header entries into the frame data and widens
     * every frame by slotCount entries.
     */
    private void merge(int slotCount, int[] frameIds, int[] positions, int[] data,
	    int[] extra)
    {
	// The result holds every old entry plus one per header record.
	int[] newData = new int[frameData.length + frameIds.length];
	short[] newExtra = null;
	
	if(format >= 2)
	{
	    newExtra = new short[newData.length];
	} 
	
	int oldIndex = 0, headerIndex = 0, index = 0;
	
	int i = 0, headerPlaced = 0;
	
	int k;
	
	int offset, position;
	
	int length = newData.length;
	int frameDataLength = frameData.length;
	int frameIdsLength = frameIds.length;
	
	while(index < length)
	{
	    // decide whether the next entry comes from frameData (k != 0)
	    // or from the new header entries
	    if(oldIndex >= frameDataLength)
		k = 0;
	    else if(headerIndex >= frameIdsLength)
		k = 1;
	    else if(frameIds[headerIndex] > i)
		k = 1;
	    else if(frameIds[headerIndex] < i)
		k = 0;
	    else
	    {
		// offset counts the entries already written for frame i. A header record is inserted once
		// that count reaches its position; until then old entries go first. E.g. old A, B with a
		// record at position 1 gives A, record, B.
		offset = oldIndex - frameStart[i] + headerPlaced;
		position = positions[headerIndex];
		
		if(offset < position)
		{
		    k = 1;
		} else
		{
		    k = 0;
		    headerPlaced ++;
		} 
		
	    } 
	    
	    // take from frameData
	    if(k != 0)
	    {
		if(oldIndex < frameStart[i] + (frameLength[i] & 0xff))
		{
		    newData[index] = frameData[oldIndex];
		    if(format >= 2)
		    {
			newExtra[index] = frameExtras[oldIndex];
		    } 
		    oldIndex ++;
		    if(oldIndex >= frameStart[i] + (frameLength[i] & 0xff))
		    {
			i ++;
			headerPlaced = 0;
		    } 
		} else
		{
		    // Frame i has no old entries left, so move to the next frame and retry without
		    // writing.
		    i ++;
		    headerPlaced = 0;
		    continue;
		} 
		
	    } else
	    {
		// take from the new header entries
		newData[index] = data[headerIndex];
		if(format >= 2)
		{
		    newExtra[index] = (short) extra[headerIndex];
		} 
		headerIndex ++;
	    } 
	    index ++;
	} 
	
	frameData = newData;
	
	if(format >= 2)
	{
	    frameExtras = newExtra;
	} 
	
	// update frameStart
	int frameStartLength = frameStart.length;
	// Each frame gained slotCount header entries, so frame i shifts by i * slotCount. E.g. lengths
	// 3 and 2 with one slot give starts 0, 4 and lengths 4, 3.
	for(i = 0; i < frameStartLength; i ++)
	{
	    frameStart[i] += (i * slotCount);
	    frameLength[i] += slotCount;
	} 
    }
}
