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

    public final void layoutContainer(final GroupElement root) {
        final int n = root.childCount();
        if (this.orientation != 16) {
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
            final int availH = root.state[6] - root.state[16] - root.state[21] - root.state[18] - root.state[22];
            int layoutH = availH;
            if (root.state[5] <= 1 || root.state[6] <= 1) {
                final Dimensions panelSize = root.getContentSize();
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
            root.applyLayout();
        } else {
            final int availW = root.state[5] - root.state[15] - root.state[19] - root.state[17] - root.state[20];
            int layoutW = availW;
            if (root.state[5] <= 1 || root.state[6] < 1) {
                final Dimensions panelSize = root.getContentSize();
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
            root.applyLayout();
        }
    }

    public final Dimensions preferredSize(final GroupElement root) {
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
        size.width += root.state[19] + root.state[20] + root.state[15] + root.state[17];
        size.height += root.state[21] + root.state[22] + root.state[16] + root.state[18];
        return size;
    }

    public final void onChildAdded(final Widget2 root, final int n) {
    }

    public final void onChildRemoved(final Widget2 root) {
    }

    private int getSpacing() {
        return (this.orientation == 16) ? this.getHgap() : vgap;
    }

    public final void setSpacing(final int padding) {
        if (this.orientation == 16) {
            setPadding(padding);
        } else {
            vgap = (short) padding;
        }
    }

    public final Object[] exportState(GroupElement root) {
        final int childCount = root.childCount();
        if (childCount > 0) {
            final Object[] data = new Object[3];
            data[0] = new Integer((this.orientation == 16) ? 0 : 1);
            data[1] = new Integer(childCount);
            data[2] = new Object[childCount];
            for (int i = 0; i < childCount; ++i) {
                ((Object[]) data[2])[i] = root.getChild(i).state;
            }
            return data;
        }
        return null;
    }
}
