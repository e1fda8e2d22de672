/*
 * Draws a horizontal bar filled in proportion to the value in slot 53 between the minimum in slot
 * 51 and the maximum in slot 50, and, when slot 54 is 1, the whole-number percentage centred on
 * the top edge. When both tile sets are given they draw the bar, otherwise filled rectangles do.
 * barStyle 16 or 32 picks the drawing; any other value draws no bar.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Node {
    private TileSet fillIcon = null;
    private TileSet trackIcon = null;
    private int iconIndex;
    private int iconStyle;
    private int barStyle;

    /**
     * maxValue is stored at index 50 and minValue at 51. The name argument is not stored.
     */
    public ProgressBar(ScriptLayer host, int[] values, String name, TileSet fillIcon,
            TileSet trackIcon, int iconIndex, int iconStyle, int maxValue,
            int minValue, int barStyle, int showPercentage) {
        super(host, values);
        state[50] = maxValue;
        state[51] = minValue;
        // Slot 54 ends up 1 only when showPercentage is nonzero, and paint tests it for exactly 1.
        setPercentVisible(false);
        setPercentVisible(showPercentage != 0);
        this.barStyle = barStyle;
        this.fillIcon = fillIcon;
        this.trackIcon = trackIcon;
        this.iconIndex = iconIndex;
        this.iconStyle = iconStyle;
        state[2] = 13;
    }

    private void setPercentVisible(boolean visible) {
        state[54] = visible ? 1 : 0;
    }

    public final void paint(Graphics graphics) {
        int percent;
        int displayValue;
        int fillWidth;
        String percentText;
        int textWidth;
        super.paint(graphics);
        getContentBounds(tmpRect);
        computeAbsolutePosition(tmpPoint);
        int maxValue = state[50];
        int minValue = state[51];
        // Equal limits count as a range of one, so the bar shows empty at the minimum.
        if (maxValue == minValue) maxValue++;
        displayValue = state[53];
        int textColor = state[26];
        tmpRect.left += tmpPoint.x;
        tmpRect.top += tmpPoint.y;

        if (fillIcon != null && trackIcon != null) {
            // The fill covers the part of the width that the value has reached from the minimum.
            fillWidth = (displayValue - minValue) * fillIcon.getFrameWidth(1) / (maxValue - minValue);
            switch (barStyle) {
                case 16:
                    // Style 16 draws frame iconIndex of fillIcon, then tiles trackIcon 2 pixels in
                    // from its corner over fillWidth, which is scaled to frame 1 of fillIcon
                    // rather than to the node width.
                    fillIcon.draw(graphics, iconIndex, tmpRect.left, tmpRect.top, 0, 20);
                    DrawUtil.drawTiledHorizontal(graphics, tmpRect.left + 2, tmpRect.top + 2, fillWidth, trackIcon, iconStyle, 0);
                    break;
                case 32:
                    // Style 32 draws only the fillIcon frame, passing 7 where style 16 passes 0,
                    // and ignores fillWidth.
                    fillIcon.draw(graphics, iconIndex, tmpRect.left, tmpRect.top, 7, 20);
                    break;
            }
        } else {
            // With minimum 0, maximum 10, value 4 and width 50 the fill is 4 * 50 / 10 = 20
            // pixels; the value is not clamped, so one outside the limits gives a fill below zero
            // or past the width.
            fillWidth = (displayValue - minValue) * tmpRect.width / (maxValue - minValue);
            switch (barStyle) {
                case 16:
                    // Both rectangle styles paint the whole area white, then the filled part in
                    // the colour from slot 25.
                    graphics.setColor(0xffffff);
                    graphics.fillRect(tmpRect.left, tmpRect.top, tmpRect.width, tmpRect.height);
                    graphics.setColor(state[25]);
                    graphics.fillRect(tmpRect.left, tmpRect.top, fillWidth, tmpRect.height);
                    break;
                case 32:
                    graphics.setColor(0xffffff);
                    graphics.fillRect(tmpRect.left, tmpRect.top, tmpRect.width, tmpRect.height);
                    graphics.setColor(state[25]);
                    graphics.fillRect(tmpRect.left, tmpRect.top, fillWidth, tmpRect.height);
                    break;
            }
        }

        if (state[54] == 1) {
            // The result is truncated toward zero before it is shown.
            percent = 100 * (displayValue - minValue) / (maxValue - minValue);
            percentText = String.valueOf(percent);
            graphics.setColor(textColor);
            textWidth = DrawUtil.font.stringWidth(percentText);
            DrawUtil.drawText(graphics, percentText, tmpRect.left + tmpRect.width / 2 - textWidth / 2, tmpRect.top, 20);
        }
    }
}
