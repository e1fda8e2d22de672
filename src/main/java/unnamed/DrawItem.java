/*
 * Holds one label that can be drawn in one of two ways. A number is drawn as a row of icons built
 * from its digits. A text string is drawn anchored, with the last flag off or on. draw picks the
 * way from kind and can first move the item by a per-frame offset. It caches the digit array, so
 * drawing the same value again does not convert it again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DrawItem {

    public byte kind; // 0 = number; 1, 2 = text
    public String text;
    public int fontSize;
    public int align;
    public int originX;
    public int originY;
    public int frameCount;
    public int frame;
    public int keyframeIndex;
    public byte[] frameOffsets;
    public int offsetX;
    public int offsetY;
    public boolean wrapped;
    public int slotX;
    public int slotY;
    public int slotW;
    public int slotH;
    public int slotZ;
    private int ownerKey;
    public Object tag;
    public int order;
    public BridgeBase subItem;
    /**
     * Integer.MAX_VALUE means no digits are cached yet, and cachedData starts as an empty array to
     * match.
     */
    private int cachedKey = Integer.MAX_VALUE;
    private int[] cachedData;

    public DrawItem(Panel panel, Object data, int type) {
        this.cachedData = new int[0];
        this.tag = null;
        // Of the arguments, only type is kept. It is later passed to drawIconRow when a number is
        // drawn.
        this.ownerKey = type;
    }

    public final void draw(Graphics g, int offX, int offY, int var, int minFrame, int maxFrame, int orientation) {
        // When frameOffsets is set, minFrame and maxFrame are forced to 0 and 100. Every call with
        // frame > 0 also adds the pair for frame-1 to the stored offset, so each draw moves the
        // item further. For example, the pair {3, -2} at frame 1 moves offsetX by 3 and offsetY by
        // -2 on each call.
        if (this.frameOffsets != null) {
            minFrame = 0;
            maxFrame = 100;
            if (this.frame > 0) {
                this.offsetX += this.frameOffsets[2 * (this.frame - 1)];
                this.offsetY += this.frameOffsets[2 * (this.frame - 1) + 1];
            }

            // The accumulated offset is subtracted from the requested position.
            offX = -this.offsetX + offX;
            offY = offY - this.offsetY;
        }
        switch (this.kind) {
            case 0:
                // The digits are rebuilt only when the value differs from the last one drawn.
                if (this.cachedKey != var) {
                    this.cachedData = DrawUtil.toDigits(var, true);
                    this.cachedKey = var;
                }
                DrawUtil.drawIconRow(g,offX, offY, this.cachedData, this.ownerKey, this.align, minFrame, maxFrame);
                return;
            case 1:
                DrawUtil.drawAnchoredText(g, offX, offY, this.text, this.align, minFrame, maxFrame, false);
                return;
            case 2:
                DrawUtil.drawAnchoredText(g, offX, offY, this.text, this.align, minFrame, maxFrame, true);
                return;
            default:
                return;
        }
    }

    /**
     * The result is true only for two text items of the same kind with equal non-null text and
     * equal align. Numeric items never compare equal, not even to themselves. An argument that is
     * not a DrawItem throws ClassCastException.
     */
    public final boolean equals(Object o) {
        DrawItem other;
        return ((other = (DrawItem)o).kind == 0 || this.kind != other.kind || this.text == null || !this.text.equals(other.text) || this.align != other.align) ? false : true;
    }

}
