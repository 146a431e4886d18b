package unnamed;

public final class LinearLayout extends Layout {
    // 16 lays children out in a row, any other value in a column
    public int orientation;
    public int alignment;

    public LinearLayout() {
        this.orientation = 32;
        this.alignment = 1;
    }

    public LinearLayout(final int orientation, final int alignment, final int gap) {
        this.orientation = orientation;
        this.alignment = alignment;
        this.setSpacing(gap);
    }

    public final void layoutContainer(final GroupElement container) {
        final int n = container.childCount();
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
            final int availH = container.state[6] - container.state[16] - container.state[21] - container.state[18] - container.state[22];
            int layoutH = availH;
            if (container.state[5] <= 1 || container.state[6] <= 1) {
                final Dimensions panelSize = container.getContentSize();
                if (panelSize.height > layoutH) {
                    layoutH = panelSize.height;
                }
            }
            final int n2 = container.childCount();
            Widget2 w = null;
            for (int j = 0; j < n2; ++j) {
                w = container.getChild(j);
                switch (this.alignment) {
                    case 2: {
                        w.state[4] += (layoutH - w.state[6]) / 2;
                        break;
                    }
                    case 32: {
                        w.state[4] += layoutH - w.state[6];
                        break;
                    }
                }
                w.state[10] = 0;
            }
            container.applyLayout();
        } else {
            final int availW = container.state[5] - container.state[15] - container.state[19] - container.state[17] - container.state[20];
            int layoutW = availW;
            if (container.state[5] <= 1 || container.state[6] < 1) {
                final Dimensions panelSize = container.getContentSize();
                if (panelSize.width > layoutW) {
                    layoutW = panelSize.width;
                }
            }
            final int n2 = container.childCount();
            Widget2 w = null;
            for (int j = 0; j < n2; ++j) {
                w = container.getChild(j);
                switch (this.alignment) {
                    case 1: {
                        w.state[3] += (layoutW - w.state[5]) / 2;
                        break;
                    }
                    case 8: {
                        w.state[3] += layoutW - w.state[5];
                        break;
                    }
                }
                w.state[10] = 0;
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
        size.width += container.state[19] + container.state[20] + container.state[15] + container.state[17];
        size.height += container.state[21] + container.state[22] + container.state[16] + container.state[18];
        return size;
    }

    public final void onChildAdded(final Widget2 child, final int index) {
    }

    public final void onChildRemoved(final Widget2 child) {
    }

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
