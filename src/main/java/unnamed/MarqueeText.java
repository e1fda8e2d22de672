/*
 * Draws one string clipped to the node's content area, optionally over a tile, and when slot 50 is
 * set scrolls it inside a window read from a referenced int array. setText stores the string and,
 * when slot 56 is set, resizes the node to the measured text plus margins. paint keeps the
 * animation in the instance fields: it advances offset once every frames + 1 calls and otherwise
 * redraws at the last scrollPos. reset returns those fields to their first-pass values, and
 * copyFor builds a copy whose animation starts from zero.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MarqueeText extends Node {
    /**
     * Null or empty skips the clip and text steps in paint; the tile is still drawn.
     */
    private String text;
    /**
     * Paints since the last scroll step, compared with the frames value of the scroll parameters.
     */
    private int frameCount;
    /**
     * Shift last applied to the text origin, reapplied unchanged on paints between steps.
     */
    private int scrollPos;
    /**
     * Running scroll position: wrapped by a remainder in modes 0 to 3, held between 0 and
     * maxScroll in modes 4 and 5.
     */
    private int offset;
    /**
     * Direction of modes 4 and 5: true moves toward maxScroll, false back toward 0.
     */
    private boolean forward;
    private boolean firstPass;
    /**
     * Steps spent pinned at one end in modes 4 and 5; reset to 0 when the direction flips.
     */
    private int bounceCount;

    /**
     * Measures the text through setText with the slots taken from values, then starts the scroll
     * in its first-pass state; the name argument is not stored.
     */
    public MarqueeText(ScriptLayer host, int[] values, String name, String text) {
        super(host, values);
        setText(text);
        frameCount = 0;
        scrollPos = 0;
        offset = 0;
        firstPass = true;
        forward = true;

        state[12] = 0;
        // context type
        state[2] = 3;
        // paint passes slots 55 and 54 to the text draw calls as the horizontal and vertical
        // alignment; slot 52 at zero keeps the drawTextAligned path unless slot 53 is set.
        state[52] = 0;
        state[55] = 1;
        state[54] = 2;
    }

    /**
     * Leaves text null and the slots to the caller; copyFor fills in state and model afterwards.
     */
    public MarqueeText() {
        frameCount = 0;
        scrollPos = 0;
        offset = 0;
        firstPass = true;
        forward = true;
    }

    /**
     * After this the next scroll step applies the first-pass start gap again and a bounce starts
     * moving forward.
     */
    public final void reset() {
        frameCount = 0;
        scrollPos = 0;
        offset = 0;
        forward = true;
        firstPass = true;
        bounceCount = 0;
    }

    /**
     * The copy shares no scroll state and no text with this object; it starts fresh and
     * shares this one's handler, parent and renderer.
     */
    public final Node copyFor(ScriptLayer host) {
        // The no-argument constructor gives the copy zeroed animation fields; only the state
        // array, the host and what copyStateTo carries come from this node.
        Node copy = new MarqueeText();
        copy.state = cloneState();
        copy.model = host;
        copyStateTo(copy);

        return copy;
    }

    public final String getText() {
        return text;
    }

    /**
     * The size is recomputed only when slot 56 is set and a font is loaded; otherwise the node
     * keeps its size.
     */
    public final void setText(String text) {
        this.text = text;
        if (state[56] != 0) {
            Font font = DrawUtil.font;

            int textWidth;
            if (font != null) {
                // The width follows the same three-way choice as the draw calls in paint: rich
                // text when slot 53 is set, padded width when slot 52 is set, plain width
                // otherwise; the rich-text call gets a null Graphics and its return value is used
                // as the width.
                if (this.state[53] != 0) {
                    textWidth = DrawUtil.drawRichText(null, this.text, 0, 0, 0, 0, true, 0);
                } else if (this.state[52] != 0) {
                    textWidth = DrawUtil.getTextWidthPadded(this.text);
                } else {
                    textWidth = DrawUtil.getTextWidth(this.text);
                }

                int textHeight;
                if (this.state[52] != 0) {
                    textHeight = DrawUtil.getLineHeight();
                } else {
                    textHeight = DrawUtil.getFontHeight();
                }


                // Each axis adds four margin slots: a text 60 wide with horizontal slots 2, 2, 1
                // and 1 gives a width of 66.
                int marginX = state[15] + state[17] + state[19] + state[20];
                int marginY = state[16] + state[18] + state[22] + state[21];

                this.setSize(textWidth + marginX, textHeight + marginY);
            }
        }
    }

    public final void paint(Graphics graphics) {
        super.paint(graphics);
        // scratchRect is the content bounds moved to screen coordinates; tmpRect keeps the
        // relative bounds, and its width and height serve below as the wrap lengths of modes 0 to
        // 3.
        computeAbsolutePosition(tmpPoint);
        getContentBounds(tmpRect);
        scratchRect.left = tmpPoint.x + tmpRect.left;
        scratchRect.top = tmpPoint.y + tmpRect.top;
        scratchRect.width = tmpRect.width;
        scratchRect.height = tmpRect.height;

        // Node type 4 first draws the tile numbered in slot 63 from the tile set referenced by
        // slot 62, passing slot 64 on; a reference that resolves to null is skipped.
        if (state[2] == 4) {
            BridgeBase scriptData = model.script;
            TileSet tileSet = (TileSet) scriptData.resolveRef(state[62]);
            int tileNum = state[63];

            if (tileSet != null) {
                tileSet.draw(graphics, tileNum, scratchRect.left, scratchRect.top, state[64]);
            }
        }

        if (text != null && text.length() > 0) {
            int alignX = state[55];
            int alignY = state[54];
            int colorAttr = state[57];
            int maxLength = state[58];

            // The clip is saved for restoring after the text; clipRect only narrows the clip, so
            // the text stays inside the content area.
            int oldClipX = graphics.getClipX();
            int oldClipY = graphics.getClipY();
            int oldClipWidth = graphics.getClipWidth();
            int oldClipHeight = graphics.getClipHeight();
            graphics.clipRect(scratchRect.left, scratchRect.top, scratchRect.width, scratchRect.height);

            if (state[50] != 0) {
                // The referenced array must hold at least ten values; a fresh ScrollParams is
                // built on every paint, so changes to the array show on the next frame.
                int[] scrollParams = (int[]) model.script.resolveRef(state[51]);
                ScrollParams sp = new ScrollParams(
                        scrollParams[0], scrollParams[1], scrollParams[2], scrollParams[3],
                        scrollParams[4], scrollParams[5], scrollParams[6], scrollParams[7],
                        scrollParams[8], scrollParams[9]
                );

                // The scroll window is placed relative to the content origin, and the clip is
                // narrowed again to it.
                scratchRect.top += sp.offsetY;
                scratchRect.left += sp.offsetX;
                scratchRect.width = sp.width;
                scratchRect.height = sp.height;
                graphics.clipRect(scratchRect.left, scratchRect.top, scratchRect.width, scratchRect.height);

                // Between steps the old scrollPos is reapplied so the text holds still; with
                // frames 2 the offset moves on every third paint, as frameCount goes 1, 2 and then
                // resets.
                if (frameCount < sp.frames) {
                    frameCount++;
                    switch (sp.mode) {
                        case 0:
                        case 1:
                        case 5:
                            scratchRect.top += scrollPos;
                            break;
                        case 2:
                        case 3:
                        case 4:
                            scratchRect.left += scrollPos;
                            break;
                    }
                } else {
                    frameCount = 0;
                    switch (sp.mode) {
                        // Mode 0 adds speed and wraps by content height plus one font height, and
                        // the first step also adds a font height and the gap: with height 40, font
                        // 10, speed 2, gap 0 and window height 40 the first step gives offset 12
                        // and scrollPos -28.
                        case 0:
                            offset += sp.speed;
                            offset %= tmpRect.height + DrawUtil.getFontHeight();
                            if (firstPass) {
                                offset += DrawUtil.getFontHeight() + sp.gap;
                                firstPass = false;
                            }
                            scrollPos = offset - sp.height;
                            scratchRect.top += scrollPos;
                            break;
                        // Mode 1 runs the other way; Java's remainder keeps the sign of a negative
                        // offset, the first step adds gap minus the window height, and scrollPos
                        // adds the window height back.
                        case 1:
                            offset -= sp.speed;
                            offset %= tmpRect.height + DrawUtil.getFontHeight();
                            if (firstPass) {
                                offset += sp.gap - sp.height;
                                firstPass = false;
                            }
                            scrollPos = offset + sp.height;
                            scratchRect.top += scrollPos;
                            break;
                        // Modes 2 and 3 repeat modes 0 and 1 horizontally, wrapping by content
                        // width plus text width, using the window width, and mode 2 adds one text
                        // width on the first step.
                        case 2:
                            offset += sp.speed;
                            offset %= tmpRect.width + DrawUtil.getTextWidth(text);
                            if (firstPass) {
                                offset += sp.gap + DrawUtil.getTextWidth(text);
                                firstPass = false;
                            }
                            scrollPos = offset - sp.width;
                            scratchRect.left += scrollPos;
                            break;
                        case 3:
                            offset -= sp.speed;
                            offset %= tmpRect.width + DrawUtil.getTextWidth(text);
                            if (firstPass) {
                                offset += sp.gap - sp.width;
                                firstPass = false;
                            }
                            scrollPos = offset + sp.width;
                            scratchRect.left += scrollPos;
                            break;
                        case 4:
                        case 5:
                            // maxScroll is the free space between the window and the text width
                            // (mode 4) or one font height (mode 5); a positive value moves the
                            // offset between 0 and maxScroll, zero or less moves it between 0 and
                            // that negative limit so a larger text can show its far end.
                            int maxScroll = 0;
                            if (sp.mode != 5) {
                                maxScroll = sp.width - DrawUtil.getTextWidth(text);
                            } else {
                                maxScroll = sp.height - DrawUtil.getFontHeight();
                            }

                            // At an end the offset is pinned and bounceCount rises once per step
                            // until it passes that end's limit: with maxScroll 20, speed 5 and
                            // highLimit 2 the offset goes 5, 10, 15, 20, then stays at 20 for
                            // three steps, the third turning it back.
                            if (forward) {
                                if (maxScroll > 0) {
                                    offset += sp.speed;
                                    if (offset > maxScroll) {
                                        offset = maxScroll;
                                        bounceCount++;
                                        if (bounceCount > sp.highLimit) {
                                            bounceCount = 0;
                                            forward = false;
                                        }
                                    }
                                } else {
                                    // With maxScroll not positive the limits swap ends: lowLimit
                                    // governs the maxScroll end going forward and highLimit the 0
                                    // end coming back.
                                    offset -= sp.speed;
                                    if (offset < maxScroll) {
                                        offset = maxScroll;
                                        bounceCount++;
                                        if (bounceCount > sp.lowLimit) {
                                            bounceCount = 0;
                                            forward = false;
                                        }
                                    }
                                }
                            } else {
                                if (maxScroll > 0) {
                                    offset -= sp.speed;
                                    if (offset < 0) {
                                        offset = 0;
                                        bounceCount++;
                                        if (bounceCount > sp.lowLimit) {
                                            bounceCount = 0;
                                            forward = true;
                                        }
                                    }
                                } else {
                                    offset += sp.speed;
                                    if (offset > 0) {
                                        offset = 0;
                                        bounceCount++;
                                        if (bounceCount > sp.highLimit) {
                                            bounceCount = 0;
                                            forward = true;
                                        }
                                    }
                                }
                            }

                            // The bounce shift is the offset itself, added to left in mode 4 and
                            // to top in mode 5.
                            scrollPos = offset;
                            if (sp.mode != 5) {
                                scratchRect.left += scrollPos;
                            } else {
                                scratchRect.top += scrollPos;
                            }
                    }
                }
            }

            // Rich text ignores the alignment slots and starts at the shifted top-left with anchor
            // 20, Graphics.TOP | Graphics.LEFT; the other two paths align within scratchRect.
            if (state[53] != 0) {
                DrawUtil.drawRichTextWithFont(graphics, text, scratchRect.left, scratchRect.top, colorAttr, maxLength, state[52] != 0, 20, DrawUtil.font);
            } else if (state[52] != 0) {
                DrawUtil.drawTextInRect(graphics, text, scratchRect, colorAttr, maxLength, alignX, alignY);
            } else {
                graphics.setColor(colorAttr);
                DrawUtil.drawTextAligned(graphics, text, scratchRect, alignX, alignY);
            }

            // Restoring the saved clip means drawing after this call is not limited to the text
            // area.
            graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        }
    }
}
