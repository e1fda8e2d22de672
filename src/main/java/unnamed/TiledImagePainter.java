/*
 * Draws a node decoration through UiPainter in one of three modes: mode 0 draws a top edge, mode 1
 * a bottom edge and mode 2 a full frame. There is a separate focus configuration that replaces the
 * normal one while the node is highlighted and a focus image is set. Any other mode value draws
 * nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TiledImagePainter extends Painter {
    private TileSet image;
    private short mode;
    private short index;
    private short marginX;
    private short marginY;
    private TileSet focusImage;
    private short focusMode;
    private short focusIndex;
    private short focusMarginX;
    private short focusMarginY;

    /**
     * m selects the mode. mx and my are margins applied on both sides in modes 0 and 2.
     */
    public final void setImage(TileSet tile, short idx, short m, short mx, short my) {
        image = tile;
        index = idx;
        mode = m;
        marginX = mx;
        marginY = my;
    }

    public final void setFocusImage(TileSet tile, short idx, short m, short mx, short my) {
        focusImage = tile;
        focusIndex = idx;
        focusMode = m;
        focusMarginX = mx;
        focusMarginY = my;
    }

    public final void paint(Node node, Graphics gr) {
        node.computeAbsolutePosition(Node.tmpPoint);
        Size size = node.getSize();

        // Pointer-over does not count here; only isHighlighted selects the focus configuration.
        if (node.isHighlighted() && focusImage != null) {
            switch (focusMode) {
                case 0:
                    // The top edge uses only the horizontal margin for width. For width 80 and
                    // margin 5, it starts at x+5 and is 70 wide.
                    UiPainter.drawTopEdge(gr, Node.tmpPoint.x + focusMarginX, Node.tmpPoint.y + focusMarginY, size.width - 2 * focusMarginX, focusImage, focusIndex);
                    return;
                case 1:
                    // The bottom edge ignores both margins and always gets the full node size.
                    UiPainter.drawBottomEdge(gr, Node.tmpPoint.x, Node.tmpPoint.y, size.width, size.height, focusImage, focusIndex);
                    return;
                case 2:
                    // For a 80 by 40 node with margins 5 and 2, the frame is 70 by 36 at x+5, y+2.
                    UiPainter.drawFrame(gr, Node.tmpPoint.x + focusMarginX, Node.tmpPoint.y + focusMarginY, size.width - 2 * focusMarginX, size.height - 2 * focusMarginY, focusImage, focusIndex);
                    return;
                default:
                    return;
            }
        } else {
            switch (mode) {
                case 0:
                    UiPainter.drawTopEdge(gr, Node.tmpPoint.x + marginX, Node.tmpPoint.y + marginY, size.width - 2 * marginX, image, index);
                    return;
                case 1:
                    UiPainter.drawBottomEdge(gr, Node.tmpPoint.x, Node.tmpPoint.y, size.width, size.height, image, index);
                    return;
                case 2:
                    UiPainter.drawFrame(gr, Node.tmpPoint.x + marginX, Node.tmpPoint.y + marginY, size.width - 2 * marginX, size.height - 2 * marginY, image, index);
                    return;
                default:
                    return;
            }
        }
    }
}
