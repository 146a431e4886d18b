/*
 * Positions a GroupElement's children in a single row when orientation is 16, otherwise in a
 * column. layoutContainer first places each child at its preferred size along the main axis with
 * the spacing between them. It then shifts each child on the cross axis by the alignment, resets
 * its validated flag and calls applyLayout. preferredSize measures the same arrangement plus
 * padding and insets. The spacing lives in the base Layout, hgap for rows and vgap for columns, so
 * orientation decides which gap setSpacing and getSpacing use.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LinearLayout extends Layout {
    // 16 lays children out in a row, any other value in a column
    public int orientation;
    public int alignment;

    public LinearLayout() {
        // Default is a column, since 32 is not 16, with children centred horizontally.
        this.orientation = 32;
        this.alignment = Graphics.HCENTER;
    }

    public LinearLayout(final int orientation, final int alignment, final int gap) {
        this.orientation = orientation;
        this.alignment = alignment;
        // Must follow the orientation assignment, because setSpacing picks hgap or vgap by
        // orientation.
        this.setSpacing(gap);
    }

    public final void layoutContainer(final GroupElement container) {
        final int n = container.childCount();
        // Children start at 0 on both axes; e.g. column heights 10 and 20 with gap 4 give y = 0
        // and 14.
        if (this.orientation != 16) {
            int y = 0;
            Widget2 child = null;
            for (int i = 0; i < n; ++i) {
                child = container.getChild(i);
                final Dimensions s = child.getPreferredSize();
                child.setBounds(0, y, s.width, s.height);
                y += s.height + this.getSpacing();
            }
        } else {
            int x = 0;
            Widget2 child = null;
            for (int i = 0; i < n; ++i) {
                child = container.getChild(i);
                final Dimensions s = child.getPreferredSize();
                child.setBounds(x, 0, s.width, s.height);
                x += s.width + this.getSpacing();
            }
        }
        if (this.orientation == 16) {
            // Cross-axis room is the height less both insets and paddings.
            final int availH = container.state[Widget2.HEIGHT] - container.state[Widget2.INSET_TOP] - container.state[Widget2.PADDING_TOP] - container.state[Widget2.INSET_BOTTOM] - container.state[Widget2.PADDING_BOTTOM];
            int layoutH = availH;
            // A container of size 1 or less is treated as unsized, so its content size may widen
            // the cross axis.
            if (container.state[Widget2.WIDTH] <= 1 || container.state[Widget2.HEIGHT] <= 1) {
                final Dimensions panelSize = container.getContentSize();
                if (panelSize.height > layoutH) {
                    layoutH = panelSize.height;
                }
            }
            final int n2 = container.childCount();
            Widget2 w = null;
            for (int j = 0; j < n2; ++j) {
                w = container.getChild(j);
                // Only VCENTER and BOTTOM move a row child; any other value leaves it at the top.
                // E.g. room 30 and child height 10 add 10 for VCENTER, 20 for BOTTOM; odd
                // differences round down.
                switch (this.alignment) {
                    case Graphics.VCENTER: {
                        w.state[Widget2.Y] += (layoutH - w.state[Widget2.HEIGHT]) / 2;
                        break;
                    }
                    case Graphics.BOTTOM: {
                        w.state[Widget2.Y] += layoutH - w.state[Widget2.HEIGHT];
                        break;
                    }
                }
                // Reset for every child, moved or not, before applyLayout.
                w.state[Widget2.VALIDATED_FLAG] = 0;
            }
            container.applyLayout();
        } else {
            final int availW = container.state[Widget2.WIDTH] - container.state[Widget2.INSET_LEFT] - container.state[Widget2.PADDING_LEFT] - container.state[Widget2.INSET_RIGHT] - container.state[Widget2.PADDING_RIGHT];
            int layoutW = availW;
            if (container.state[Widget2.WIDTH] <= 1 || container.state[Widget2.HEIGHT] < 1) {
                final Dimensions panelSize = container.getContentSize();
                if (panelSize.width > layoutW) {
                    layoutW = panelSize.width;
                }
            }
            final int n2 = container.childCount();
            Widget2 w = null;
            for (int j = 0; j < n2; ++j) {
                w = container.getChild(j);
                // Only HCENTER and RIGHT move a column child; any other value leaves it at the
                // left edge.
                switch (this.alignment) {
                    case Graphics.HCENTER: {
                        w.state[Widget2.X] += (layoutW - w.state[Widget2.WIDTH]) / 2;
                        break;
                    }
                    case Graphics.RIGHT: {
                        w.state[Widget2.X] += layoutW - w.state[Widget2.WIDTH];
                        break;
                    }
                }
                w.state[Widget2.VALIDATED_FLAG] = 0;
            }
            container.applyLayout();
        }
    }

    public final Dimensions preferredSize(final GroupElement container) {
        final Dimensions size = new Dimensions();
        final int n = container.childCount();
        for (int i = 0; i < n; ++i) {
            final Widget2 w = container.getChild(i);
            final Dimensions s = w.getPreferredSize();
            if (this.orientation == 16) {
                // The gap is counted only between children; e.g. widths 10, 20 and 30 with gap 5
                // give 70.
                size.width += s.width + ((i > 0) ? this.getSpacing() : 0);
                if (s.height > size.height) {
                    size.height = s.height;
                }
            } else {
                size.height += s.height + ((i > 0) ? this.getSpacing() : 0);
                if (s.width > size.width) {
                    size.width = s.width;
                }
            }
        }
        // Padding and insets are added once on each side after the children are summed.
        size.width += container.state[Widget2.PADDING_LEFT] + container.state[Widget2.PADDING_RIGHT] + container.state[Widget2.INSET_LEFT] + container.state[Widget2.INSET_RIGHT];
        size.height += container.state[Widget2.PADDING_TOP] + container.state[Widget2.PADDING_BOTTOM] + container.state[Widget2.INSET_TOP] + container.state[Widget2.INSET_BOTTOM];
        return size;
    }

    public final void onChildAdded(final Widget2 child, final int index) {
    }

    public final void onChildRemoved(final Widget2 child) {
    }

    /**
     * Reads hgap through its getter and vgap directly, matching where setSpacing stored it.
     */
    private int getSpacing() {
        return (this.orientation == 16) ? this.getHgap() : vgap;
    }

    public final void setSpacing(final int gap) {
        if (this.orientation == 16) {
            setHgap(gap);
        } else {
            vgap = (short) gap;
        }
    }

    /**
     * Returns null with no children; otherwise row as 0 or column as 1, the child count, and each
     * child's state array by reference, not a copy.
     */
    public final Object[] exportState(GroupElement container) {
        final int childCount = container.childCount();
        if (childCount > 0) {
            final Object[] data = new Object[3];
            data[0] = new Integer((this.orientation == 16) ? 0 : 1);
            data[1] = new Integer(childCount);
            data[2] = new Object[childCount];
            for (int i = 0; i < childCount; ++i) {
                ((Object[]) data[2])[i] = container.getChild(i).state;
            }
            return data;
        }
        return null;
    }
}
