/*
 * Paints a widget's decoration by stacking optional layers in a fixed order: solid fills, sprite
 * frames placed at item or text coordinates, delegated painters, and multi-color outlines, so each
 * later layer covers the earlier ones. The widget's absolute position is computed once into the
 * shared Widget2.tmpOffset, and every coordinate here is added to it. The insets array serves two
 * purposes: its entries are outline colors, and its length is the pixel inset applied to fills and
 * sprite positions. refresh chooses centered, right-aligned or plain placement for the frames.
 * setColors and setMargins copy the caller's arrays, so later changes to those arrays do not reach
 * this renderer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Decor extends CellRenderer
{
    public Icon icon;
    public PatternFill background;
    public Frame frame;
    public Border border;
    public BorderAnimation gradient;
    public RectDrawable animation;
    public Caption caption;
    public TextLabel label;
    public Shadow shadow;
    public AnimatedSprite itemRenderer;
    public AnimatedSprite image;
    /**
     * Outline colors drawn when the widget is neither focused nor selected. Its length is also the
     * inset, in pixels, used by every fill and frame position; null means no inset.
     */
    private int[] insets;
    /**
     * Colors drawn instead of insets while the widget is focused or selected. They never change
     * the inset, which still comes from insets.length.
     */
    public int[] outlineColors;
    /**
     * Frame ids drawn once each at itemX[i], itemY[i]; when set, itemIndex and textX/textY are not
     * used. itemX and itemY, and itemWidths when it is set, must be at least this long.
     */
    public int[] itemIds;
    public int[] itemX;
    public int[] itemY;
    public int[] itemWidths;
    private int[] columnWidths;
    private int[] cellSizes;
    public int backgroundColor;
    public int highlightColor;
    public int imageIndex;
    public int paddingX;
    public int paddingY;
    public int itemIndex;
    public int textX;
    public int textY;
    /**
     * -1 means the single right-aligned frame uses the widget width minus the inset margins; any
     * other value replaces that width. Only the single-frame right-aligned paths read it.
     */
    public short fixedWidth;
    public boolean filled;
    private boolean centerText;
    private boolean rightAlignText;
    public boolean highlightOnFocus;
    public boolean compactDraw;
    public boolean bordered;
    
    public Decor() {
        this.fixedWidth = -1;
    }
    
    public final void paint(final Widget2 widget, final Graphics graphics) {
        // Must run first, because it fills the shared tmpOffset that all drawing below reads.
        widget.computeAbsolutePosition(Widget2.tmpOffset);
        final Dimensions size = widget.getSize();
        // This fill goes through FontUtils.fillArgbRect and never switches to highlightColor. When
        // both bordered and filled are set, the filled branch below paints over it.
        if (widget != null && this.bordered) {
            final int backgroundColor = this.backgroundColor;
            if (this.insets == null) {
                FontUtils.fillArgbRect(graphics, backgroundColor, Widget2.tmpOffset.x, Widget2.tmpOffset.y, size.width, size.height);
            }
            else {
                // Example: three inset colors on a 40x20 widget give a 34x14 fill that starts 3
                // pixels in from the top-left corner.
                FontUtils.fillArgbRect(graphics, backgroundColor, Widget2.tmpOffset.x + this.insets.length, Widget2.tmpOffset.y + this.insets.length, size.width - 2 * this.insets.length, size.height - 2 * this.insets.length);
            }
        }
        if (widget != null && this.filled) {
            int color = this.backgroundColor;
            // highlightColor replaces the fill only when highlightOnFocus is set and the widget is
            // focused or selected.
            if (this.highlightOnFocus && (widget.isFocused() || widget.isSelected())) {
                color = this.highlightColor;
            }
            if (this.insets == null) {
                graphics.setColor(color);
                graphics.fillRect(Widget2.tmpOffset.x, Widget2.tmpOffset.y, size.width, size.height);
            }
            else {
                graphics.setColor(color);
                graphics.fillRect(Widget2.tmpOffset.x + this.insets.length, Widget2.tmpOffset.y + this.insets.length, size.width - 2 * this.insets.length, size.height - 2 * this.insets.length);
            }
        }
        if (this.itemRenderer != null) {
            // Centering takes precedence over right alignment when refresh has set both flags.
            if (this.centerText) {
                if (this.insets != null) {
                    if (this.itemIds != null) {
                        for (int i = 0; i < this.itemIds.length; ++i) {
                            // Centered frames get the height minus twice the inset as their
                            // extent; the right-aligned paths below pass a width instead.
                            FontUtils.drawCenteredFrame(graphics, Widget2.tmpOffset.x + this.insets.length + this.itemX[i], Widget2.tmpOffset.y + this.insets.length + this.itemY[i], size.height - 2 * this.insets.length, this.itemRenderer, this.itemIds[i], 0);
                        }
                    }
                    else {
                        FontUtils.drawCenteredFrame(graphics, Widget2.tmpOffset.x + this.insets.length + this.textX, Widget2.tmpOffset.y + this.insets.length + this.textY, size.height - 2 * this.insets.length, this.itemRenderer, this.itemIndex, 0);
                    }
                }
                else if (this.itemIds != null) {
                    for (int i = 0; i < this.itemIds.length; ++i) {
                        FontUtils.drawCenteredFrame(graphics, Widget2.tmpOffset.x + this.itemX[i], Widget2.tmpOffset.y + this.itemY[i], size.height, this.itemRenderer, this.itemIds[i], 0);
                    }
                }
                else {
                    FontUtils.drawCenteredFrame(graphics, Widget2.tmpOffset.x + this.textX, Widget2.tmpOffset.y + this.textY, size.height, this.itemRenderer, this.itemIndex, 0);
                }
            }
            else if (this.rightAlignText) {
                if (this.insets != null) {
                    if (this.itemIds != null) {
                        for (int i = 0; i < this.itemIds.length; ++i) {
                            // When itemWidths is given, each item's width replaces the shared
                            // inner width.
                            if (this.itemWidths == null) {
                                FontUtils.drawRightAlignedFrame(graphics, Widget2.tmpOffset.x + this.insets.length + this.itemX[i], Widget2.tmpOffset.y + this.insets.length + this.itemY[i], size.width - 2 * this.insets.length, this.itemRenderer, this.itemIds[i], 0);
                            }
                            else {
                                FontUtils.drawRightAlignedFrame(graphics, Widget2.tmpOffset.x + this.insets.length + this.itemX[i], Widget2.tmpOffset.y + this.insets.length + this.itemY[i], this.itemWidths[i], this.itemRenderer, this.itemIds[i], 0);
                            }
                        }
                    }
                    else {
                        int width;
                        if (this.fixedWidth == -1) {
                            width = size.width - 2 * this.insets.length;
                        }
                        else {
                            width = this.fixedWidth;
                        }
                        FontUtils.drawRightAlignedFrame(graphics, Widget2.tmpOffset.x + this.insets.length + this.textX, Widget2.tmpOffset.y + this.insets.length + this.textY, width, this.itemRenderer, this.itemIndex, 0);
                    }
                }
                else if (this.itemIds != null) {
                    for (int i = 0; i < this.itemIds.length; ++i) {
                        FontUtils.drawRightAlignedFrame(graphics, Widget2.tmpOffset.x + this.itemX[i], Widget2.tmpOffset.y + this.itemY[i], size.width, this.itemRenderer, this.itemIds[i], 0);
                    }
                }
                else {
                    int width;
                    // Without insets a one-pixel margin is kept: x and y move in by 1 and the
                    // width shrinks by 2, so a 50-wide widget gives 48.
                    if (this.fixedWidth == -1) {
                        width = size.width - 2;
                    }
                    else {
                        width = this.fixedWidth;
                    }
                    FontUtils.drawRightAlignedFrame(graphics, Widget2.tmpOffset.x + this.textX + 1, Widget2.tmpOffset.y + this.textY + 1, width, this.itemRenderer, this.itemIndex, 0);
                }
            }
            else if (this.insets == null) {
                if (this.itemIds != null) {
                    for (int i = 0; i < this.itemIds.length; ++i) {
                        this.itemRenderer.draw(graphics, this.itemIds[i], Widget2.tmpOffset.x + this.itemX[i], Widget2.tmpOffset.y + this.itemY[i]);
                    }
                }
                else {
                    this.itemRenderer.draw(graphics, this.itemIndex, Widget2.tmpOffset.x + this.textX, Widget2.tmpOffset.y + this.textY);
                }
            }
            else if (this.itemIds != null) {
                for (int i = 0; i < this.itemIds.length; ++i) {
                    this.itemRenderer.draw(graphics, this.itemIds[i], Widget2.tmpOffset.x + this.insets.length + this.itemX[i], Widget2.tmpOffset.y + this.insets.length + this.itemY[i]);
                }
            }
            else if (this.insets != null) {
                this.itemRenderer.draw(graphics, this.itemIndex, Widget2.tmpOffset.x + this.insets.length + this.textX, Widget2.tmpOffset.y + this.insets.length + this.textY);
            }
            else {
                this.itemRenderer.draw(graphics, this.itemIndex, Widget2.tmpOffset.x + this.textX, Widget2.tmpOffset.y + this.textY);
            }
        }
        // The delegated painters run after the frames, in the order below, so each one can cover
        // what came before it.
        if (this.animation != null) {
            this.animation.paint(widget, graphics);
        }
        if (this.border != null) {
            this.border.paint(widget, graphics);
        }
        if (null != this.insets || null != this.outlineColors) {
            int[] colors = null;
            if (this.insets != null) {
                colors = this.insets;
            }
            // Focus or selection swaps in outlineColors even when insets is null, but the inset
            // used above still comes only from insets.
            if (null != this.outlineColors && (widget.isFocused() || widget.isSelected())) {
                colors = this.outlineColors;
            }
            if (null != colors) {
                // One nested one-pixel frame per color, from the outside in.
                for (int i = 0; i < colors.length; ++i) {
                    graphics.setColor(colors[i]);
                    // Example: two colors on a 20x10 widget draw a 20x10 ring at i=0 and an 18x8
                    // ring one pixel inside it at i=1.
                    graphics.fillRect(Widget2.tmpOffset.x + i, Widget2.tmpOffset.y + i, size.width - i * 2, 1);
                    graphics.fillRect(Widget2.tmpOffset.x + i, Widget2.tmpOffset.y + i, 1, size.height - i * 2);
                    graphics.fillRect(Widget2.tmpOffset.x + i, Widget2.tmpOffset.y + size.height - (i + 1), size.width - i * 2, 1);
                    graphics.fillRect(Widget2.tmpOffset.x + size.width - (i + 1), Widget2.tmpOffset.y + i, 1, size.height - i * 2);
                }
            }
        }
        if (this.frame != null) {
            this.frame.paint(widget, graphics);
        }
        if (this.image != null) {
            // compactDraw calls drawTopCorners with only the padded width; otherwise drawCorners
            // also gets the padded height.
            if (this.compactDraw) {
                CornerPainter.drawTopCorners(graphics, Widget2.tmpOffset.x + this.paddingX, Widget2.tmpOffset.y + this.paddingY, size.width - 2 * this.paddingX, this.image, this.imageIndex);
            }
            else {
                CornerPainter.drawCorners(graphics, Widget2.tmpOffset.x + this.paddingX, Widget2.tmpOffset.y + this.paddingY, size.width - 2 * this.paddingX, size.height - 2 * this.paddingY, this.image, this.imageIndex, 0, 0);
            }
        }
        if (this.gradient != null) {
            this.gradient.paint(widget, graphics);
        }
        if (this.icon != null) {
            this.icon.paint(widget, graphics);
        }
        if (this.background != null) {
            this.background.paint(widget, graphics);
        }
        if (this.caption != null) {
            this.caption.paint(widget, graphics);
        }
        if (this.label != null) {
            this.label.paint(widget, graphics);
        }
        if (this.shadow != null) {
            this.shadow.paint(widget, graphics);
        }
    }
    
    /**
     * Copies the array, so the caller's later edits do not affect it. A null argument leaves the
     * current insets unchanged, so this method cannot clear them.
     */
    public final void setColors(final int[] insets) {
        if (insets != null) {
            this.insets = new int[insets.length];
            for (int i = 0; i < insets.length; ++i) {
                this.insets[i] = insets[i];
            }
        }
    }
    
    /**
     * Does nothing unless both arrays are non-null. cellSizes receives every entry; columnWidths
     * is sized like widths but gets values only when widths has exactly two entries, otherwise all
     * its entries stay 0.
     */
    public final void setMargins(final int[] sizes, final int[] widths) {
        if (sizes != null && widths != null) {
            this.cellSizes = new int[sizes.length];
            this.columnWidths = new int[widths.length];
            if (this.columnWidths.length == 2) {
                this.columnWidths[0] = widths[0];
                this.columnWidths[1] = widths[1];
            }
            for (int i = 0; i < sizes.length; ++i) {
                this.cellSizes[i] = sizes[i];
            }
        }
    }
    
    /**
     * Sets the placement used by later paints. centerText wins over rightAlignText, and with both
     * false the frames are drawn at their plain coordinates.
     */
    public final void refresh(final boolean centerText, final boolean rightAlignText) {
        this.centerText = centerText;
        this.rightAlignText = rightAlignText;
    }
}
