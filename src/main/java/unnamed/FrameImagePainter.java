/*
 * Tiles one image frame over a node's area, inset by margins, and can switch to a separate focus
 * image while the node is highlighted. The two setters fill independent slots. paint uses the
 * focus slot first, falls back to the normal slot, and draws nothing when neither applies.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FrameImagePainter extends Painter {
    private TileSet image;
    private short imageIndex;
    private short marginX;
    private short marginY;
    private TileSet focusImage;
    private short focusIndex;
    private short focusMarginX;
    private short focusMarginY;

    public final void setImage(TileSet tile, short index, short mx, short my) {
        image = tile;
        imageIndex = index;
        marginX = mx;
        marginY = my;
    }

    /**
     * Only the highlighted state selects the focus slot; pointer-over alone does not.
     */
    public final void setFocusImage(TileSet tile, short index, short mx, short my) {
        focusImage = tile;
        focusIndex = index;
        focusMarginX = mx;
        focusMarginY = my;
    }

    public final void paint(Node node, Graphics gr) {
        if (node.isHighlighted() && focusImage != null) {
            node.computeAbsolutePosition(Node.tmpPoint);
            Size size = node.getSize();
            // Each margin applies on both sides. For width 50 and margin 3, the area starts at x+3
            // and is 44 wide.
            DrawUtil.drawTiledArea(gr, Node.tmpPoint.x + focusMarginX, Node.tmpPoint.y + focusMarginY,
                                     size.width - 2 * focusMarginX, size.height - 2 * focusMarginY,
                                     focusImage, focusIndex, 0);
        } else if (image != null) {
            node.computeAbsolutePosition(Node.tmpPoint);
            Size size = node.getSize();
            DrawUtil.drawTiledArea(gr, Node.tmpPoint.x + marginX, Node.tmpPoint.y + marginY,
                                     size.width - 2 * marginX, size.height - 2 * marginY,
                                     image, imageIndex, 0);
        }
    }
}
