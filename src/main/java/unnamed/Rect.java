/*
 * Mutable integer rectangle that can be clipped in place against another.
 */
package unnamed;

public final class Rect {

    public int left = 0;
    public int top = 0;
    public int width = 0;
    public int height = 0;

    public Rect(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    /**
     * Keeps only the overlap with (x, y, w, h), and edges that merely touch count as no overlap,
     * zeroing all four fields. Example: (0,0,10,10) against (5,5,10,10) becomes (5,5,5,5).
     */
    public final void intersect(int x, int y, int w, int h) {
        int maxX = left + width < x + w ? left + width : x + w;
        int maxY = top + height < y + h ? top + height : y + h;
        if (left < x) {
            left = x;
        }

        if (top < y) {
            top = y;
        }

        if (top < maxY && left < maxX) {
            width = maxX - left;
            height = maxY - top;
        } else {
            left = top = width = height = 0;
        }
    }
}
