/*
 * Loads a packed image set from a byte stream and turns it into LCDUI images. The first three
 * bytes pick the layout. PIM yields ready-made images assembled from per-image and shared bytes.
 * The other tags yield palettes plus indexed or ARGB frame data, which buildFrame expands into RGB
 * images kept in frameCache and served by frame. effectMode and effectValue must be set before the
 * frame call they should affect.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * 图像集，从*.pim格式的二进制数据中载入。<br>
 */
public final class ImageSet {
	/**调色板，每个颜色为一个ARGB格式的int数据：
	 * 第31-24位：	透明度值
	 * 第23-16位：	红色值,0-255
	 * 第15-8位：	绿色值,0-255
	 * 第7-0位：	蓝色值,0-255
	 */
	int[][] palettes;
	/**
	 * 图像帧数据 <br>
	 * 第30-28位： 格式标记 <br>
	 * 第27-20位： 所引用的调色板 <br>
	 * 第19-10位： 该区域图像宽度 <br>
	 * 第9-0位： 该区域图像高度 <br>
	 */
	int[] frameInfo;
	/**
	 * 每帧的调色板索引数据 <br>
	 */
	private byte[][] pixelData;
	private boolean trueColor;
	private int[][] argbFrames;
	private boolean hasEffect;
	/** 是否有压缩格式(PIM) */
	boolean packedFormat;
	private int indexBytes = 1;
	/** 压缩格式PIM下，完全图像序列缓存 */
	Image[] images;
	/**缓存数组，按 调色板*帧 保存构造时生成的图像。*/
	Object[] frameCache;
	/**效果编号 0:无效果，1:高光，2:阴影，3:颜色或运算，4:指定颜色透明，5:灰度*/
	public byte effectMode;
	/**效果参数*/
	public int effectValue;
	
	/**
	 * Reads the whole image set at construction. For non-PIM data every palette-by-frame image is
	 * built up front; the pixel and palette arrays are kept, so an effect set later rebuilds the
	 * next frame drawn (frame).
	 */
	public ImageSet(InputStream in ) {
		readHeader(new DataInputStream(in));
		if(packedFormat) return;
		// The slot for palette i and frame j is i * frameCount + j; with 3 frames, slot 7 is
		// palette 2, frame 1, which frame recovers by division and remainder.
		frameCache = new Object[palettes.length*frameInfo.length];
		for (int i = 0; i < palettes.length; i++)
			for (int j = 0; j < frameInfo.length; j++)
				frameCache[(i*frameInfo.length)+j] = buildFrame(i,j);
	}

	/** The image of a cache slot; a pending effect (natives 1287-1296) is applied to it first. */
	final Object frame(int slot) {
		if (hasEffect && effectMode != 0)
			frameCache[slot] = buildFrame(slot / frameInfo.length, slot % frameInfo.length);
		return frameCache[slot];
	}

	/**
	 * Clamps each channel to 0-255 before packing, so effect arithmetic can overshoot without
	 * spilling into a neighbouring channel.
	 */
	private static final int packArgb( int a, int r, int g, int b ) {
		a = a > 255 ? 255 : a;
		a = a < 0 ? 0 : a;
		r = r > 255 ? 255 : r;
		g = g > 255 ? 255 : g;
		b = b > 255 ? 255 : b;
		r = r < 0 ? 0 : r;
		g = g < 0 ? 0 : g;
		b = b < 0 ? 0 : b;
		return ( a << 24 ) | ( r << 16 ) | ( g << 8 ) | b;
	}
	private static final int[] unpackArgb(int i) {
		return new int[]{
			i>>>24,
			(i>>16) & 0x000000FF,
			(i>> 8) & 0x000000FF,
			i&0x000000FF
		};
	}
	
	private Object buildFrame(int paletteidx,int frameidx) {
		// Width and height come from bits 19-10 and 9-0, the layout written by readFrame and
		// readTrueColorFrames; the PIM layout differs. The palette bits are not read here;
		// paletteidx decides.
		int w = (frameInfo[frameidx] >> 10) & 0x000003FF;
		int h = frameInfo[frameidx] & 0x000003FF;
		//输出的argb像素数组
		int[] useCache=null;
		// True-colour frames are used as stored and skip effects; hasEffect is only set for the
		// PIE and PJE tags, which never set trueColor.
		if(trueColor) {
			useCache = argbFrames[frameidx];
		} else {
			useCache = new int[w*h];
			int[] usePalette = palettes[paletteidx];
			byte[] usePixels = pixelData[frameidx];
			if (hasEffect && effectMode!=0) {
				int[] srcPalette = usePalette;
				// Effects work on a copy, so the stored palette stays unchanged for later
				// rebuilds.
				usePalette = new int[srcPalette.length];
			
				for (int px=0; px < usePalette.length; px++) {
					switch (effectMode) {
					case 5:
						//灰度化
						int[] result = unpackArgb(srcPalette[px]);
						// Weighted luminance with each term truncated: (200,100,50) gives 59 + 58
						// + 5 = 122, and alpha is kept.
						int Y = (result[1] * 299 / 1000) + (result[2] * 587 / 1000)
								+ (result[3] * 114 / 1000);
						result[1] = Y;
						result[2] = Y;
						result[3] = Y;
						usePalette[px] = packArgb(result[0], result[1], result[2], result[3]);
						break;
					case 4:
						// Only an exact ARGB match becomes 0, fully transparent.
						if( srcPalette[px]==effectValue) {
							usePalette[px]=0;
						} else {
							usePalette[px]=srcPalette[px];
						}
						break;
					case 3:
						//颜色或运算
						usePalette[px] = srcPalette[px] | (effectValue);
						break;
					case 1:
						//高光效果
						result = unpackArgb(srcPalette[px]);
						// Adds 3 * effectValue to each colour channel; effectValue 10 lifts 240 to
						// 270, which packArgb clamps to 255.
						result[1] += (3 * effectValue);
						result[2] += (3 * effectValue);
						result[3] += (3 * effectValue);
						usePalette[px] = packArgb(result[0], result[1], result[2], result[3]);
						break;
					case 2:
						//阴影效果
						result = unpackArgb(srcPalette[px]);
						result[1] -= (3 * effectValue);
						result[2] -= (3 * effectValue);
						result[3] -= (3 * effectValue);
						usePalette[px] = packArgb(result[0], result[1], result[2], result[3]);
						break;
					}
				}// 效果产生
				// The effect is reset after one frame, so only the next frame built (frame) gets it.
				effectMode = 0;
			}
			//设置象素值
			int px = 0;
			for (int y=0; y<h; ++y) {
				for (int x=0; x<w; ++x) {
					// One index byte per pixel, or two big-endian bytes, where 0x01, 0x02 selects
					// palette entry 258.
					if (indexBytes==1) {
						useCache[px] = usePalette[usePixels[px] & 0x000000FF];
						px++;
					} else {
						int v1 = (usePixels[px<<1] & 0x000000FF) << 8;
						int v2 = usePixels[(px<<1)+1] & 0x000000FF;
						useCache[px] = usePalette[v1|v2];
						px++;
					}
				}
			}
		}
		return Image.createRGBImage(useCache, w, h, true);
	}

	private void readHeader(DataInputStream in) {
		try {
			char[] identity = new char[3];
			for(int i = 0;i < 3;i++)
				identity[i] = (char)in.read();
			String magic = new String(identity);
			if("PIM".equals(magic)) {
				packedFormat = true;
				hasEffect=false;
				// The frame table is Base64 text behind a two-byte length; each entry fills two
				// ints, packed x/y and then width << 16 | height.
				byte[] data = new byte[in.readUnsignedShort()];
				in.readFully(data);
				DataInputStream header = new DataInputStream(new ByteArrayInputStream(Base64Codec.decode(data)));
				//一字节：条目数，每个条目在frameInfo中占两个int
				int entryCount = header.readUnsignedByte();
				frameInfo = new int[entryCount<<1];
				for(int i=0; i<entryCount; i++) {
					int x = header.readUnsignedShort();
					int xy = x<<16 | header.readUnsignedShort();
					int w = header.readUnsignedByte();
					int h = header.readUnsignedByte();
					frameInfo[i<<1] = xy;
					frameInfo[(i<<1)+1] = w<<16 | h;
				}
				header.close();
				
				// 接下来将读取Image对象，分为两个部分，一部分是公共数据，另一部分是具体数据。
				// 先读出图片的数目
				int size = in.readByte()&0xFF;
				//读取公共头信息
				int commonSize = (in.readShort() & 0xFFFF);
				byte[] commonData = new byte[commonSize];
				in.readFully(commonData);
				images = new Image[size];
				// Each image's bytes are its first 33 bytes, then the shared block, then its
				// remaining myHeadLen - 33 bytes; myHeadLen 100 with 50 shared bytes gives 150
				// bytes, with the shared block at 33-82.
				for(int i = 0;i < size;i++) {
					int myHeadLen = (in.readShort() & 0xFFFF);
					byte[] datas = new byte[myHeadLen + commonData.length];
					in.readFully(datas, 0, 33); // png头
					System.arraycopy(commonData, 0, datas, 33, commonData.length);// 公共头
					
					in.readFully(datas,33+commonData.length, myHeadLen-33);// 图片头
					images[i] = Image.createImage(datas, 0, datas.length);
				}
				return;
			}
			
			packedFormat =false;
			// PJP and PJE use two index bytes per pixel, PTP and PTJ are true colour with four
			// bytes per pixel, and only PIE and PJE allow effects.
			hasEffect = "PIE".equals(magic) || "PJE".equals(magic);
			if("PJP".equals(magic) || "PJE".equals(magic)) indexBytes=2;
			else indexBytes=1;
			if("PTP".equals(magic) || "PTJ".equals(magic)) {
				trueColor=true;
				indexBytes=4;
			}
			//获取调色板数目
			int paletteCount = in.readByte() & 0x000000FF;
			if ( trueColor ) {
				// True colour keeps one empty palette, so the constructor still builds one image
				// per frame.
				palettes = new int[1][0];
			} else {
				palettes = new int[paletteCount][];
				for(int i=0; i<palettes.length; i++) {
					palettes[i] = readIntArray(in);
				}
			}
			if("PTJ".equals(magic)) {
				readTrueColorFrames(in);
				return;
			}
			int frames = in.readByte() & 0x000000FF;
			// A count byte of 255 means a 16-bit frame count follows.
			if (frames==255) {
				frames = in.readShort();
			}
			frameInfo = new int[frames];
			if ( trueColor ) {
				argbFrames = new int[frames][];
			} else {
				pixelData = new byte[frames][];
			}
			
			for(int i=0; i<frames; i++) {
				readFrame(in,i);
			}
		} catch(Throwable e) {
			// Checked and unchecked errors alike leave the constructor unchanged through rethrow.
			throw rethrow(e);
		}
	}

	private void readTrueColorFrames( DataInputStream in ) {
		try {
			in.read();
			//可取1，2，4，8
			int alphaBits = in.read();
			in.read();
			//帧总数
			short frames = in.readShort();
			//截取原图的左上角坐标和帧的宽高
			int[] frame_x = new int[frames];
			int[] frame_y = new int[frames];
			int[] frame_w = new int[frames];
			int[] frame_h = new int[frames];
			frameInfo = new int[frames];
			for(int f=0; f<frames; ++f) {
				frame_x[f] = in.readShort() & 0xFFFF;
				frame_y[f] = in.readShort() & 0xFFFF;
				frame_w[f] = in.readShort() & 0xFFFF;
				frame_h[f] = in.readShort() & 0xFFFF;
				frameInfo[f] = (frame_w[f]&0x03FF)<<10 | frame_h[f]&0x03FF;
			}
			in.readShort();
			in.readShort();
			//读取经编码的alpha数据及其宽高
			byte[] alphaData = new byte[in.readInt()];
			int alphaWidth	= in.readShort() & 0xFFFF;
			int alphaHeight = in.readShort() & 0xFFFF;
			in.readFully(alphaData);
			alphaData = Base64Codec.decode(alphaData);
			// The decoded alpha map must hold exactly alphaWidth * alphaHeight bytes; alphaWidth
			// serves as the row stride in bytes at every bit depth.
			if (alphaData.length!=alphaWidth*alphaHeight) {
				throw new IllegalArgumentException("file corrupt");
			}
			//将PNG image bin-array载入
			byte[] dataPng = new byte[in.readInt()];
			in.readFully(dataPng);
			Image img = Image.createImage(dataPng, 0, dataPng.length);
			int offset=0;
			argbFrames = new int[frames][];
			for(int f=0; f<frames; ++f) {
				//将每帧的rgb与alpha数据合并
				int x1 = frame_x[f];
				int y1 = frame_y[f];
				int w  = frame_w[f];
				int h	= frame_h[f];
				int[] argb = new int[w*h];
				if (img!=null) img.getRGB(argb, 0, w, x1,y1, w,h);
				offset=0;
				for(int y=y1, y2=y1+h; y<y2; ++y) {
					// Alpha is indexed by the pixel's position in the whole source image, not in
					// the frame, so all frames share one alpha map.
					int yself = y * alphaWidth;
					for(int x=x1, x2=x1+w; x<x2; ++x) {
						//去掉原有alpha
						argb[offset] = argb[offset] & 0x00FFFFFF;
						//合并alpha到高8位
						byte alpha=0x00;
						if (alphaBits==8) {
							alpha = alphaData[yself+x];
						} else
						if (alphaBits==4) {
							int m = x & 0x01;
							int p = x >>> 1;
							int d = alphaData[yself+p];	//取第p个字节为d
							// Even x takes the high nibble and odd x the low one, then the nibble
							// is repeated, so 0x3C at odd x gives 0xC0 | 0x0C = 0xCC.
							d = (d << (m<<2)) & 0xf0;   //1. 取出该象素的4位alpha
							d = d | (d>>4);     //2. 扩展为8位
							alpha = (byte)d;
						} else
						if (alphaBits==2) {
							int m = x & 0x03;
							int p = x >>> 2;
							int d = alphaData[yself+p];
							// Pixel m of four takes bits 7-6 after shifting by 2*m, then the pair
							// is repeated, so binary 10 becomes 0xAA.
							d = (d << (m<<1)) & 0xc0;
							d = d | (d >> 2);
							d = d | (d >> 4);
							alpha = (byte)d;
						} else
						if (alphaBits==1) {
							int m = x & 0x07;
							int p = x >>> 3;
							int d = alphaData[yself+p];
							d = (d << m) & 0x80;
							if (d==0x80) alpha = (byte)0xff;
						} else {
							throw new IllegalArgumentException("invalid alpha bits: " + alphaBits);
						}
						// The byte is sign-extended, but the shift by 24 drops the extra bits, so
						// 0xCC yields 0xCC000000.
						argb[offset] = argb[offset] | (alpha<<24);
						offset++;
					}
				}
				argbFrames[f] = argb;
			}
		} catch(Throwable err) {
			throw rethrow(err);
		}
	}
	
	/**
	 * Reads a count, skips four bytes, then reads that many big-endian ints.
	 */
	private static int[] readIntArray(DataInputStream in ) throws IOException {
		int len = in.readInt();
		int[] ret = new int[len];
		in.skipBytes(4);
		for(int i=0; i<ret.length; i++) {
			ret[i] = in.readInt();
		}
		return ret;
	}
	
	private void readFrame(DataInputStream in, int idx) throws IOException {
		int l = in.readInt();
		// The declared length less 6 is the size of the Base64 payload read below.
		l -= 6;
		in.readFully(new byte[4]);
		byte format = in.readByte();
		byte paletteIndex = in.readByte();
		short w = in.readShort();
		short h = in.readShort();
		
		byte flag = in.readByte();
		if(flag==1){
			in.readInt();
		}
		
		byte[] data = new byte[l];
		in.readFully(data);
		data = Base64Codec.decode(data);
		if ( trueColor ) {
			argbFrames[idx] = new int[data.length/4];
			for(int i=0; i<data.length; i+=4) {
				argbFrames[idx][i/4] = ByteReader.readInt(data, i);
			}
		} else {
			pixelData[idx] = data;
		}

		// Width and height keep only 10 bits each, so sizes of 1024 or more wrap; format keeps 3
		// bits.
		frameInfo[idx] = (format&7)<<28 | (paletteIndex&0xFF) << 20 |
		                (w&0x03FF) << 10 | h&0x03FF;
	}

	/** 将受检异常原样抛出，而无需在方法上声明 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Erasure makes the cast a no-op, so the original throwable is thrown; the
		// RuntimeException return type only lets callers write throw rethrow(e).
		throw (T) thrown;
	}

}
