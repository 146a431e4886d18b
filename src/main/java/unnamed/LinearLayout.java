package unnamed;

public final class LinearLayout extends Layout {
    // 16 lays children out in a row, any other value in a column
    public int orientation;
    public int spacing;

    public LinearLayout() {
        this.orientation = 32;
        this.spacing = 1;
    }

    public LinearLayout(final int orientation, final int spacing, final int padding) {
        this.orientation = orientation;
        this.spacing = spacing;
        this.setSpacing(padding);
    }

    public final void layoutChildren(final GroupElement root) {
        final int n = root.childCount();
        if (this.orientation == 32) {
            int y = 0;
            Widget2 child = null;
            for (int i = 0; i < n; ++i) {
                child = root.getChild(i);
                final Dimensions s = child.getPreferredSize();
                child.setBounds(0, y, s.width, s.height);
                y += s.height + this.getSpacing();
            }
        } else {
            int x = 0;
            Widget2 child = null;
            for (int i = 0; i < n; ++i) {
                child = root.getChild(i);
                final Dimensions s = child.getPreferredSize();
                child.setBounds(x, 0, s.width, s.height);
                x += s.width + this.getSpacing();
            }
        }
        if (this.orientation == 16) {
            final int availH = root.metrics[6] - root.metrics[16] - root.metrics[21] - root.metrics[18] - root.metrics[22];
            int layoutH = availH;
            if (root.metrics[5] <= 1 || root.metrics[6] <= 1) {
                final Dimensions panelSize = root.getPosition();
                if (panelSize.height > layoutH) {
                    layoutH = panelSize.height;
                }
            }
            final int n2 = root.childCount();
            Widget2 w = null;
            for (int j = 0; j < n2; ++j) {
                w = root.getChild(j);
                switch (this.spacing) {
                    case 2: {
                        w.slots[4] += (layoutH - w.slots[6]) / 2;
                        break;
                    }
                    case 32: {
                        w.slots[4] += layoutH - w.slots[6];
                        break;
                    }
                }
                w.slots[10] = 0;
            }
            root.applyLayout();
        } else {
            final int availW = root.metrics[5] - root.metrics[15] - root.metrics[19] - root.metrics[17] - root.metrics[20];
            int layoutW = availW;
            if (root.metrics[5] <= 1 || root.metrics[6] < 1) {
                final Dimensions panelSize = root.getPosition();
                if (panelSize.width > layoutW) {
                    layoutW = panelSize.width;
                }
            }
            final int n2 = root.childCount();
            Widget2 w = null;
            for (int j = 0; j < n2; ++j) {
                w = root.getChild(j);
                switch (this.spacing) {
                    case 1: {
                        w.slots[3] += (layoutW - w.slots[5]) / 2;
                        break;
                    }
                    case 8: {
                        w.slots[3] += layoutW - w.slots[5];
                        break;
                    }
                }
                w.slots[10] = 0;
            }
            root.applyLayout();
        }
    }

    public final Dimensions computePreferredSize(final GroupElement root) {
        final Dimensions size = new Dimensions();
        final int n = root.childCount();
        for (int i = 0; i < n; ++i) {
            final Widget2 w = root.getChild(i);
            final Dimensions s = w.getPreferredSize();
            if (this.orientation == 16) {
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
        size.width += root.metrics[19] + root.metrics[20] + root.metrics[15] + root.metrics[17];
        size.height += root.metrics[21] + root.metrics[22] + root.metrics[16] + root.metrics[18];
        return size;
    }

    public final void onChildAdded(final Widget2 root, final int n) {
    }

    public final void onChildRemoved(final Widget2 root) {
    }

    private int getSpacing() {
        return (this.orientation == 16) ? this.getPadding() : super.gap;
    }

    public final void setSpacing(final int padding) {
        if (this.orientation == 16) {
            setPadding(padding);
        } else {
            super.gap = (short) padding;
        }
    }

    public final Object[] buildLayoutData(GroupElement root) {
        final int childCount = root.childCount();
        if (childCount > 0) {
            final Object[] data = new Object[3];
            data[0] = new Integer((this.orientation == 16) ? 0 : 1);
            data[1] = new Integer(childCount);
            data[2] = new Object[childCount];
            for (int i = 0; i < childCount; ++i) {
                ((Object[]) data[2])[i] = root.getChild(i).slots;
            }
            return data;
        }
        return null;
    }
}
