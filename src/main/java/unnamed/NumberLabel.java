/*
 * Renders an integer as sprite text from a tile set, at the node's content origin shifted by an
 * offset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class NumberLabel extends Painter {
    private TileSet font;
    private int color;
    private int value;
    private int offsetX;
    private int offsetY;

    public final void setLabel(TileSet f, int c, int v, int ox, int oy) {
        font = f;
        color = c;
        offsetX = ox;
        offsetY = oy;
        value = v;
    }

    public final void paint(Node node, Graphics gr) {
        node.computeAbsolutePosition(Node.tmpPoint);
        node.getContentBounds(Node.tmpRect);
        // The content bounds are relative, so adding the absolute position and the offset gives
        // screen coordinates.
        Node.tmpRect.left += Node.tmpPoint.x + offsetX;
        Node.tmpRect.top += Node.tmpPoint.y + offsetY;
        // String.valueOf gives the decimal form, so -42 draws a minus sign followed by two digits.
        DrawUtil.drawSpriteText(gr, font, color, String.valueOf(value), Node.tmpRect.left, Node.tmpRect.top, 0, 0);
    }
}
