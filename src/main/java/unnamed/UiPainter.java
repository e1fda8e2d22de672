/*
 * Static drawing helpers. Three of them draw one tile frame at rectangle corners, aligned by the
 * frame size and with a different final argument to TileSet.draw per corner. applyAlpha builds a
 * new image with one alpha value for all pixels.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiPainter extends DrawUtil {
    public static void drawFrame(Graphics g, int x, int y, int w, int h, TileSet tiles, int tileIdx) {
        int tw = tiles.getFrameWidth(tileIdx);
        int th = tiles.getFrameHeight(tileIdx);
        // A rectangle narrower or shorter than the frame makes the corners overlap.
        tiles.draw(g, tileIdx, x, y, 0);
        tiles.draw(g, tileIdx, x + w - tw, y, 2);
        tiles.draw(g, tileIdx, x, y + h - th, 1);
        tiles.draw(g, tileIdx, x + w - tw, y + h - th, 3);
    }

    public static void drawTopEdge(Graphics g, int x, int y, int w, TileSet tiles, int tileIdx) {
        int tw = tiles.getFrameWidth(tileIdx);
        int th = tiles.getFrameHeight(tileIdx);
        tiles.draw(g, tileIdx, x, y, 0);
        tiles.draw(g, tileIdx, x + w - tw, y, 2);
    }

    public static void drawBottomEdge(Graphics g, int x, int y, int w, int h, TileSet tiles, int tileIdx) {
        int tw = tiles.getFrameWidth(tileIdx);
        int th = tiles.getFrameHeight(tileIdx);
        tiles.draw(g, tileIdx, x, y + h - th, 1);
        tiles.draw(g, tileIdx, x + w - tw, y + h - th, 3);
    }

    // replaces the alpha channel of every pixel with the given value
    public static Image applyAlpha(Image img, int alpha) {
        int w = img.getWidth();
        int h = img.getHeight();
        int count;
        int[] rgb = new int[count = w * h];
        // The two buffers hold w*h ints each, so memory grows with the image area.
        int[] newRgb = new int[count];

        try {
            // On failure the buffer stays zero, so every pixel comes out black at the given alpha.
            img.getRGB(rgb, 0, w, 0, 0, w, h);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        for(int i = 0; i < count; ++i) {
            // Keeps the RGB bits and sets the alpha: 0xFF112233 with alpha 128 becomes 0x80112233.
            // Values above 255 spill past the top byte.
            newRgb[i] = rgb[i] & 16777215;
            newRgb[i] += alpha << 24;
        }

        return Image.createRGBImage(newRgb, w, h, true);
    }
}
