/*
 * layout first puts each child at its preferred size in a run from the origin, separated by the
 * gap for the direction. It then shifts children vertically when direction is 16 and horizontally
 * otherwise, and calls commitLayout on the host. preferredSize adds children along the run with
 * gaps and takes the largest across it, plus the host's state entries 15 to 22. Through setGap and
 * getGap, the gap lives in margin for direction 16 and in spacing otherwise.
 */
package unnamed;

/**
 * Stacks children vertically when direction is 32, otherwise horizontally, and aligns them by the
 * alignment code.
 */
public final class LinearLayout extends Layout {
    public int direction;
    public int alignment;

    public LinearLayout() {
        direction = 32;
        alignment = 1;
    }

    public LinearLayout(int direction, int alignment, int space) {
        this.direction = direction;
        this.alignment = alignment;
        // setGap picks margin or spacing by direction, so direction must be assigned before this
        // call.
        setGap(space);
    }

    public final void layout(LayoutHost container) {
        int count;
        count = container.getChildCount();
        if(direction == 32) {
            int y = 0;
            for(int n = 0; n < count; n++) {
                Node child;
                child = container.getChild(n);
                Size size;
                size = child.getPreferredSize();
                child.setBounds(0, y, size.width, size.height);
                y += size.height + getGap();
            }

        } else {
            int x = 0;
            for(int n = 0; n < count; n++) {
                Node child;
                child = container.getChild(n);
                Size size1;
                size1 = child.getPreferredSize();
                child.setBounds(x, 0, size1.width, size1.height);
                x += size1.width + getGap();
            }

        }
        // For a horizontal row, available is the host's state[6] less the four entries
        // preferredSize adds to height, raised to the preferred height when state[5] or state[6]
        // is at most 1. Code 2 centres, so 40 available and a child state[6] of 10 move it down
        // 15; code 32 moves it to the far end at 30; other codes leave it.
        if(direction == 16) {
            int available = container.state[6] - container.state[16] - container.state[21] - container.state[18] - container.state[22];
            Size size2;
            if(container.state[5] <= 1 || container.state[6] <= 1) {
                size2 = container.getPreferredSize();
                if(size2.height > available)
                    available = size2.height;
            }
            int childCount = container.getChildCount();
            for(int n = 0; n < childCount; n++) {
                Node child = container.getChild(n);
                switch(alignment) {
                case 2: // '\002'
                    child.state[4] += (available - child.state[6]) / 2;
                    break;

                case 32: // ' '
                    child.state[4] += available - child.state[6];
                    break;
                }
                child.state[10] = 0;
            }

            container.commitLayout();
            return;
        }
        // Otherwise children shift within state[5] less the four width entries, with code 1
        // centring and code 8 moving to the far end; the preferred-width fallback applies when
        // state[5] is at most 1 or state[6] at most 0.
        int available = container.state[5] - container.state[15] - container.state[19] - container.state[17] - container.state[20];
        Size size3;
        if(container.state[5] <= 1 || container.state[6] <= 0) {
            size3 = container.getPreferredSize();
            if(size3.width > available)
                available = size3.width;
        }
        int childCount = container.getChildCount();
        for(int n = 0; n < childCount; n++) {
            Node node = container.getChild(n);
            switch(alignment) {
            case 1: // '\001'
                node.state[3] += (available - node.state[5]) / 2;
                break;

            case 8: // '\b'
                node.state[3] += available - node.state[5];
                break;
            }
            node.state[10] = 0;
        }

        container.commitLayout();
    }

    public final Size preferredSize(LayoutHost container) {
        Size size;
        size = new Size();
        int count;
        count = container.getChildCount();
        for(int j = 0; j < count; j++) {
            Node node;
            node = container.getChild(j);
            Size size1;
            size1 = node.getPreferredSize();
            if(direction == 16) {
                // Neighbours get one gap and the first child none, so widths 10, 20 and 30 with
                // gap 2 give 64.
                size.width += size1.width + (j > 0 ? getGap() : 0);
                if(size1.height > size.height)
                    size.height = size1.height;
            } else {
                size.height += size1.height + (j > 0 ? getGap() : 0);
                if(size1.width > size.width)
                    size.width = size1.width;
            }
        }

        size.width += container.state[19] + container.state[20] + container.state[15] + container.state[17];
        size.height += container.state[21] + container.state[22] + container.state[16] + container.state[18];
        return size;
    }

    public final void place(Node node, int position) {
    }

    public final void remove(Node node) {
    }

    private int getGap() {
        if(direction == 16)
            return getMargin();
        else
            return spacing;
    }

    public final void setGap(int value) {
        if(direction == 16)
            setMargin(value);
        else
            spacing = (short)value;
    }

    /**
     * Returns null with no children; otherwise 0 for direction 16 or 1 for any other, the child
     * count, and the children's state arrays in child order.
     */
    public final Object[] describe(LayoutHost container) {
        int count = container.getChildCount();
        if(count <= 0)
            return null;
        Object description[] = new Object[3];
        description[0] = new Integer(direction != 16 ? 1 : 0);
        description[1] = new Integer(count);
        Object nodes[] = new Object[count];
        description[2] = nodes;
        for(int j = 0; j < count; j++)
            nodes[j] = container.getChild(j).state;

        return description;
    }
}
