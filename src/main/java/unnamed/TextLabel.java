/*
 * Draws a text string at a fixed offset from the node. The color changes to a focus color while
 * the pointer is over the node, and an outline can be drawn in a second color.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextLabel extends Painter {
    private String text;
    private int color;
    private int secondColor;
    private int focusColor;
    private int offsetX;
    private int offsetY;
    private boolean hasText;
    private boolean outlined;

    /**
     * Sets hasText, so paint draws nothing until this has been called once.
     */
    public final void setText(String t, int ox, int oy, boolean outlined, int c1, int c2, int focusC) {
        text = t;
        color = c1;
        secondColor = c2;
        focusColor = focusC;
        offsetX = ox;
        offsetY = oy;
        this.outlined = outlined;
        hasText = true;
    }

    public final void paint(Node node, Graphics gr) {
        gr.setColor(0);
        node.computeAbsolutePosition(Node.tmpPoint);
        // Only left and top are written here. The other rectangle fields keep whatever the shared
        // tmpRect last held.
        Node.tmpRect.left = Node.tmpPoint.x + offsetX;
        Node.tmpRect.top = Node.tmpPoint.y + offsetY;

        int currentColor = color;
        // Highlight state does not matter here; only pointer-over selects focusColor.
        if (node.isPointerOver()) {
            currentColor = focusColor;
        }

        if (hasText) {
            if (outlined) {
                // In outlined mode secondColor is passed as the outline color. In the plain path
                // it is unused.
                DrawUtil.drawTextInRect(gr, text, Node.tmpRect, currentColor, secondColor, 0, 0);
            } else {
                gr.setColor(currentColor);
                DrawUtil.drawTextAligned(gr, text, Node.tmpRect, 0, 0);
            }
        }
    }
}
