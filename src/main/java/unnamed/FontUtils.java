package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Static utility class for text rendering, string measurement,
 * number rendering, UI decorations (bevel boxes, nested rects),
 * and tile-grid drawing.
 */
public class FontUtils {

    /**
     * The small plain system font; every width and height measured in this
     * class comes from it.
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int fontHeight = font.getHeight();
    private static int counter = 0;
    /**
     * Starts equal to fontHeight; drawRichLines centres glyph text on y + lineHeight / 2, so
     * changing this shifts those glyphs vertically.
     */
    public static int lineHeight = fontHeight;

    /** Scratch buffer for drawRGB-based color fills. */
    private static int[] rowBuffer;

    public static Graphics sharedGraphics;

    static {
        // Measures one wide glyph once when the class loads; the width is thrown away.
        font.stringWidth("\u56fd");  // result unused
    }

    /**
     * Maps an orientation index 0-7 to its paired counterpart
     * (0 and 2, 1 and 3, 4 and 5, 6 and 7). Other values are
     * returned unchanged.
     */
    public static int flipDirection(int direction) {
        int result = direction;
        switch (direction) {
        case 0:
            result = 2;
            break;
        case 1:
            result = 3;
            break;
        case 2:
            result = 0;
            break;
        case 3:
            result = 1;
            break;
        case 4:
            result = 5;
            break;
        case 5:
            result = 4;
            break;
        case 6:
            result = 7;
            break;
        case 7:
            result = 6;
            break;
        }
        return result;
    }

    /**
     * Fill a rectangle on the graphics with an ARGB color.
     * If opaque, uses setColor+fillRect. Otherwise, builds a
     * color row buffer and draws it via drawRGB.
     */
    public static void fillArgbRect(Graphics g, int argb, int x, int y, int w, int h) {
        // Keeps only the top alpha byte; for any alpha of 128 or more this is negative as an int,
        // so the opaque test compares against -16777216 (0xFF000000), not 255 << 24 as a positive
        // value.
        int alpha = argb & ~0xffffff;
        if (alpha == 0) return;       // fully transparent
        if (alpha == -16777216) {      // fully opaque (A=255)
            g.setColor(argb & 0xffffff);
            g.fillRect(x, y, w, h);
            return;
        }

        // Needs alpha blending - check if buffer is reusable.
        boolean needsRebuild = false;
        // The buffer holds a single row of w pixels, reused while the width and color stay the
        // same; drawRGB is passed scanlength 0, so that one row is repeated for all h rows.
        if (rowBuffer == null || w != rowBuffer.length || w == 0 || argb != rowBuffer[0]) {
            needsRebuild = true;
        }

        if (needsRebuild) {
            rowBuffer = new int[w];
            for (int i = 0; i < w; i++) {
                rowBuffer[i] = argb;
            }
        }

        // With processAlpha true the alpha byte is blended; for example 0x80000000 darkens the
        // area by about half.
        g.drawRGB(rowBuffer, 0, 0, x, y, w, h, true);
    }

    /** Returns the standard font height. */
    public static int getFontHeight() {
        return font.getHeight();
    }

    /**
     * Returns the font height plus the extra room taken by the current
     * text outline style (GameConfig.outlineStyle): levels 0 and 1 -> +2,
     * level 2 -> +1, otherwise +0.
     */
    public static int getAdjustedHeight() {
        // Must add the same extra pixels that drawShadowText draws for each level, or boxes sized
        // with this height will clip the outline.
        int h = font.getHeight();
        switch (GameConfig.outlineStyle) {
        case 0:
        case 1:
            return h + 2;
        case 2:
            return h + 1;
        default:
            return h;
        }
    }

    /**
     * Measures the pixel width of a string at the standard font size.
     * Returns 0 if str is null.
     */
    public static int getStringWidth(String str) {
        if (str == null) return 0;
        return font.stringWidth(str);
    }

    /**
     * Measures the pixel width of a string plus the extra room taken by
     * the current text outline style: levels 0 and 1 -> +2,
     * level 2 -> +1, otherwise +0. Returns 0 if str is null.
     */
    public static int getAdjustedStringWidth(String str) {
        if (str == null) return 0;
        // For level 0 a 40px string measures 42, the two extra pixels being the outline drawn at
        // +2 offsets.
        int w = font.stringWidth(str);
        switch (GameConfig.outlineStyle) {
        case 0:
        case 1:
            return w + 2;
        case 2:
            return w + 1;
        default:
            return w;
        }
    }

    /**
     * Draws an outlined string aligned within a bounding box,
     * using Graphics anchor values for horizontal and vertical
     * alignment.
     */
    public static void drawAlignedString(
            Graphics g, String str, Rect2 box,
            int color, int shadowColor,
            int horizAnchor, int vertAnchor) {
        alignInBox(box, str, false, horizAnchor, vertAnchor);
        // The outline color is shadowColor; text is always drawn with anchor 0, because
        // alignInBox has already moved the box.
        drawShadowText(g, str, box.left, box.top, color, shadowColor, 0);
    }

    /**
     * Draws text with an outline (levels 0 and 1) or a drop shadow
     * (level 2) in shadowColor, depending on GameConfig.outlineStyle.
     * The text itself is drawn in textColor.
     */
    public static void drawShadowText(
            Graphics g, String str,
            int screenX, int screenY,
            int textColor, int shadowColor, int anchor) {
        // Order matters: the outline copies are drawn first and the text last, so it sits on top.
        // Levels 0 and 1 place the text at +1,+1 inside the outline; level 2 places it at the
        // origin with the shadow at +1,+1. Any other level draws plain text at +1,+1.
        switch (GameConfig.outlineStyle) {
        case 0:
            g.setColor(shadowColor);
            drawText(g, str, screenX + 2, screenY, anchor);
            drawText(g, str, screenX, screenY + 2, anchor);
            drawText(g, str, screenX, screenY, anchor);
            drawText(g, str, screenX + 2, screenY + 2, anchor);
            drawText(g, str, screenX + 1, screenY, anchor);
            drawText(g, str, screenX + 1, screenY + 2, anchor);
            drawText(g, str, screenX, screenY + 1, anchor);
            drawText(g, str, screenX + 2, screenY + 1, anchor);
            break;
        case 1:
            g.setColor(shadowColor);
            drawText(g, str, screenX + 1, screenY, anchor);
            drawText(g, str, screenX + 1, screenY + 2, anchor);
            drawText(g, str, screenX, screenY + 1, anchor);
            drawText(g, str, screenX + 2, screenY + 1, anchor);
            break;
        case 2:
            g.setColor(shadowColor);
            drawText(g, str, screenX + 1, screenY + 1, anchor);
            g.setColor(textColor);
            drawText(g, str, screenX, screenY, anchor);
            return;
        }
        // Text centred inside the outline
        g.setColor(textColor);
        drawText(g, str, screenX + 1, screenY + 1, anchor);
    }

    /** Thin wrapper around Graphics.drawString with an anchor. */
    public static void drawText(Graphics g, String str, int x, int y, int anchor) {
        g.drawString(str, x, y, anchor);
    }

    /**
     * Draws a single-line string aligned within a bounding box
     * using Graphics anchor values.
     */
    public static void drawTextInBox(Graphics g, String str, Rect2 box, int horizAnchor, int vertAnchor) {
        // alignInBox changes box.left and box.top in place, so the caller's Rect2 keeps the
        // shifted position; don't pass the same box twice.
        alignInBox(box, str, false, horizAnchor, vertAnchor);
        g.drawString(str, box.left, box.top, 0);
    }

    /**
     * Shifts the box position so that a single-line string is aligned
     * horizontally and vertically within the box. Does nothing for a
     * null or empty string. The multiLine flag is not used.
     */
    private static void alignInBox(
            Rect2 box, String str, boolean multiLine,
            int horizAnchor, int vertAnchor) {
        if (str == null || str.length() <= 0) return;

        int strWidth = 0;
        int strHeight = 0;
        strWidth = font.stringWidth(str);
        strHeight = font.getHeight();

        // Horizontal alignment
        switch (horizAnchor) {
        case Graphics.HCENTER:
            // Integer division rounds toward zero, so a string wider than the box gets a negative
            // shift and starts left of the box.
            box.left += (box.width - strWidth) / 2;
            break;
        case Graphics.RIGHT:
            box.left += box.width - strWidth;
            break;
        }

        // Vertical alignment
        switch (vertAnchor) {
        case Graphics.VCENTER:
            box.top += (box.height - strHeight) / 2;
            break;
        // TOP returns early; this is only safe while vertical alignment is the last step of the
        // method.
        case Graphics.TOP:
            // Already at the top
            return;
        case Graphics.BOTTOM:
            box.top += box.height - strHeight;
            break;
        }
    }

    /**
     * Draws a bevel box at the given position and size: a filled
     * background and four nested outlines, using a fixed set of
     * 5 colors.
     */
    public static void drawBevelBox(Graphics g, int x, int y, int w, int h) {
        int lineWidth = 0;
        int fillStyle = 0;

        // Color table (5 entries):
        //   0: background fill
        //   1: outermost border
        //   2: second border
        //   3: third border
        //   4: innermost border
        int[] bevelColors = {
            0xF9D597, 0xC07425, 0xE2A45C, 0xE3B366, 0xE8C590
        };

        // 1. Filled background
        g.setColor(bevelColors[0]);
        // The fill covers w by h, while drawRect spans w+1 by h+1 pixels, so the outer border
        // reaches one pixel beyond the fill on the right and bottom.
        g.fillRect(x, y, w, h);

        // 2. Outermost border
        g.setColor(bevelColors[1]);
        g.drawRect(x, y, w, h);

        // 3. Second border (inset 1px)
        g.setColor(bevelColors[2]);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);

        // 4. Third border (inset 2px)
        g.setColor(bevelColors[3]);
        g.drawRect(x + 2, y + 2, w - 4, h - 4);

        // 5. Innermost border (inset 3px)
        g.setColor(bevelColors[4]);
        g.drawRect(x + 3, y + 3, w - 6, h - 6);
    }

    /**
     * Draws concentric 1px rectangle outlines, each inset by one pixel,
     * one per color.
     * If fill is true, first fills the rect with colors[0] and starts
     * the outlines from colors[1].
     */
    public static void drawNestedRects(
            Graphics g, int x, int y, int w, int h, int[] colors, boolean fill) {
        int i;
        int nRects = colors.length;
        int startIndex = 0;

        // Optional background fill (first color, one pixel smaller)
        if (fill) {
            g.setColor(colors[0]);
            // Filled one pixel smaller so the fill matches the w-1 by h-1 span of the outer
            // outline (drawRect covers width+1 pixels).
            g.fillRect(x, y, w - 1, h - 1);
            startIndex = 1;
        }

        // Draw rectangle outlines, moving inwards
        int curX = x - 1;
        int curY = y - 1;
        int curW = w + 1;
        int curH = h + 1;

        // When fill is true, colors[0] is used only for the fill and the outlines start from
        // colors[1]. With many colors, curW and curH become negative and nothing more is drawn.
        for (i = startIndex; i < nRects; i++) {
            curX++;
            curY++;
            curW -= 2;
            curH -= 2;
            g.setColor(colors[i]);
            g.drawRect(curX, curY, curW, curH);
        }
    }

    /**
     * Draws a sprite frame in the corners of a rectangle selected by the
     * corners bit mask (1: top left, 2: top right, 4: bottom left,
     * 8: bottom right), with a different orientation per corner.
     */
    public static void drawCorners(
            Graphics g, int x, int y, int w, int h,
            AnimatedSprite sprite, int frame, int corners) {
        int frameW = sprite.getFrameWidth(frame);
        int frameH = sprite.getFrameHeight(frame);
        if ((corners & 1) != 0) {
            // The last argument is the orientation passed to drawAnchored; each corner uses its
            // own value (0, 2, 1, 3) so one frame can serve all four corners.
            sprite.drawAnchored(g, frame, x, y, 0);
        }
        if ((corners & 2) != 0) {
            // Right-side corners are offset by the frame width; this assumes the chosen
            // orientation does not swap width and height.
            sprite.drawAnchored(g, frame, x + w - frameW, y, 2);
        }
        if ((corners & 4) != 0) {
            sprite.drawAnchored(g, frame, x, y + h - frameH, 1);
        }
        if ((corners & 8) != 0) {
            sprite.drawAnchored(g, frame, x + w - frameW, y + h - frameH, 3);
        }
    }

    /**
     * Draws a horizontal row of AnimatedSprite tiles across the full width.
     * Repeats the tile to fill the specified pixel width, accounting
     * for the tile's frame dimensions and orientation.
     */
    public static void drawTileRow(
            Graphics g, int x, int y, int rowWidth,
            AnimatedSprite pat, int tileIndex, int transform) {
        // Save current clip rectangle
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();

        int tileW = pat.getFrameWidth(tileIndex);
        int tileH = pat.getFrameHeight(tileIndex);

        // Orientations 4-7 swap width and height
        switch (transform) {
        case 4:
        case 5:
        case 6:
        case 7:
            int tmp = tileW;
            tileW = tileH;
            tileH = tmp;
            break;
        }

        // Number of tiles needed to fill the width
        int numTiles = rowWidth / tileW;
        // Rounds up so the last partial tile is drawn; the clip then cuts it at rowWidth. A zero
        // tile width would throw ArithmeticException.
        if (rowWidth % tileW > 0) numTiles++;

        // clipRect intersects with the current clip, so drawing never goes outside the caller's
        // area; the clip saved above is restored at the end.
        g.clipRect(x, y, rowWidth, tileH);

        int curX = x;
        for (int i = 0; i < numTiles; i++) {
            pat.drawAnchored(g, tileIndex, curX, y, transform);
            curX += tileW;
        }

        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    /**
     * Draws a vertical column of AnimatedSprite tiles down the full height.
     * Repeats the tile to fill the specified pixel height, accounting
     * for the tile's frame dimensions (swapped for orientations 4-7).
     */
    public static void drawTileColumn(
            Graphics g, int x, int y, int colHeight,
            AnimatedSprite pat, int tileIndex, int transform) {
        // Save current clip rectangle
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();

        int tileW = 0;
        int tileH = 0;

        // Determine effective dimensions based on orientation
        switch (transform) {
        case 0:
        case 1:
        case 2:
        case 3:
            tileW = pat.getFrameWidth(tileIndex);
            tileH = pat.getFrameHeight(tileIndex);
            break;
        case 4:
        case 5:
        case 6:
        case 7:
            tileW = pat.getFrameHeight(tileIndex);
            tileH = pat.getFrameWidth(tileIndex);
            break;
        }

        // Number of tiles needed to fill the height
        int numTiles = colHeight / tileH;
        if (colHeight % tileH > 0) numTiles++;

        // The clip width is one tile wide.
        g.clipRect(x, y, tileW, colHeight);

        int curY = y;
        for (int i = 0; i < numTiles; i++) {
            pat.drawAnchored(g, tileIndex, x, curY, transform);
            curY += tileH;
        }

        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    /**
     * Draws a 2D grid of AnimatedSprite tiles filling a rectangle.
     * Tiles tile both horizontally and vertically to fill
     * the target area.
     */
    public static void drawTileGrid(
            Graphics g, int x, int y, int gw, int gh,
            AnimatedSprite pat, int tileIndex, int transform) {
        // Save current clip rectangle
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();

        // As in the row and column versions, orientations 4-7 swap width and height.
        int tileW = pat.getFrameWidth(tileIndex);
        int tileH = pat.getFrameHeight(tileIndex);
        if (transform >= 4 && transform <= 7) {
            int tmp = tileW;
            tileW = tileH;
            tileH = tmp;
        }

        // Grid dimensions (tiles needed in each direction)
        int gridCols = gw / tileW;
        if (gw % tileW > 0) gridCols++;

        int gridRows = gh / tileH;
        if (gh % tileH > 0) gridRows++;

        // The clip trims the last partial row and column.
        g.clipRect(x, y, gw, gh);

        int curY = y;
        for (int rowIdx = 0; rowIdx < gridRows; rowIdx++) {
            int curX = x;
            for (int colIdx = 0; colIdx < gridCols; colIdx++) {
                pat.drawAnchored(g, tileIndex, curX, curY, transform);
                curX += tileW;
            }
            curY += tileH;
        }

        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    /** Draws a sprite frame at x, centred vertically in a band of the given height below y. */
    public static void drawCenteredFrame(Graphics g, int x, int y, int height, AnimatedSprite sprite, int frame, int transform) {
        sprite.drawAnchored(g, frame, x, y + (height - sprite.getFrameHeight(frame)) / 2, transform);
    }

    /** Draws a sprite frame from y so that it ends at x + width. */
    public static void drawRightAlignedFrame(Graphics g, int x, int y, int width, AnimatedSprite sprite, int frame, int transform) {
        sprite.drawAnchored(g, frame, x + width - sprite.getFrameWidth(frame), y, transform);
    }

    /**
     * Draws an integer with digit glyphs from GameConfig.glyphSprite, left to
     * right starting at the given position. The glyphOffset value is added
     * to each glyph index.
     */
    public static void drawNumber(
            Graphics g, int number, int x, int y, int glyphOffset, boolean showSign) {
        // Glyph values run 0-9 for digits, 10 for '+' and 11 for '-'; glyphOffset moves the whole
        // set to another glyph strip.
        int[] digits = toDigitArray(number, showSign);
        int accumulated = x;

        for (int i = 0; i < digits.length; i++) {
            int glyphIndex = digits[i] + glyphOffset;
            GameConfig.glyphSprite.draw(g, glyphIndex, accumulated, y);
            // The step is the width of each glyph itself, so proportional digit widths are
            // handled.
            accumulated += GameConfig.glyphSprite.getFrameWidth(glyphIndex);
        }
    }

    /**
     * Draws a string using sprite glyphs (number digits and symbols:
     * 0-9, '+', '-', '/', '(', ')', '%'). Supports alignment.
     * Nothing is drawn when g is null, but the width is still measured.
     *
     * Returns the total pixel advance width.
     */
    public static int drawGlyphString(
        Graphics g, AnimatedSprite sprite, int frame, String str,
        int x, int y, int spacing, int align) {
        // str must not be null; only a null sprite is guarded.
        if (sprite == null) return 0;

        int frameW = sprite.getFrameWidth(frame);
        int frameH = sprite.getFrameHeight(frame);
        // Alignment assumes every glyph is frameW wide and ignores spacing, so with nonzero
        // spacing a centred string ends up slightly off centre.
        int totalW = str.length() * frameW;

        // Alignment: HCENTER=1, VCENTER=2, RIGHT=8, BOTTOM=32
        if ((align & Graphics.HCENTER) > 0) {
            x -= totalW / 2;
        } else if ((align & Graphics.RIGHT) > 0) {
            x -= totalW;
        }
        if ((align & Graphics.VCENTER) > 0) {
            y -= frameH / 2;
        } else if ((align & Graphics.BOTTOM) > 0) {
            y -= frameH;
        }

        int totalAdvance = 0;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            int glyphIdx = -1;
            if (c >= '0' && c <= '9') {
                glyphIdx = c - '0';
            } else if (c == '+') {
                glyphIdx = 10;
            } else if (c == '-') {
                glyphIdx = 11;
            } else if (c == '/') {
                glyphIdx = 12;
            } else if (c == '(') {
                glyphIdx = 13;
            } else if (c == ')') {
                glyphIdx = 14;
            } else if (c == '%') {
                // Any other character keeps index -1; it is not drawn but still advances.
                glyphIdx = 15;
            }

            // Passing g as null lets callers measure the advance without drawing.
            if (g != null && glyphIdx >= 0) {
                sprite.draw(g, frame + glyphIdx, x, y);
            }
            x += frameW + spacing;
            totalAdvance += frameW + spacing;
        }
        return totalAdvance;
    }

    /**
     * Splits the string into styled segments with StringUtil and
     * draws them. Returns the x position after the last segment.
     */
    public static int drawWrappedText(
            Graphics g, String str, int x, int y,
            int color, int shadowColor, boolean highlightAll, int anchor) {
        // 100000 is a width limit large enough that StringUtil does not wrap; the segments are
        // drawn on a single line.
        Vector lines = StringUtil.split(str, 100000, font, true);
        return drawRichLines(g, lines, x, y, color, shadowColor, highlightAll, anchor);
    }

    /**
     * Draws styled text split with a specific font. The anchor argument
     * is ignored; 20 (TOP | LEFT) is used instead.
     */
    public static int drawWrappedTextFont(
            Graphics g, String str, int x, int y,
            int color, int shadowColor, boolean highlightAll, int anchor, Font font) {
        Vector lines = StringUtil.split(str, 100000, font, true);
        return drawRichLines(g, lines, x, y, color, shadowColor, highlightAll, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws text segments left to right with per-segment color,
     * inline sprite frames, outlined text and underlines. Text inside
     * <i>...</i> is drawn with sprite glyphs.
     * Returns the x position after the last segment.
     */
    private static int drawRichLines(
            Graphics g, Vector lines, int x,
            int startY, int defaultColor,
            int shadowColor, boolean highlightAll, int anchor) {
        int y = startY;
        Font f = FontUtils.font;
        int w = lines.size();
        boolean defaultHighlight = highlightAll;
        for (int i = 0; i < w; i++) {
            // Segment layout used here: [1] a color Integer, where -1 means image; [2] text or
            // sprite; [4] sprite frame; [5] outline mode, 1 meaning off and 2 meaning on; [6] "u"
            // meaning underline.
            Object[] line = (Object[]) lines.elementAt(i);
            int lineColor = defaultColor;

            // Handle color-tagged images
            if (line[1] != null) {
                int color = ((Integer) line[1]).intValue();
                if (color == -1) {
                    // Draw image segment
                    if (g != null) {
                        ((AnimatedSprite) line[2]).drawScaled(
                            g, ((Integer) line[4]).intValue(),
                            x, y + f.getHeight() / 2, 0, Graphics.VCENTER | Graphics.LEFT);
                    }
                    // Images advance x by their frame width and skip all text handling.
                    x += ((AnimatedSprite) line[2]).getFrameWidth(((Integer) line[4]).intValue());
                    continue;
                }
                lineColor = color;
            }

            String displayText = (String) line[2];

            // Handle underlines
            if (line.length > 6 && line[6] != null && line[6].equals("u")) {
                Vector vec = new Vector();
                vec.addElement(line);
                // drawUnderlines does not advance x for text, so this assignment leaves x
                // unchanged for a text segment.
                x = drawUnderlines(g, vec, x, startY, lineColor, anchor);
            }

            // Determine if this line should be outlined
            boolean shouldHighlight;
            if (line[5] != null && ((Integer) line[5]).intValue() == 1) {
                shouldHighlight = false;
            } else if (line[5] != null && ((Integer) line[5]).intValue() == 2) {
                shouldHighlight = true;
            } else {
                shouldHighlight = defaultHighlight;
            }

            // Check for <i> tags
            String italicText = null;
            int openIdx = displayText.indexOf("<i>");
            int closeIdx = displayText.indexOf("</i>");
            if (openIdx != -1 && closeIdx != -1) {
                // Only the text between the first <i> and </i> is drawn; any text before or after
                // the tags is dropped. If </i> comes before <i>, substring throws.
                italicText = displayText.substring(openIdx + 3, closeIdx);
            }

            if (italicText == null) {
                // Normal text
                if (g != null) {
                    if (shouldHighlight) {
                        drawShadowText(g, displayText, x, y, lineColor, shadowColor, anchor);
                    } else {
                        g.setColor(lineColor);
                        g.drawString(displayText, x, y, anchor);
                    }
                }
                // Advances by the plain width even for outlined text, so the outline's extra
                // pixels overlap the next segment.
                x += FontUtils.font.stringWidth(displayText);
            } else {
                // Tagged text, drawn with sprite glyphs
                x += drawGlyphString(
                    g, GameConfig.glyphSprite, GameConfig.glyphFrame, italicText,
                    x, y + lineHeight / 2,
                    0, Graphics.LEFT | Graphics.VCENTER) + 2;
            }
        }
        return x;
    }

    /**
     * Draws underline decorations on text segments: a 1px line three
     * pixels above the bottom of the font height, in the segment color.
     * Image segments are drawn and advance x; text segments do not.
     */
    private static int drawUnderlines(
            Graphics g, Vector lines, int x,
            int startY, int defaultColor, int anchor) {
        int y = startY;
        int count = lines.size();

        for (int i = 0; i < count; i++) {
            Object[] line = (Object[]) lines.elementAt(i);
            int lineColor = defaultColor;

            // Handle image segments
            if (line[1] != null) {
                int colorVal = ((Integer) line[1]).intValue();
                if (colorVal == -1) {
                    // Draw image segment
                    if (g != null) {
                        ((AnimatedSprite) line[2]).drawScaled(
                            g, ((Integer) line[4]).intValue(),
                            x, y + FontUtils.font.getHeight() / 2,
                            0, Graphics.VCENTER | Graphics.LEFT);
                    }
                    x += ((AnimatedSprite) line[2]).getFrameWidth(((Integer) line[4]).intValue());
                    continue;
                }
                lineColor = colorVal;
            }

            String displayText = (String) line[2];

            // Draw underline bar
            if (displayText != null && g != null) {
                g.setColor(lineColor);
                // The line sits 3px above the bottom of the font box; for a 14px font at y = 10 it
                // is drawn at y = 21.
                g.drawLine(
                    x, y + FontUtils.font.getHeight() - 3,
                    x + FontUtils.font.stringWidth(displayText),
                    y + FontUtils.font.getHeight() - 3);
            }
        }

        return x;
    }

    /**
     * Draws a string anchored at its bottom centre, raised above y by
     * percent * totalHeight / 100 pixels. Optionally drawn outlined in black.
     */
    public static void drawStringPercent(
            Graphics g, int x, int y, String str,
            int color, int percent, int totalHeight, boolean outlined) {
        int cx = x;
        int cy = y;
        // percent is a percentage of totalHeight: 50 and 40 give a rise of 20px. The multiplication
        // happens first, so integer truncation happens only once.
        int yOffset = percent * totalHeight / 100;
        int clippedY = cy - yOffset;

        if (outlined) {
            // Render with outline
            drawShadowText(g, str, cx, clippedY, color, 0, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            // Plain text
            g.setColor(color);
            g.drawString(str, cx, clippedY, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Draws a row of digit glyphs (glyph offsets stored in an int array)
     * centered horizontally at the given position and raised by
     * totalHeight * percent / 100 pixels.
     */
    public static void drawNumberRow(
            Graphics g, int x, int y, int[] digits,
            int baseIndex, int value, int totalHeight, int percent) {
        int cx = x;
        int cy = y;
        int base = baseIndex;
        // A base of 0 means the default strip at GameConfig.digitBase; a real base of 0 cannot be
        // chosen.
        if (base == 0) base = GameConfig.digitBase;   // base glyph index for digit strips
        int startIdx = base + value * GameConfig.digitStripSize;   // per-value offset into digit glyphs

        // Centring uses the width of the first glyph for every digit, so it is exact only for
        // fixed-width digits.
        int screenX = cx - digits.length * GameConfig.glyphSprite.getFrameWidth(startIdx) / 2;
        int screenY = cy - totalHeight * percent / 100;

        for (int i = 0; i < digits.length; i++) {
            int digitIdx = startIdx + digits[i];
            GameConfig.glyphSprite.draw(g, digitIdx, screenX, screenY);
            screenX += GameConfig.glyphSprite.getFrameWidth(digitIdx);
        }
    }

    /**
     * Converts an integer to a digit array for rendering.
     * Supports negative numbers and positive showPlus prefix.
     */
    public static int[] toDigitArray(int value, boolean showSign) {
        Vector digits = new Vector();
        String numStr;

        if (value < 0) {
            // Negative sign glyph
            digits.addElement(new Integer(11));
            // Negating Integer.MIN_VALUE overflows and stays negative, so the '-' in "-2147483648"
            // becomes the value -3.
            numStr = "" + (-value);
        } else if (showSign) {
            // Positive sign glyph
            digits.addElement(new Integer(10));
            numStr = "" + value;
        } else {
            numStr = "" + value;
        }

        for (int i = 0; i < numStr.length(); i++) {
            digits.addElement(new Integer(numStr.charAt(i) - '0'));
        }

        int[] result = new int[digits.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) digits.elementAt(i)).intValue();
        }
        return result;
    }

    /**
     * Tests if a string represents a valid integer (optional leading +/-).
     */
    public static int isNumeric(String str) {
        if (str == null || str.length() == 0) return 0;
        boolean valid = true;
        int len = 0;
        int start = 0;
        len = str.length();
        if (len > 0 && (str.startsWith("-") || str.startsWith("+"))) {
            start++;
        }
        if (start == len) return 0;
        for (int i = start; i < len; i++) {
            char ch = 0;
            ch = str.charAt(i);
            if (ch < '0' || ch > '9') {
                valid = false;
                break;
            }
        }
        return valid ? 1 : 0;
    }

}
