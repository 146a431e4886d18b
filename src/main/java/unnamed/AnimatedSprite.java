/*
 * Loads a single PNG or JPEG image or an ImageSet sheet and draws its frames, handling anchors and
 * transforms. A packed-format sheet has its rectangles copied into a table of one long per frame
 * and is dropped, so later calls use images and frames. Any other sheet is kept, and each draw,
 * count and size query reads its frameInfo, which packs width into bits 10 to 19 and height into
 * bits 0 to 9. draw, drawAnchored and drawScaled all funnel into drawFrame.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite {

    /**
     * Non-null only for a sheet not in packed format; each draw and query branches on it to choose
     * between sheet lookup and the frame table.
     */
    public ImageSet sheet = null;

    /**
     * Holds at most four usable images, since a frame's image index is masked to two bits.
     */
    private Image[] images;
    private int frameCount;

    // each frame packs x, y, width and height into 16 bits apiece, highest first;
    // the top two bits of x select the image
    private long[] frames;

    /**
     * Only the first four bytes are checked, so data must hold at least four bytes; a sheet whose
     * packedFormat is set is copied into the frame table and sheet is dropped.
     */
    public AnimatedSprite(byte[] data) {
        // a plain PNG or JPEG image becomes a single frame
        if ((data[0] == (byte) 137 && data[1] == (byte) 'P' && data[2] == (byte) 'N' && data[3] == (byte) 'G') || (data[0] == (byte) 255 && data[1] == (byte) 0xD8 && data[2] == (byte) 255 && data[3] == (byte) 0xE0)) {
            Image img = Image.createImage(data, 0, data.length);
            // The whole image becomes frame 0 at origin 0,0 with the image's full width and
            // height.
            initFrames(img, img.getWidth(), img.getHeight(), 1, 1);
            return;
        }
        // Any other bytes are parsed as an ImageSet.
        sheet = new ImageSet(new ByteArrayInputStream(data));
        if (sheet.packedFormat) {
            loadFrom(sheet);
            sheet = null;
        }

    }

    private void initFrames(Image img, int rWidth, int rHeight, int cellW, int cellH) {
        images = new Image[]{img};
        frameCount = 1;

        frames = new long[frameCount];

        // Widened to long before shifting, because shifting an int by 32 or 48 would wrap and lose
        // the fields.
        long rW = rWidth;
        long rH = rHeight;
        for (int i = 0; i < frameCount; i++) {
            frames[i] = (0 * rW) << 48
                    | (i * rH) << 32
                    | rW << 16
                    | rH;
        }
    }

    public final void draw(Graphics g, int frame, int x, int y) {
        drawScaled(g, frame, x, y, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Passes the transform through but keeps a fixed top-left anchor.
     */
    public final void drawAnchored(Graphics g, int frame, int x, int y, int transform) {
        drawScaled(g, frame, x, y, transform, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawScaled(Graphics g, int frame, int x, int y, int transform, int anchor) {
        drawFrame(g, frame, x, y, -1, -1, transform, anchor);
    }

    /**
     * An anchorW or anchorH of -1 means use the frame's own width or height for anchoring; the drawn
     * region always keeps the frame's own size.
     */
    public final void drawFrame(Graphics g, int frame, int x, int y, int anchorW, int anchorH, int transform, int anchor) {
        // In the sheet branch, sizes repeat every frameInfo.length frames because the index wraps.
        // Any exception while drawing is swallowed and nothing is drawn.
        if (sheet != null) {
            try {
                Image img = (Image) sheet.frame(frame);
                // Example: an entry of (32 << 10) | 24 yields rW 32 and rH 24.
                int rW = (sheet.frameInfo[frame % sheet.frameInfo.length] >> 10) & 1023;
                int rH = sheet.frameInfo[frame % sheet.frameInfo.length] & 1023;
                if (transform < 4) {
                    // transforms below 4 keep width and height
                    if ((anchor & Graphics.HCENTER) > 0) {
                        // Example: rW 32 with HCENTER moves x left by 16, so the frame's middle
                        // sits on the given x.
                        x = x - (rW >> 1);
                    } else if ((anchor & Graphics.RIGHT) > 0) {
                        x = x - rW;
                    }
                    if ((anchor & Graphics.VCENTER) > 0) {
                        y = y - (rH >> 1);
                    } else if ((anchor & Graphics.BOTTOM) > 0) {
                        y = y - rH;
                    }
                } else {
                    // rotated transforms swap width and height
                    if ((anchor & Graphics.HCENTER) > 0) {
                        x = x - (rH >> 1);
                    } else if ((anchor & Graphics.RIGHT) > 0) {
                        x = x - rH;
                    }
                    if ((anchor & Graphics.VCENTER) > 0) {
                        y = y - (rW >> 1);
                    } else if ((anchor & Graphics.BOTTOM) > 0) {
                        y = y - rW;
                    }
                }
                // With no transform the whole image is drawn; otherwise only its rW by rH region
                // at 0,0 is drawn transformed.
                if (transform == 0) {
                    g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawRegion(img, 0, 0, rW, rH, transform, x, y, Graphics.TOP | Graphics.LEFT);
                }
            } catch (Exception e) {
            }
            return;
        }
        // This branch does not wrap the index, so frame must lie in 0 to frameCount - 1.
        long key = frames[frame];

        // The short cast keeps the top 16 bits; shifting right 14 and masking with 3 gives the
        // image index. Example: a top field of 0x4010 gives image 1 and rX 16.
        int imageIndex = ((short) (key >> 48) >> 14) & 3;

        int rX = 16383 & (short) (key >> 48);

        // Each cast picks one 16-bit field: bits 32 to 47 for y, 16 to 31 for width, 0 to 15 for
        // height.
        int rY = (short) (key >> 32);
        int rW = (short) (key >> 16);
        if (anchorW == -1) {
            anchorW = rW;
        }
        int rH = (short) key;
        if (anchorH == -1) {
            anchorH = rH;
        }

        if (transform < 4) {
            // transforms below 4 keep width and height
            if ((anchor & Graphics.HCENTER) > 0) {
                // Anchoring here uses anchorW and anchorH, which may differ from the size of the
                // drawn region.
                x = x - anchorW / 2;
            } else if ((anchor & Graphics.RIGHT) > 0) {
                x = x - anchorW;
            }
            if ((anchor & Graphics.VCENTER) > 0) {
                y = y - anchorH / 2;
            } else if ((anchor & Graphics.BOTTOM) > 0) {
                y = y - anchorH;
            }
        } else {
            // rotated transforms swap width and height
            if ((anchor & Graphics.HCENTER) > 0) {
                x = x - anchorH / 2;
            } else if ((anchor & Graphics.RIGHT) > 0) {
                x = x - anchorH;
            }
            if ((anchor & Graphics.VCENTER) > 0) {
                y = y - anchorW / 2;
            } else if ((anchor & Graphics.BOTTOM) > 0) {
                y = y - anchorW;
            }
        }

        // Drawn with a top-left anchor because x and y were already shifted for the requested
        // anchor.
        g.drawRegion(images[imageIndex], rX, rY, rW, rH, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final int getFrameCount() {
        if (sheet != null) {
            // Each frame size is counted once per palette.
            return sheet.frameInfo.length * sheet.palettes.length;
        }

        return frameCount;
    }

    public final int getFrameWidth(int frame) {
        // A negative frame reports 0 instead of indexing.
        if (frame < 0) {
            return 0;
        }
        if (sheet != null) {
            return ((sheet.frameInfo[frame % sheet.frameInfo.length] >> 10) & 1023);
        }

        // Masked with 0xffff, so the width is read as an unsigned 16-bit value.
        return (int) ((frames[frame] >> 16) & 0xffffL);
    }

    public final int getFrameHeight(int frame) {
        if (frame < 0) {
            return 0;
        }
        if (sheet != null) {
            return sheet.frameInfo[frame % sheet.frameInfo.length] & 1023;
        }

        return (int) (frames[frame] & 0xffffL);
    }

    /**
     * The set's images array is taken over as is rather than rebuilt.
     */
    private void loadFrom(ImageSet set) {
        images = set.images;
        int[] src = set.frameInfo;

        // Two ints per frame, so a trailing odd int is ignored. Example: 6 ints give 3 frames.
        frameCount = src.length >> 1;
        frames = new long[frameCount];

        // two ints per frame: x and y, then width and height
        for (int i = 0; i < frameCount; i++) {
            // Example: src[0] = 0x00100020 gives x 16 and y 32.
            long rX = (src[i << 1] >> 16) & 0xffff;
            long rY = (src[i << 1]) & 0xffff;
            long rW = (src[(i << 1) + 1] >> 16) & 0xffff;
            long rH = (src[(i << 1) + 1]) & 0xffff;


            frames[i] = (rX << 48)
                    | (rY << 32)
                    | (rW << 16)
                    | rH;
        }
    }
}
