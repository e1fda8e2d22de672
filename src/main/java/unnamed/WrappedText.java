package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Multi-line text wrapped to the area width and shown as a window of attrs[55] lines, starting at
 * line attrs[56].
 */
public final class WrappedText extends RenderContext {
    private String text;
    private String[] lines;

    public WrappedText(ScriptLayer host, int[] values, String title) {
        super(host, values);
    }

    /**
     * A null argument is ignored and the previous text is kept.
     */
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
        sync(area);
        lines = StringUtil.wrapLines(this.text, area.width, DrawUtil.font);

        int lineHeight = DrawUtil.font.getHeight() + attrs[52];
        // The spacing attrs[52] sits between lines, so there is one fewer gap than there are
        // lines.
        int totalHeight = lineHeight * lines.length - attrs[52];
        int paddingY = attrs[16] + attrs[18] + attrs[21] + attrs[22];
        int totalHeightWithPadding = totalHeight + paddingY;

        // The height grows to fit the text, up to the cap in attrs[58]. layout must run before
        // area is synced again so that the visible line count uses the new height.
        if (attrs[58] >= totalHeightWithPadding) {
            byte heightIndex = 6;
            attrs[heightIndex] = totalHeightWithPadding;
            layout(-1, -1);
        } else {
            byte heightIndex = 6;
            attrs[heightIndex] = attrs[58];
            layout(-1, -1);
        }

        sync(area);
        attrs[53] = lines.length;
        attrs[55] = (area.height + attrs[52]) / (DrawUtil.font.getHeight() + attrs[52]);

        if (attrs[55] > 0) {
            // Ceiling division gives the number of pages, e.g. 7 lines at 3 per page gives 3.
            attrs[54] = (attrs[53] + attrs[55] - 1) / attrs[55];
        } else {
            attrs[54] = 1;
        }

        if (attrs[53] > attrs[53]) {
            byte lineCountIndex = 53;
            attrs[lineCountIndex] = attrs[lineCountIndex];
        }
    }

    @Override
    public final void paint(Graphics graphics) {
        super.paint(graphics);
        sync(parentBounds);

        int startY = parentBounds.y + attrs[16] + attrs[21];
        parentBounds.x += attrs[15] + attrs[19];
        int lineHeight = DrawUtil.font.getHeight() + attrs[52];
        int maxLine = attrs[56] + attrs[55];

        if (maxLine >= attrs[53]) {
            maxLine = attrs[53];
        }

        for (int i = attrs[56]; i < maxLine; i++) {
            DrawUtil.drawRichTextWithFont(graphics, lines[i], parentBounds.x, startY, attrs[26], attrs[25], attrs[50] != 0, 20, DrawUtil.font);
            startY += lineHeight;
        }
    }

    public final void refresh() {
        if (text != null) {
            layoutLines();
        }
    }
}
