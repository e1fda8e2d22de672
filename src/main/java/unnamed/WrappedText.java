/*
 * Wraps its text to the content width and keeps the layout in slots: 53 the line count, 55 how
 * many lines fit, 54 how many groups of that size the text needs, and 56 the first line drawn.
 * layoutLines sets the height from the wrapped text, capped by slot 58, then derives those
 * figures; paint draws the lines from slot 56 on that fit.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WrappedText extends Node {
    private String text;
    private String[] lines;

    public WrappedText(ScriptLayer host, int[] values, String title) {
        super(host, values);
    }

    public final void setText(String text) {
        if (text != null) {
            this.text = text;
            layoutLines();
        }
    }

    public final String getText() {
        return text;
    }

    private void layoutLines() {
        getContentBounds(tmpRect);
        lines = StringUtil.wrapLines(this.text, tmpRect.width, DrawUtil.font);

        int lineHeight = DrawUtil.font.getHeight() + state[52];
        // Slot 52 is the gap between lines, so the last line adds none: font 12, gap 2 and 3 lines
        // give 14 * 3 - 2 = 40.
        int totalHeight = lineHeight * lines.length - state[52];
        int paddingY = state[16] + state[18] + state[21] + state[22];
        int totalHeightWithPadding = totalHeight + paddingY;

        if (state[58] >= totalHeightWithPadding) {
            state[6] = totalHeightWithPadding;
            setSizeHint(-1, -1);
            invalidate();
        } else {
            state[6] = state[58];
            setSizeHint(-1, -1);
            invalidate();
        }

        // Bounds are read again because the height may have changed: with height 40 the fit is (40
        // + 2) / 14 = 3, and 5 lines then need (5 + 3 - 1) / 3 = 2 groups.
        getContentBounds(tmpRect);
        state[53] = lines.length;
        state[55] = (tmpRect.height + state[52]) / (DrawUtil.font.getHeight() + state[52]);

        if (state[55] > 0) {
            state[54] = (state[53] + state[55] - 1) / state[55];
        } else {
            state[54] = 1;
        }

        // A first line past the end of the new text goes back to the top.
        if (state[56] >= state[53]) {
            state[56] = 0;
        }
    }

    @Override
    public final void paint(Graphics graphics) {
        super.paint(graphics);
        computeAbsolutePosition(tmpPoint);

        int startY = tmpPoint.y + state[16] + state[21];
        tmpPoint.x += state[15] + state[19];
        int lineHeight = DrawUtil.font.getHeight() + state[52];
        int maxLine = state[56] + state[55];

        if (maxLine >= state[53]) {
            maxLine = state[53];
        }

        for (int i = state[56]; i < maxLine; i++) {
            DrawUtil.drawRichTextWithFont(graphics, lines[i], tmpPoint.x, startY, state[26], state[25], state[50] != 0, 20, DrawUtil.font);
            startY += lineHeight;
        }
    }

    /**
     * Rewraps after the width or slots change; does nothing before any text is set.
     */
    public final void refresh() {
        if (text != null) {
            layoutLines();
        }
    }
}
