/*
 * Draws up to three layered icons from tile sets at a node's position. The first is a hover-only
 * icon at the node origin. The second is a main frame that swaps to an alternate frame on
 * highlight or pointer-over. The third is an independent second icon with its own tile set.
 * Indexes start at -1, and each layer is skipped while its index is negative.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class IconPainter extends Painter {
    private TileSet image;
    private TileSet secondImage;
    private short frameIndex = -1;
    private short altFrameIndex = -1;
    private short iconIndex = -1;
    private short flags;
    private short offsetX;
    private short offsetY;
    private short secondIndex;
    private short secondFlags;
    private short secondOffsetX;
    private short secondOffsetY;
    private boolean hasSecond;

    /**
     * Leaves altFrameIndex and iconIndex unchanged, so values from earlier setAltIcon or
     * setIconIndex calls stay active.
     */
    public final void setIcon(TileSet tile, short index, short flg, short ox, short oy) {
        image = tile;
        frameIndex = index;
        flags = flg;
        offsetX = ox;
        offsetY = oy;
    }

    /**
     * Shares the image field with the main frame, so this call also changes the tile set the main
     * frame draws from.
     */
    public final void setIconIndex(TileSet tile, short index) {
        image = tile;
        iconIndex = index;
    }

    public final void setAltIcon(TileSet tile, short idx, short altIdx, short flg, short ox, short oy) {
        image = tile;
        altFrameIndex = altIdx;
        frameIndex = idx;
        flags = flg;
        offsetX = ox;
        offsetY = oy;
    }

    /**
     * Disabling keeps the stored values but stops drawing. The second image is only assigned when
     * enabled is true.
     */
    public final void setSecondIcon(TileSet tile, boolean enabled, short idx, short flg, short ox, short oy) {
        hasSecond = enabled;
        if (hasSecond) {
            secondIndex = idx;
            secondFlags = flg;
            secondOffsetX = ox;
            secondOffsetY = oy;
            secondImage = tile;
        }
    }

    public final void paint(Node node, Graphics gr) {
        node.computeAbsolutePosition(Node.tmpPoint);
        node.getSize();

        // The hover icon ignores offsets and flags and is drawn at the node origin.
        if (iconIndex >= 0 && image != null && node.isPointerOver()) {
            image.draw(gr, iconIndex, Node.tmpPoint.x, Node.tmpPoint.y, 0);
        }

        if (frameIndex >= 0 && image != null) {
            // The alternate frame is used only when altFrameIndex is non-negative. Otherwise the
            // main frame is drawn in every state.
            if ((node.isHighlighted() || node.isPointerOver()) && altFrameIndex >= 0) {
                image.draw(gr, altFrameIndex, Node.tmpPoint.x + offsetX, Node.tmpPoint.y + offsetY, flags);
            } else {
                image.draw(gr, frameIndex, Node.tmpPoint.x + offsetX, Node.tmpPoint.y + offsetY, flags);
            }
        }

        if (hasSecond && secondIndex >= 0) {
            secondImage.draw(gr, secondIndex, Node.tmpPoint.x + secondOffsetX, Node.tmpPoint.y + secondOffsetY, secondFlags);
        }
    }
}
