package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Circle with a filled inner dot when attrs[65] is non-zero, and the label beside it.
 */
public final class RadioButton extends RenderContext {
    private String label;

    public RadioButton(ScriptLayer host, int[] values, String name, String label) {
        super(host, values);
        byte contextTypeIndex = 2;
        attrs[contextTypeIndex] = 14;
        this.label = null;
        byte checkedIndex = 65;
        int defaultChecked = 0;
        attrs[checkedIndex] = defaultChecked;
        setEnabled(true);
        this.label = label;
    }

    @Override
    public final void paint(Graphics graphics) {
        super.paint(graphics);
        sync(area);
        sync(parentBounds);
        area.x += parentBounds.x;
        area.y += parentBounds.y;
        // The ring has a diameter of about two-thirds of the height and is inset by a sixth, e.g.
        // height 30 gives a 19px ring at offset 5.
        int outerSize = (area.height << 1) / 3 - 1;
        int offset = area.height / 6;
        graphics.setColor(attrs[26]);
        graphics.drawArc(area.x + offset, area.y + offset, outerSize, outerSize, 0, 360);

        if (attrs[65] != 0) {
            graphics.setColor(attrs[26]);
            int innerSize = area.height / 2;
            int innerOffset = area.height / 4;
            graphics.fillArc(area.x + innerOffset, area.y + innerOffset, innerSize, innerSize, 0, 360);
        }

        if (label != null && label.length() > 0) {
            byte labelColorIndex = 26;
            graphics.setColor(attrs[labelColorIndex]);
            // The 1 and 16 constants set centre horizontal and top vertical alignment.
            DrawUtil.drawTextAligned(graphics, label, area, 1, 16);
        }
    }
}
