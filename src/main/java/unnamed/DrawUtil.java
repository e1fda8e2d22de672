/*
 * Draws interface pieces on a MIDP Graphics: rectangle fills that respect alpha, outlined and
 * aligned text, framed borders, tiled and corner sprites from a TileSet, numbers built from digit
 * frames, and inline rich-text runs produced by StringUtil.wrapText. Text widths and line heights
 * grow by one or two pixels to leave room for the outline that the current GameMidlet.outlineStyle
 * draws. The tiled and filled draws save the clip, narrow it to the target rectangle and restore
 * it afterwards, so the caller's clip is left as it was. Several helpers accept a null Graphics
 * and then only measure, returning the x or width that the text would take.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing helpers that share one system font, a per-colour tile cache and
 * GameMidlet.outlineStyle.
 */
public class DrawUtil {
    /**
     * Small plain system font (MIDP face 0, style 0, size 8). Every measurement here uses it
     * unless a font is passed in.
     */
    public static final Font font = Font.getFont(0, 0, 8);
    public static int fontHeight;
    private static int unusedCounter;
    /**
     * Set to the plain font height in the static block; getLineHeight returns the outline-adjusted
     * value instead.
     */
    public static int lineHeight;
    public static Graphics currentGraphics;
    private static Image tileImage;
    /**
     * Maps an ARGB colour, boxed as an Integer, to its 16x16 translucent tile; createTile adds
     * entries and nothing here removes them.
     */
    private static Hashtable imageCache;

    /**
     * Swaps each direction code 0-7 with its partner: 0 with 2, 1 with 3, 4 with 5 and 6 with 7;
     * any other value comes back unchanged.
     */
    public static int flipDirection(int dir) {
        int flipped = dir;
        switch (dir) {
            case 0: flipped = 2; break;
            case 1: flipped = 3; break;
            case 2: flipped = 0; break;
            case 3: flipped = 1; break;
            case 4: flipped = 5; break;
            case 5: flipped = 4; break;
            case 6: flipped = 7; break;
            case 7: flipped = 6; break;
        }
        return flipped;
    }

    /**
     * Fills with an ARGB colour: alpha 0 draws nothing, alpha 255 uses a plain fillRect, and any
     * partial alpha tiles a cached 16x16 translucent image, because MIDP fillRect draws opaque RGB
     * only.
     */
    public static void fillArea(Graphics g, int color, int x, int y, int w, int h) {
        if ((color & (int) 0xFF000000) == 0) return;

        if ((color & (int) 0xFF000000) == (int) 0xFF000000) {
            g.setColor(color & 0xFFFFFF);
            g.fillRect(x, y, w, h);
            return;
        }

        Integer colorKey = new Integer(color);
        tileImage = (Image) imageCache.get(colorKey);
        if (tileImage == null) {
            // createTile also stores the new tile in imageCache, so each colour is built only
            // once.
            tileImage = createTile(color);
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // clipRect intersects with the caller's clip, so tiles that run past w or h are cut off at
        // the rectangle edge.
        g.clipRect(x, y, w, h);

        // Rounds up to whole 16-pixel tiles: w = 40 gives (40 + 15) >> 4 = 3 columns covering 48
        // pixels, and the clip trims the extra 8.
        int rows = h + 15 >> 4;
        int cols = w + 15 >> 4;
        int ix = x;
        int iy = y;

        for (int r = 0; r < rows; ++r) {
            for (int c = 0; c < cols; ++c) {
                // Anchor 20 is TOP|LEFT, so each tile's corner sits at (ix, iy).
                g.drawImage(tileImage, ix, iy, 20);
                ix += 16;
            }
            iy += 16;
            ix = x;
        }

        // Restores the saved clip so later drawing is not confined to this rectangle.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Builds a 16x16 image in which every pixel holds the given ARGB value, with alpha processing
     * on, and caches it under that colour.
     */
    private static Image createTile(int color) {
        int[] pixels = new int[256];
        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = color;
        }
        Image img = Image.createRGBImage(pixels, 16, 16, true);
        imageCache.put(new Integer(color), img);
        return img;
    }

    public static int getFontHeight() {
        return font.getHeight();
    }

    /**
     * Adds the vertical room the outline takes: styles 0 and 1 draw copies up to two pixels lower,
     * style 2 one pixel lower, and any other style adds nothing.
     */
    public static int getLineHeight() {
        int h = font.getHeight();
        switch (GameMidlet.outlineStyle) {
            case 0:
            case 1:
                h += 2;
                break;
            case 2:
                ++h;
                break;
        }
        return h;
    }

    public static int getTextWidth(String s) {
        if (s == null) return 0;
        return font.stringWidth(s);
    }

    /**
     * Same padding rule as getLineHeight, applied horizontally; null text measures 0.
     */
    public static int getTextWidthPadded(String s) {
        if (s == null) return 0;
        int w = font.stringWidth(s);
        switch (GameMidlet.outlineStyle) {
            case 0:
            case 1:
                w += 2;
                break;
            case 2:
                ++w;
                break;
        }
        return w;
    }

    /**
     * alignRect moves r.left and r.top in place, so the caller's Rect ends up holding the text
     * position; anchor 0 is treated by MIDP as TOP|LEFT.
     */
    public static void drawTextInRect(Graphics g, String text, Rect r, int color, int outlineColor, int align, int align2) {
        alignRect(r, text, false, align, align2);
        drawOutlinedText(g, text, r.left, r.top, color, outlineColor, 0);
    }

    /**
     * Style 0 stamps the outline colour at all eight positions around (x+1, y+1) and style 1 at
     * the four edge-adjacent ones; both then draw the main colour at (x+1, y+1). Style 2 draws one
     * shadow at (x+1, y+1) and the main text at (x, y). Any other style draws only the main text,
     * at (x+1, y+1).
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outlineColor, int anchor) {
        switch (GameMidlet.outlineStyle) {
            case 0:
                g.setColor(outlineColor);
                drawText(g, text, x + 2, y, anchor);
                drawText(g, text, x, y + 2, anchor);
                drawText(g, text, x, y, anchor);
                drawText(g, text, x + 2, y + 2, anchor);
                drawText(g, text, x + 1, y, anchor);
                drawText(g, text, x + 1, y + 2, anchor);
                drawText(g, text, x, y + 1, anchor);
                drawText(g, text, x + 2, y + 1, anchor);
                break;
            case 1:
                g.setColor(outlineColor);
                drawText(g, text, x + 1, y, anchor);
                drawText(g, text, x + 1, y + 2, anchor);
                drawText(g, text, x, y + 1, anchor);
                drawText(g, text, x + 2, y + 1, anchor);
                break;
            case 2:
                g.setColor(outlineColor);
                drawText(g, text, x + 1, y + 1, anchor);
                g.setColor(color);
                drawText(g, text, x, y, anchor);
                return;
        }

        g.setColor(color);
        drawText(g, text, x + 1, y + 1, anchor);
    }

    public static void drawText(Graphics g, String s, int x, int y, int anchor) {
        g.drawString(s, x, y, anchor);
    }

    /**
     * Same alignment as drawTextInRect, but draws unoutlined text in whatever colour g already
     * holds.
     */
    public static void drawTextAligned(Graphics g, String text, Rect r, int align, int align2) {
        alignRect(r, text, false, align, align2);
        drawText(g, text, r.left, r.top, 0);
    }

    /**
     * Shifts r in place: align 1 (HCENTER) centres and 8 (RIGHT) right-aligns; align2 32 (BOTTOM)
     * bottom-aligns, 2 (VCENTER) centres, and 16 or anything else keeps the top. Example: r.width
     * 100 and text width 40 give left += 30. Text wider than r gives a negative shift, and null or
     * empty text leaves r untouched.
     */
    private static void alignRect(Rect r, String text, boolean recalcFont, int align, int align2) {
        if (text == null || text.length() <= 0) return;

        int textW = font.stringWidth(text);
        int textH = font.getHeight();

        switch (align) {
            case 1: r.left += (r.width - textW) / 2; break;
            case 8: r.left += r.width - textW; break;
        }

        switch (align2) {
            case 16: break;
            case 32: r.top += r.height - textH; break;
            case 2: r.top += (r.height - textH) / 2; break;
        }
    }

    /**
     * Fills with the lightest palette colour, then draws four outlines, each inset one pixel more.
     * Since drawRect covers w+1 by h+1 pixels, the outermost line reaches one pixel past the fill
     * on the right and bottom.
     */
    public static void drawBevelFrame(Graphics g, int x, int y, int w, int h) {
        int i = 0;
        int j = 0;
        int k = y;
        int l = x;
        Graphics g2 = g;

        int[] colors = {0xF9D597, 0xC07425, 0xE2A45C, 0xE3B366, 0xE8C590};
        int[] colors2 = {0xF9D597, 0xC07425, 0xE2A45C, 0xE3B366, 0xE8C590};

        g2.setColor(colors2[0]);
        g2.fillRect(l, k, w, h);
        g2.setColor(colors2[1]);
        g2.drawRect(l, k, w, h);
        g2.setColor(colors2[2]);
        g2.drawRect(l + 1, k + 1, w - 2, h - 2);
        g2.setColor(colors2[3]);
        g2.drawRect(l + 2, k + 2, w - 4, h - 4);
        g2.setColor(colors2[4]);
        g2.drawRect(l + 3, k + 3, w - 6, h - 6);
    }

    /**
     * Draws one outline per colour, each one pixel further in. With fill set, colors[0] fills the
     * area and the outlines start from colors[1]. For w = 10 the outlines are drawn 9, 7, 5 wide,
     * and drawRect's extra pixel makes the first cover exactly w.
     */
    public static void drawBorderLines(Graphics g, int x, int y, int w, int h, int[] colors, boolean fill) {
        int n = colors.length;
        int i = 0;

        if (fill) {
            g.setColor(colors[0]);
            g.fillRect(x, y, w - 1, h - 1);
            i = 1;
        }

        // Starts one step outside, so the loop's first increment lands on the outer edge at (x, y)
        // with size w-1 by h-1.
        int ix = x - 1;
        int iy = y - 1;
        int iw = w + 1;
        int ih = h + 1;

        for (i = i; i < n; ++i) {
            ++ix;
            ++iy;
            iw -= 2;
            ih -= 2;
            g.setColor(colors[i]);
            g.drawRect(ix, iy, iw, ih);
        }
    }

    /**
     * Draws the frame in each corner whose bit is set: 1 top-left, 2 top-right, 4 bottom-left, 8
     * bottom-right. Each copy sits flush with the rectangle edges and gets transform 0, 2, 1 or 3
     * respectively.
     */
    public static void drawCornerTiles(Graphics g, int x, int y, int w, int h, TileSet sprite, int frame, int corners) {
        int tw = sprite.getFrameWidth(frame);
        int th = sprite.getFrameHeight(frame);

        if ((corners & 1) != 0) {
            sprite.draw(g, frame, x, y, 0);
        }
        if ((corners & 2) != 0) {
            sprite.draw(g, frame, x + w - tw, y, 2);
        }
        if ((corners & 4) != 0) {
            sprite.draw(g, frame, x, y + h - th, 1);
        }
        if ((corners & 8) != 0) {
            sprite.draw(g, frame, x + w - tw, y + h - th, 3);
        }
    }

    public static void drawTiledHorizontal(Graphics g, int x, int y, int w, TileSet sprite, int frame, int flags) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        int tw = sprite.getFrameWidth(frame);
        int th = sprite.getFrameHeight(frame);

        // Flags 4-7 swap the frame's width and height, so the stepping and the clip height follow
        // the transformed tile.
        switch (flags) {
            case 4: case 5: case 6: case 7: {
                int tmp = tw;
                tw = th;
                th = tmp;
                break;
            }
        }

        // Rounds the copy count up: w = 50 with tw = 16 gives 3 copies plus a remainder, so 4
        // copies, with the clip cutting the last.
        int count = w / tw;
        if (w % tw > 0) ++count;

        g.clipRect(x, y, w, th);
        int ix = x;

        for (int i = 0; i < count; ++i) {
            sprite.draw(g, frame, ix, y, flags);
            ix += tw;
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Vertical counterpart of drawTiledHorizontal: copies step down by the (possibly swapped) tile
     * height, clipped to the tile width by h.
     */
    public static void drawTiledVertical(Graphics g, int x, int y, int h, TileSet sprite, int frame, int flags) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        int tw = 0;
        int th = 0;

        switch (flags) {
            case 0: case 1: case 2: case 3:
                tw = sprite.getFrameWidth(frame);
                th = sprite.getFrameHeight(frame);
                break;
            case 4: case 5: case 6: case 7:
                tw = sprite.getFrameHeight(frame);
                th = sprite.getFrameWidth(frame);
                break;
        }

        int count = h / th;
        if (h % th > 0) ++count;

        g.clipRect(x, y, tw, h);
        int iy = y;

        for (int i = 0; i < count; ++i) {
            sprite.draw(g, frame, x, iy, flags);
            iy += th;
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Fills w by h with a grid of copies, each count rounded up and the edges clipped. It steps by
     * the frame's unswapped width and height whatever flags is.
     */
    public static void drawTiledArea(Graphics g, int x, int y, int w, int h, TileSet sprite, int frame, int flags) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        int tw = sprite.getFrameWidth(frame);
        int th = sprite.getFrameHeight(frame);

        int cols = w / tw;
        if (w % tw > 0) ++cols;
        int rows = h / th;
        if (h % th > 0) ++rows;

        g.clipRect(x, y, w, h);
        int ix = x;
        int iy = y;

        for (int r = 0; r < rows; ++r) {
            ix = x;
            for (int c = 0; c < cols; ++c) {
                sprite.draw(g, frame, ix, iy, flags);
                ix += tw;
            }
            iy += th;
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws value's digits left to right from GameConfig.digitSheet, each frame offset by
     * firstFrame and each step using that frame's own width. A negative value gets frame
     * firstFrame+11 first; with showNegative set, a non-negative value gets firstFrame+10 first.
     */
    public static void drawNumber(Graphics g, int value, int x, int y, int firstFrame, boolean showNegative) {
        int[] digits = toDigits(value, showNegative);
        for (int i = 0; i < digits.length; ++i) {
            int frame = digits[i];
            frame += firstFrame;
            GameConfig.digitSheet.draw(g, frame, x, y);
            x += GameConfig.digitSheet.getFrameWidth(frame);
        }
    }

    /**
     * Centres the row on x using the width of frame firstFrame times the icon count, and lifts it
     * by rowIndex*rowOffset/100 pixels. Example: 3 icons 8 wide start at x-12, and rowIndex 2 with
     * rowOffset 50 lifts the row by 1 pixel. A firstFrame of 0 falls back to GameMidlet.iconFrame.
     */
    public static void drawIconRow(Graphics g, int x, int y, int[] indices, int firstFrame, int direction, int rowIndex, int rowOffset) {
        if (firstFrame == 0) firstFrame = GameMidlet.iconFrame;
        int iconBase = firstFrame;
        // Each direction moves to its own frame block, GameMidlet.iconFrameStep frames apart.
        firstFrame += direction * GameMidlet.iconFrameStep;

        int totalW = indices.length * GameConfig.digitSheet.getFrameWidth(firstFrame);
        int startX = x - totalW / 2;
        int startY = y - rowIndex * rowOffset / 100;

        for (int i = 0; i < indices.length; ++i) {
            int frame = indices[i];
            frame += firstFrame;
            GameConfig.digitSheet.draw(g, frame, startX, startY);
            startX += GameConfig.digitSheet.getFrameWidth(frame);
        }
    }

    /**
     * Returns the digit values most significant first, preceded by 11 for a negative value or,
     * when showPositiveSign is set, 10 for a non-negative one. For example, -42 gives {11, 4, 2}.
     */
    public static int[] toDigits(int value, boolean showPositiveSign) {
        Vector digits = new Vector();
        if (value < 0) {
            digits.addElement(new Integer(11));
            value = -value;
        } else if (showPositiveSign) {
            digits.addElement(new Integer(10));
        }

        String s = new StringBuffer().append(value).toString();
        for (int i = 0; i < s.length(); ++i) {
            // Subtracting '0' (48) turns each decimal character into its digit value.
            digits.addElement(new Integer(s.charAt(i) - 48));
        }

        int[] result = new int[digits.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = ((Integer) digits.elementAt(i)).intValue();
        }
        return result;
    }

    /**
     * Draws s one frame per character, every cell cw+padding wide, and returns the total advance.
     * Digits map to frames 0-9 and + - / ( ) % to frames 10-15 past firstFrame; any other
     * character leaves a blank cell. With g null it only measures.
     */
    public static int drawSpriteText(Graphics g, TileSet sprite, int firstFrame, String s, int x, int y, int padding, int align) {
        int frame;

        if (sprite == null) return 0;

        int cw = sprite.getFrameWidth(firstFrame);
        int ch = sprite.getFrameHeight(firstFrame);
        int len = s.length();
        // All cells use the width of firstFrame, so the layout is fixed-pitch whatever frames are
        // drawn.
        int totalW = len * (cw + padding);

        // Align bits position the block relative to (x, y): 1 centres and 8 right-aligns
        // horizontally, 2 centres and 32 bottom-aligns vertically. "12" with cw 6 and padding 1 is
        // 14 wide, so centring starts at x-7.
        if ((align & 1) > 0) {
            x -= totalW / 2;
        } else if ((align & 8) > 0) {
            x -= totalW;
        }

        if ((align & 2) > 0) {
            y -= ch / 2;
        } else if ((align & 32) > 0) {
            y -= ch;
        }

        int width = 0;

        for (int i = 0; i < len; ++i) {
            char ch2 = s.charAt(i);
            frame = -1;

            if (ch2 >= 48 && ch2 <= 57) {
                frame = ch2 - 48;
            } else if (ch2 == 43) {
                frame = 10;
            } else if (ch2 == 45) {
                frame = 11;
            } else if (ch2 == 47) {
                frame = 12;
            } else if (ch2 == 40) {
                frame = 13;
            } else if (ch2 == 41) {
                frame = 14;
            } else if (ch2 == 37) {
                frame = 15;
            }

            if (g != null && frame >= 0) {
                sprite.draw(g, firstFrame + frame, x, y);
            }

            x += cw + padding;
            width += cw + padding;
        }

        return width;
    }

    /**
     * Splits text into runs with a 100000-pixel width limit, far beyond any screen, and returns
     * the x reached after the last run, not a width.
     */
    public static int drawRichText(Graphics g, String text, int x, int y, int color, int outlineColor, boolean outlined, int anchor) {
        Vector lines = StringUtil.wrapText(text, 100000, font, true);
        return layoutRichText(g, lines, x, y, color, outlineColor, outlined, anchor, font);
    }

    /**
     * Switches g to the given font for the layout and restores the previous font afterwards. Runs
     * are laid out with anchor 20 (TOP|LEFT), and the returned value is the end x.
     */
    public static int drawRichTextWithFont(Graphics g, String text, int x, int y, int color, int outlineColor, boolean outlined, int anchor, Font font) {
        Vector lines = StringUtil.wrapText(text, 100000, font, true);
        Font old = g != null ? g.getFont() : null;
        if (g != null) g.setFont(font);
        int width = layoutRichText(g, lines, x, y, color, outlineColor, outlined, 20, font);
        if (g != null) g.setFont(old);
        return width;
    }

    /**
     * Each line entry is an Object[]. [1] is a colour, or -1 for a sprite segment; [2] is the text
     * or TileSet; [5] is the outline mode (1 off, 2 on); [6] "u" means underline. An 8-entry sprite
     * segment may also carry a second sprite.
     */
    private static int layoutRichText(Graphics g, Vector lines, int x, int y, int color, int outlineColor, boolean outlined, int align, Font f) {
        int count = lines.size();
        int ix = x;
        int iy = y;

        // Each run advances ix by its width, so the next run starts where this one ended; iy never
        // changes, so all runs share one row.
        for (int i = 0; i < count; ++i) {
            Object[] line = (Object[]) lines.elementAt(i);
            int lineColor = color;
            int dx = 0;

            if (line[1] != null) {
                lineColor = ((Integer) line[1]).intValue();
                if (lineColor == -1) {
                    // sprite segment
                    if (g != null) {
                        TileSet sign = (TileSet) line[2];
                        // Sprite runs are placed half a font height below iy, level with the
                        // middle of the text row.
                        sign.draw(g, ((Integer) line[4]).intValue(), ix, iy + f.getHeight() / 2, 0, 6);
                    }
                    if (g != null && line.length == 8 && line[5] != null) {
                        TileSet delim = (TileSet) line[5];
                        delim.draw(g, ((Integer) line[7]).intValue(), ix + ((Integer) line[6]).intValue(), iy + f.getHeight() / 2, 0, 6);
                    }
                    // The advance happens even when g is null, so measuring gives the same end x
                    // as drawing.
                    ix += ((TileSet) line[2]).getFrameWidth(((Integer) line[4]).intValue());
                    continue;
                }
            }

            String textPart = (String) line[2];

            // Underline
            if (line.length > 6 && line[6] != null && line[6].equals("u")) {
                Vector v = new Vector();
                v.addElement(line);
                // drawUnderlines moves x only for sprite runs, and this is a text run, so ix comes
                // back unchanged.
                ix = drawUnderlines(g, v, ix, iy, lineColor, align, f);
            }

            // Outline type
            boolean useOutline = outlined;
            // Outline mode 1 forces the outline off and 2 forces it on; a missing or other value
            // keeps the outlined argument.
            if (line[5] != null && ((Integer) line[5]).intValue() == 1) {
                useOutline = false;
            } else if (line[5] != null && ((Integer) line[5]).intValue() == 2) {
                useOutline = true;
            }

            // Check for inline sprite digits markup <i>...</i>
            int start = textPart.indexOf("<i>");
            int end = textPart.indexOf("</i>");
            String icon = null;
            if (start != -1 && end != -1) {
                // Only the text between the first "<i>" and the first "</i>" is drawn, as sprite
                // digits; any text around the tags is not drawn.
                icon = textPart.substring(start + 3, end);
            }

            if (icon == null) {
                if (g != null) {
                    if (useOutline) {
                        drawOutlinedText(g, textPart, ix, iy, lineColor, outlineColor, align);
                    } else {
                        g.setColor(lineColor);
                        g.drawString(textPart, ix, iy, align);
                    }
                }
                // Advances by the plain string width of f, whichever outline style was used.
                ix += f.stringWidth(textPart);
            } else {
                // Align 6 sets bit 2, so drawSpriteText centres the digits vertically on the row
                // middle, starts them at ix, and leaves a 2-pixel gap after them.
                int iconWidth = drawSpriteText(g, GameConfig.digitSheet, GameConfig.digitFrame, icon, ix, iy + f.getHeight() / 2, 0, 6);
                ix += iconWidth + 2;
            }
        }

        return ix;
    }

    /**
     * Draws a line three pixels above the bottom of the font cell under each text run, as wide as
     * its string. Only sprite runs advance x, so the x passed in comes back for text runs.
     */
    private static int drawUnderlines(Graphics g, Vector lines, int x, int y, int color, int align, Font font) {
        int count = lines.size();

        for (int i = 0; i < count; ++i) {
            Object[] line = (Object[]) lines.elementAt(i);
            int lineColor = color;
            int dx = 0;

            if (line[1] != null) {
                lineColor = ((Integer) line[1]).intValue();
                if (lineColor == -1) {
                    if (g != null) {
                        TileSet sign = (TileSet) line[2];
                        sign.draw(g, ((Integer) line[4]).intValue(), x, y + font.getHeight() / 2, 0, 6);
                    }
                    x += ((TileSet) line[2]).getFrameWidth(((Integer) line[4]).intValue());
                    continue;
                }
            }

            String microCode = (String) line[2];
            String textPart = microCode;

            if (textPart == null) continue;

            if (g != null) {
                g.setColor(lineColor);
                g.drawLine(x, y + font.getHeight() - 3, x + font.stringWidth(textPart), y + font.getHeight() - 3);
            }
        }

        return x;
    }

    /**
     * Lifts y by h*vOffset/100 pixels (h 40 with vOffset 50 lifts it 20), then anchors the text at
     * its bottom centre (33 is BOTTOM|HCENTER). With shadow set it uses the current outline style
     * in black (0); otherwise it draws plain text.
     */
    public static void drawAnchoredText(Graphics g, int x, int y, String text, int color, int h, int vOffset, boolean shadow) {
        y -= h * vOffset / 100;
        if (shadow) {
            drawOutlinedText(g, text, x, y, color, 0, 33);
        } else {
            g.setColor(color);
            g.drawString(text, x, y, 33);
        }
    }

    /**
     * Returns 1 when s is an optional leading + or - followed only by ASCII digits, else 0. Null
     * or empty gives 0, a lone sign gives 1, and the length is not checked, so digit strings too
     * long for an int still give 1.
     */
    public static int isNumeric(String s) {
        if (s == null || s.length() == 0) return 0;

        int ret = 1;
        int i = 0;
        int len = s.length();

        if (len > 0 && (s.startsWith("-") || s.startsWith("+"))) {
            ++i;
        }

        for (i = i; i < len; ++i) {
            char c = s.charAt(i);
            if (c < 48 || c > 57) {
                ret = 0;
                break;
            }
        }

        return ret;
    }

    static {
        fontHeight = font.getHeight();
        unusedCounter = 0;
        lineHeight = fontHeight;
        font.stringWidth("国");
        tileImage = null;
        // Created here, before any fillArea call can look up a tile.
        imageCache = new Hashtable();
    }
}
