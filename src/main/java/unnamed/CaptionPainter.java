/*
 * Paints a caption in one of two looks. In the idle look it draws a single image frame. In the
 * active look, used when the pointer is over the node, the node is highlighted or the own
 * highlighted flag is set, it draws a filled bar with a top edge and two gradient lines. Text is
 * centered horizontally over either look, with an optional outline.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CaptionPainter extends Painter {
    private TileSet image;
    private int imageIndex;
    private int barIndex;
    private String text;
    private int selectedColor;
    private int outlineColor;
    private int textColor;
    private int barColor;
    private int[] gradientColors;
    private boolean outlined;
    private boolean highlighted;

    /**
     * image serves both looks. imageIdx is the idle frame, and barIdx is the edge frame whose
     * width also insets the gradient lines. The active look reads entries 0 and 1 of gradientCols,
     * so it needs at least two.
     */
    public final void setLabel(TileSet image, int imageIdx, int barIdx, int[] gradientCols, String text, int selColor, int outlineCol, int txtColor, int bgColor, boolean outlined) {
        this.image = image;
        this.imageIndex = imageIdx;
        this.barIndex = barIdx;
        this.text = text;
        this.selectedColor = selColor;
        this.outlineColor = outlineCol;
        this.outlined = outlined;
        this.textColor = txtColor;
        this.barColor = bgColor;
        this.gradientColors = gradientCols;
    }

    /**
     * This flag forces the active look independently of the node's own pointer and highlight
     * state.
     */
    public final void setHighlighted(boolean val) {
        highlighted = val;
    }

    public final void paint(Node node, Graphics gr) {
        node.computeAbsolutePosition(Node.tmpPoint);
        Size size = node.getSize();

        // Vertical offset that centers one font line in the node. For height 30 and font height 12
        // it is 9.
        int textY = (size.height - DrawUtil.fontHeight) / 2;

        if (!node.isPointerOver() && !node.isHighlighted() && !highlighted) {
            image.draw(gr, imageIndex, Node.tmpPoint.x, Node.tmpPoint.y + textY, 0);
        } else {
            gr.setColor(barColor);
            // The bar fill starts 2 pixels in and is 4 narrower and 4 shorter.
            gr.fillRect(Node.tmpPoint.x + 2, Node.tmpPoint.y + 2, size.width - 4, size.height - 4);

            UiPainter.drawTopEdge(gr, Node.tmpPoint.x, Node.tmpPoint.y, size.width, image, barIndex);
            for (int i = 0; i < 2; i++) {
                // Each gradient line is one pixel tall at rows 0 and 1 and is inset by the bar
                // frame width on both sides.
                gr.setColor(gradientColors[i]);
                gr.fillRect(Node.tmpPoint.x + image.getFrameWidth(barIndex), Node.tmpPoint.y + i, size.width - 2 * image.getFrameWidth(barIndex), 1);
            }
        }

        // Only left and top are overwritten with the absolute position. The other fields keep the
        // content-bounds values.
        node.getContentBounds(Node.tmpRect);
        Node.tmpRect.left = Node.tmpPoint.x;
        Node.tmpRect.top = Node.tmpPoint.y;

        // Center text horizontally
        Node.tmpRect.left += (size.width - DrawUtil.font.stringWidth(text)) / 2;

        int textColor = this.textColor;

        if (!node.isPointerOver() && !node.isHighlighted() && !highlighted) {
            // With textY 9, frame height 20 and font height 12, the top moves down by 9 + 4 = 13.
            Node.tmpRect.top += textY + (image.getFrameHeight(imageIndex) - DrawUtil.fontHeight) / 2;
        } else {
            textColor = selectedColor;
            Node.tmpRect.top += 1;
        }

        if (outlined) {
            DrawUtil.drawTextInRect(gr, text, Node.tmpRect, textColor, outlineColor, 0, 0);
        } else {
            gr.setColor(textColor);
            DrawUtil.drawTextAligned(gr, text, Node.tmpRect, 0, 0);
        }
    }
}
