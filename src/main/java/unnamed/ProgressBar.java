package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Bar drawn from a tile pair or from plain filled rectangles, with an optional percentage label
 * centred on top.
 */
public final class ProgressBar extends RenderContext {
    private TileSet fillIcon = null;
    private TileSet trackIcon = null;
    private int iconIndex;
    private int iconStyle;
    private int barStyle;

    /**
     * maxValue is stored at index 50 and minValue at 51, but paint reads them back the other way
     * round. The name argument is not stored.
     */
    public ProgressBar(ScriptLayer host, int[] values, String name, TileSet fillIcon,
            TileSet trackIcon, int iconIndex, int iconStyle, int maxValue,
            int minValue, int barStyle, int showPercentage) {
        super(host, values);
        byte maxValueIndex = 50;
        attrs[maxValueIndex] = maxValue;
        byte minValueIndex = 51;
        attrs[minValueIndex] = minValue;
        setPercentVisible(false);
        setPercentVisible(showPercentage != 0);
        this.barStyle = barStyle;
        this.fillIcon = fillIcon;
        this.trackIcon = trackIcon;
        this.iconIndex = iconIndex;
        this.iconStyle = iconStyle;
        short contextTypeIndex = 2;
        attrs[contextTypeIndex] = 13;
    }

    private void setPercentVisible(boolean visible) {
        attrs[54] = visible ? 1 : 0;
    }

    public final void paint(Graphics graphics) {
        int fillHeight;
        int displayValue;
        int barHeight;
        String percentText;
        int textWidth;
        super.paint(graphics);
        sync(area);
        sync(parentBounds);
        int maxValue = attrs[51];
        int minValue = attrs[50];
        displayValue = attrs[53];
        int textColor = attrs[26];
        area.x += parentBounds.x;
        area.y += parentBounds.y;

        if (fillIcon != null && trackIcon != null) {
            // Integer division. When the values span times the width exceeds displayValue the
            // result is 0, and if the span is 0 this throws ArithmeticException.
            barHeight = displayValue / ((minValue - maxValue) * fillIcon.getTileWidth(1));
            switch (barStyle) {
                case 16:
                    fillIcon.draw(graphics, iconIndex, area.x, area.y, 0, 20);
                    DrawUtil.drawTiledHorizontal(graphics, area.x + 2, area.y + 2, barHeight, trackIcon, iconStyle, 0);
                    break;
                case 32:
                    fillIcon.draw(graphics, iconIndex, area.x, area.y, 7, 20);
                    break;
            }
        } else {
            barHeight = displayValue / ((minValue - maxValue) * area.width);
            switch (barStyle) {
                case 16:
                    graphics.setColor(0xffffff);
                    graphics.fillRect(area.x, area.y, area.width, area.height);
                    graphics.setColor(attrs[25]);
                    graphics.fillRect(area.x, area.y, barHeight, area.height);
                    break;
                case 32:
                    graphics.setColor(0xffffff);
                    graphics.fillRect(area.x, area.y, area.width, area.height);
                    graphics.setColor(attrs[25]);
                    graphics.fillRect(area.x, area.y, barHeight, area.height);
                    break;
            }
        }

        if (attrs[54] == 1) {
            // This throws when attrs[50] is 0. The result is truncated toward zero before it is
            // shown.
            fillHeight = 100 * (displayValue - attrs[51]) / attrs[50];
            percentText = String.valueOf(fillHeight);
            graphics.setColor(textColor);
            textWidth = DrawUtil.font.stringWidth(percentText);
            DrawUtil.drawText(graphics, percentText, area.x + area.width / 2 - textWidth / 2, area.y, 20);
        }
    }
}
