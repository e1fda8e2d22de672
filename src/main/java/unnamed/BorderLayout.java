/*
 * Places up to five nodes, one per slot, inside the host's frame. layout reads the frame from the
 * shared Node.tmpRect and lays north and south as full-width strips at their preferred heights. It
 * then lays east and west at their preferred widths over the height left between those strips, and
 * center gets what remains. preferredSize builds the same arrangement outward from preferred
 * sizes, plus the host's margins and paddings. Nodes enter through place by slot code and leave
 * through remove, and describe exports the slots' state arrays.
 */
package unnamed;

public final class BorderLayout extends Layout {
    private Node center;
    private Node east;
    private Node west;
    private Node south;
    private Node north;
    /**
     * Each gap is taken off the inner region after its strip in layout and added to the total in
     * preferredSize; the no-argument constructor sets all four to zero.
     */
    private int northGap;
    private int westGap;
    private int southGap;
    private int eastGap;
    /**
     * When false, layout narrows north and south by the widths of the west and east strips, and
     * preferredSize adds each side width a second time; both constructors set it true.
     */
    private boolean sharedEdges;

    public BorderLayout() {
        center = null;
        east = null;
        west = null;
        south = null;
        north = null;
        sharedEdges = true;
        southGap = 0;
        northGap = 0;
        eastGap = 0;
        westGap = 0;
    }

    public BorderLayout(int northGap, int southGap, int westGap, int eastGap) {
        center = null;
        east = null;
        west = null;
        south = null;
        north = null;
        sharedEdges = true;
        this.northGap = northGap;
        this.southGap = southGap;
        this.westGap = westGap;
        this.eastGap = eastGap;
    }

    public final void layout(LayoutHost container) {
        // Fills the shared static Node.tmpRect with the host's frame, so this call must precede
        // the four reads just below that copy its bounds into locals.
        container.setFrame(Node.tmpRect);
        int x = Node.tmpRect.left;
        int y = Node.tmpRect.top;
        int bottom = Node.tmpRect.top + Node.tmpRect.height;
        int right = Node.tmpRect.left + Node.tmpRect.width;
        // Example: a 100 by 80 frame at the origin, zero gaps, north 10 high, south 8 high, east
        // 20 wide and west 15 wide give north (0,0,100,10), south (0,72,100,8), east
        // (80,10,20,62), west (0,10,15,62) and center (15,10,65,62).
        if(north != null && north.isShown()) {
            Size size;
            size = north.getPreferredSize();
            north.setBounds(x, y, right - x, size.height);
            y += size.height + northGap;
        }
        if(south != null && south.isShown()) {
            Size size1;
            size1 = south.getPreferredSize();
            south.setBounds(x, bottom - size1.height, right - x, size1.height);
            bottom -= size1.height + southGap;
        }
        // East and west run between the already narrowed y and bottom, so by default the north and
        // south strips own the corners.
        if(east != null && east.isShown()) {
            Size size2;
            size2 = east.getPreferredSize();
            east.setBounds(right - size2.width, y, size2.width, bottom - y);
            right -= size2.width + eastGap;
        }
        if(west != null && west.isShown()) {
            Size size3;
            size3 = west.getPreferredSize();
            west.setBounds(x, y, size3.width, bottom - y);
            x += size3.width + westGap;
        }
        if(center != null && center.isShown())
            center.setBounds(x, y, right - x, bottom - y);
        // With edges not shared, north and south move right by west's width and narrow by it, then
        // narrow again by east's width; in the example above north becomes (15,0,65,10). The
        // widths are read back from the nodes, so the first pass must run before this one.
        if(!sharedEdges) {
            if(west != null && west.isShown()) {
                if(north != null && north.isShown())
                    north.setBounds(north.getX() + west.getWidth(), north.getY(), north.getWidth() - west.getWidth(), north.getHeight());
                if(south != null && south.isShown())
                    south.setBounds(south.getX() + west.getWidth(), south.getY(), south.getWidth() - west.getWidth(), south.getHeight());
            }
            if(east != null && east.isShown()) {
                if(north != null && north.isShown()) {
                    int newWidth = north.getWidth() - east.getWidth();
                    short height = north.getHeight();
                    north.setSize(newWidth, height);
                }
                if(south != null && south.isShown()) {
                    int newWidth = south.getWidth() - east.getWidth();
                    short height = south.getHeight();
                    south.setSize(newWidth, height);
                }
            }
        }
    }

    /**
     * Side widths, center width and the side gaps add across. Height starts at east's and takes
     * the max with west and center, then north and south heights and gaps stack on it, while their
     * widths only raise the total to their own. Example: east 20x30, west 15x40, center 50x60 and
     * north 100x10 with zero gaps give 100 by 70 before margins and paddings.
     */
    public final Size preferredSize(LayoutHost container) {
        int width = 0;
        int height = 0;
        if(east != null && east.isShown()) {
            Size size;
            size = east.getPreferredSize();
            width += size.width + eastGap;
            height = size.height;
            if(!sharedEdges)
                width += size.width;
        }
        if(west != null && west.isShown()) {
            Size size1;
            size1 = west.getPreferredSize();
            width += size1.width + westGap;
            height = Math.max(height, size1.height);
            if(!sharedEdges)
                width += size1.width;
        }
        if(center != null && center.isShown()) {
            Size size2;
            size2 = center.getPreferredSize();
            width += size2.width;
            height = Math.max(height, size2.height);
        }
        if(north != null && north.isShown()) {
            Size size3;
            size3 = north.getPreferredSize();
            width = Math.max(size3.width, width);
            height += size3.height + northGap;
        }
        if(south != null && south.isShown()) {
            Size size4;
            size4 = south.getPreferredSize();
            width = Math.max(size4.width, width);
            height += size4.height + southGap;
        }
        int marginLeft = container.getLeftMargin();
        int marginRight = container.getRightMargin();
        int marginTop = container.getTopMargin();
        int marginBottom = container.getBottomMargin();
        int paddingBottom = container.getBottomPadding();
        int paddingTop = container.getTopPadding();
        // Cast to short.
        return new Size((short)(width + (marginLeft + marginRight + container.getLeftPadding() + container.getRightPadding())), (short)(height + (marginTop + marginBottom + paddingBottom + paddingTop)));
    }

    /**
     * Slot codes are 1 north, 2 south, 4 center, 8 west and 16 east; any other code is ignored,
     * and placing into a filled slot replaces its node.
     */
    public final void place(Node node, int position) {
        switch(position) {
        case 4: // '\004'
            center = node;
            return;

        case 16: // '\020'
            east = node;
            return;

        case 8: // '\b'
            west = node;
            return;

        case 2: // '\002'
            south = node;
            return;

        case 1: // '\001'
            north = node;
            return;
        }
    }

    /**
     * Checks every slot rather than stopping at the first match, so a node placed under several
     * codes is cleared from all of them.
     */
    public final void remove(Node node) {
        if(node == center)
            center = null;
        if(node == west)
            west = null;
        if(node == north)
            north = null;
        if(node == east)
            east = null;
        if(node == south)
            south = null;
    }

    /**
     * Returns null when every slot is empty. Otherwise it returns the Integer 2 (GridLayout writes
     * 3 and LinearLayout 0 or 1 here), the count of filled slots, and five state arrays in east,
     * north, west, south, center order, with null for empty slots. Hidden nodes are counted,
     * unlike in layout.
     */
    public final Object[] describe(LayoutHost container) {
        if(east == null && north == null && west == null && south == null && center == null)
            return null;
        int count = 0;
        Object description[] = new Object[3];
        description[0] = new Integer(2);
        Object nodes[] = new Object[5];
        description[2] = nodes;
        for(int j = 0; j < 5; j++)
            nodes[j] = null;

        if(east != null) {
            nodes[0] = east.state;
            count++;
        }
        if(north != null) {
            nodes[1] = north.state;
            count++;
        }
        if(west != null) {
            nodes[2] = west.state;
            count++;
        }
        if(south != null) {
            nodes[3] = south.state;
            count++;
        }
        if(center != null) {
            nodes[4] = center.state;
            count++;
        }
        description[1] = new Integer(count);
        return description;
    }
}
