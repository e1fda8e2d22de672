/*
 * Defines items that draw at a position and report their width, height and depth, and a coordinate
 * transform.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Drawable {
    void draw(Graphics g, int x, int y);
    int getWidth();
    int getHeight();
    int getDepth();
    int[] transform(int[] xy);
}
