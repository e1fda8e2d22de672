package unnamed;

import javax.microedition.lcdui.Graphics;

/// Button/frame rendering strategy with three modes, checked in this order:
/// thin line drawing, tiled-edge decorative borders, and flat outline fills.
/// The first mode that is configured is the one painted.
public final class BorderPainter extends Painter {

    private int[] fillColors;

    private int[] altFillColors;

    private int[] lineColors;

    private int[] lineOffsetsX;

    private int[] lineOffsetsY;

    private TileSet tileSet;

    private short cornerTile;

    private short altCornerTile;

    private short borderWidth;

    private short borderHeight;

    private short offsetX;

    private short offsetY;

    private short bottomTileHeight;

    private short rightTileWidth;

    private boolean outlined;

    private boolean useAltColors;

    private boolean lineMode;

    /// Configures this button to render thin 1-pixel lines instead of
    /// tiled borders. Each color in the array gets a line drawn at the
    /// corresponding (lineOffsetsX[i], lineOffsetsY[i]) offset from origin.
    /// When active, the other modes in paint() are skipped.

    public final void configureLines(boolean enabled, int[] colors, int[] lineOffsetsX, int[] lineOffsetsY) {
        // The flag enables line mode; true switches the other modes off in paint().
        lineMode = enabled;
        lineColors = colors;
        this.lineOffsetsX = lineOffsetsX;
        this.lineOffsetsY = lineOffsetsY;
    }

    /// Configures this button to use a tiled border image instead of
    /// flat line drawing. Computes the bottom-tile height and right-tile
    /// width from the supplied tile indices.

    public final void configureTiles(TileSet set, short tileIndex, short altTileIndex, short x, short y, short width, short height) {
        tileSet = set;
        cornerTile = tileIndex;
        borderWidth = width;

        altCornerTile = altTileIndex;
        borderHeight = height;

        offsetX = x;
        offsetY = y;

        // The bottom edge reuses the corner tile, so its height sets where the bottom row starts.
        bottomTileHeight = (short)set.getFrameHeight(tileIndex);
        if (altTileIndex == tileIndex) {
            // With one shared tile the right edge width is taken from the tile height, matching a
            // rotated tile.
            rightTileWidth = (short)set.getFrameHeight(tileIndex);
        } else {
            rightTileWidth = (short)set.getFrameWidth(altTileIndex);
        }
    }

    /// Configures this button for the colored-outline rendering mode.
    /// The button draws concentric hollow rectangles from the colors in
    /// the arrays, with normal and alt color tiers. Uses (offsetX, offsetY)
    /// and (width, height) to position the outline. If active is true, the
    /// edges are drawn with DrawUtil.fillArea instead of Graphics.fillRect.
    /// Also enables the alt-color tier.

    public final void configureOutline(int[] normalColors, int[] altColors, short x, short y, short width, short height, boolean active) {
        fillColors = normalColors;
        altFillColors = altColors;
        offsetX = x;
        offsetY = y;
        borderWidth = width;
        borderHeight = height;
        outlined = active;
        // Calling this always re-enables alt colors; call setUseAltColors afterwards to turn them
        // off.
        useAltColors = true;
    }

    /// Enables or disables the alt-color tier. When enabled and the widget
    /// is focused, the alt color array is used. When disabled, the normal
    /// color array is always used.

    public final void setUseAltColors(boolean altColors) {
        useAltColors = altColors;
    }

    public final void paint(Node rc, Graphics g) {
        rc.computeAbsolutePosition(Node.tmpPoint);
        Size sz = rc.getSize();

        if (lineMode) {
            // lineOffsetsX and lineOffsetsY must be at least as long as lineColors.
            for (int i = 0; i < lineColors.length; i++) {
                g.setColor(lineColors[i]);
                // Each line is inset by its X offset on both ends: offset 2 on a 30-wide widget
                // spans x+2 to x+28.
                g.drawLine(
                        Node.tmpPoint.x + lineOffsetsX[i],
                        Node.tmpPoint.y + lineOffsetsY[i],
                        Node.tmpPoint.x + lineOffsetsX[i] + sz.width - 2 * lineOffsetsX[i],
                        Node.tmpPoint.y + lineOffsetsY[i]
                );
            }
            return;
        }

        // Tiled mode wins over the outline mode whenever a tile set is configured.
        if (tileSet != null) {
            DrawUtil.drawTiledHorizontal(g, Node.tmpPoint.x + offsetX, Node.tmpPoint.y, borderWidth, tileSet, cornerTile, 0);

            // The bottom row sits flush with the widget bottom using the tile height computed in
            // configureTiles.
            DrawUtil.drawTiledHorizontal(g, Node.tmpPoint.x + offsetX, Node.tmpPoint.y + sz.height - bottomTileHeight, borderWidth,
                                     tileSet, cornerTile, 3);

            int leftFlags = 0;
            int rightFlags = 3;
            // A shared corner tile uses flag sets 4 and 7 for the side edges, instead of 0 and 3.
            if (cornerTile == altCornerTile) {
                leftFlags = 4;
                rightFlags = 7;
            }

            DrawUtil.drawTiledVertical(g, Node.tmpPoint.x, Node.tmpPoint.y + offsetY, borderHeight, tileSet, altCornerTile, leftFlags);

            DrawUtil.drawTiledVertical(g, Node.tmpPoint.x + sz.width - rightTileWidth, Node.tmpPoint.y + offsetY, borderHeight,
                                     tileSet, altCornerTile, rightFlags);
            return;
        }

        if (fillColors == null && altFillColors == null) return;

        int[] colors = null;
        if (fillColors != null) colors = fillColors;
        // Alt colors apply only on focus, not on press, and only while the alt tier is enabled.
        if (altFillColors != null && rc.isPointerOver() && useAltColors) {
            colors = altFillColors;
        }
        if (colors == null) return;

        // Ring i is inset by i pixels on every side, so each color draws one pixel further in than
        // the last.
        for (int i = 0; i < colors.length; i++) {
            g.setColor(colors[i]);

            if (outlined) {
            // In this mode colors[i] is passed to fillArea in place of an image index.
            DrawUtil.fillArea(g, colors[i], Node.tmpPoint.x + i + offsetX, Node.tmpPoint.y + i, borderWidth - 2 * i, 1);
            DrawUtil.fillArea(g, colors[i], Node.tmpPoint.x + i, Node.tmpPoint.y + i + offsetY, 1, borderHeight - 2 * i);
            DrawUtil.fillArea(g, colors[i], Node.tmpPoint.x + i + offsetX, Node.tmpPoint.y + sz.height - (i + 1), borderWidth - 2 * i, 1);
            DrawUtil.fillArea(g, colors[i], Node.tmpPoint.x + sz.width - (i + 1), Node.tmpPoint.y + i + offsetY, 1, borderHeight - 2 * i);
            } else {
            g.fillRect(Node.tmpPoint.x + i + offsetX, Node.tmpPoint.y + i, borderWidth - 2 * i, 1);
            g.fillRect(Node.tmpPoint.x + i, Node.tmpPoint.y + i + offsetY, 1, borderHeight - 2 * i);
            g.fillRect(Node.tmpPoint.x + i + offsetX, Node.tmpPoint.y + sz.height - (i + 1), borderWidth - 2 * i, 1);
            g.fillRect(Node.tmpPoint.x + sz.width - (i + 1), Node.tmpPoint.y + i + offsetY, 1, borderHeight - 2 * i);
            }
        }
    }
}
