package unnamed;

import javax.microedition.lcdui.Graphics;

/// Simple rectangular paint strategy. Supports either solid fill color or tiled art fill,
/// with optional color change when focused or pressed. Used for filling widget interiors.
public final class OverlayPainter extends Painter {

    private int fillColor;

    private int altFillColor;

    private int imageIndex;

    private int insetX;
    private int insetY;

    /// True: paint a solid rectangle. False: tile the art image if textured.
    private boolean filled;

    private boolean useAltColor;

    private boolean textured;

    /// Sets up the solid-fill rendering mode. When filled is true, the
    /// widget draws a solid rectangle using the given color inset by
    /// (insetX, insetY). If useAltColor is true and the widget is focused
    /// or pressed, the alternative color is used instead.

    public final void configureFill(boolean filledMode, boolean altOnFocus, int color, int altColorValue, int x, int y) {
        filled = filledMode;
        useAltColor = altOnFocus;
        fillColor = color;
        altFillColor = altColorValue;
        insetX = x;
        insetY = y;
    }

    /// Configures the image-tiling mode. When textured is true and filled is
    /// false, the widget tiles the art image given by index within the inset area.

    public final void configureImage(boolean texturedMode, int index) {
        textured = texturedMode;
        imageIndex = index;
    }

    public final void paint(Node rc, Graphics g) {
        if (rc == null) return;

        // Drawing is relative to the shared point, which computeAbsolutePosition fills with the
        // widget position.
        rc.computeAbsolutePosition(Node.tmpPoint);
        Size sz = rc.getSize();

        // Solid fill takes priority; the image is not tiled when filled is set.
        if (filled) {
            int color = fillColor;
            if (useAltColor && (rc.isPointerOver() || rc.isPointerDown())) {
                color = altFillColor;
            }
            g.setColor(color);
            // Insets shrink both sides, so inset 2 on a 20-wide widget fills 16 pixels starting at
            // x+2.
            g.fillRect(Node.tmpPoint.x + insetX, Node.tmpPoint.y + insetY,
                       sz.width - 2 * insetX, sz.height - 2 * insetY);
            return;
        }

        if (textured) {
            // Nothing is drawn when neither mode is configured.
            DrawUtil.fillArea(g, imageIndex, Node.tmpPoint.x + insetX, Node.tmpPoint.y + insetY,
                          sz.width - 2 * insetX, sz.height - 2 * insetY);
        }
    }
}
