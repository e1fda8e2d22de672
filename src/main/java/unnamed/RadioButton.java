/*
 * Draws a ring sized from the content height, a filled dot inside it when slot 65 is nonzero, and
 * the label over the same rectangle, all in the colour from slot 26.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RadioButton extends Node {
    private String label;

    public RadioButton(ScriptLayer host, int[] values, String name, String label) {
        super(host, values);
        state[2] = 14;
        this.label = null;
        // Starts without the dot.
        state[65] = 0;
        setAttribute(13, 1);
        this.label = label;
    }

    @Override
    public final void paint(Graphics graphics) {
        super.paint(graphics);
        getContentBounds(tmpRect);
        computeAbsolutePosition(tmpPoint);
        tmpRect.left += tmpPoint.x;
        tmpRect.top += tmpPoint.y;
        // With height 30 the ring is 19 wide at an inset of 5, and the dot is 15 wide at an inset
        // of 7.
        int outerSize = (tmpRect.height << 1) / 3 - 1;
        int offset = tmpRect.height / 6;
        graphics.setColor(state[26]);
        graphics.drawArc(tmpRect.left + offset, tmpRect.top + offset, outerSize, outerSize, 0, 360);

        if (state[65] != 0) {
            graphics.setColor(state[26]);
            int innerSize = tmpRect.height / 2;
            int innerOffset = tmpRect.height / 4;
            graphics.fillArc(tmpRect.left + innerOffset, tmpRect.top + innerOffset, innerSize, innerSize, 0, 360);
        }

        if (label != null && label.length() > 0) {
            graphics.setColor(state[26]);
            DrawUtil.drawTextAligned(graphics, label, tmpRect, 1, 16);
        }
    }
}
