/*
 * Mutable width and height held as shorts, zero by default; callers cast int results into them.
 */
package unnamed;

public final class Size {
    public short width;
    public short height;

    public Size() {
        width = 0;
        height = 0;
    }

    public Size(short width, short height) {
        this.width = 0;
        this.height = 0;
        this.width = width;
        this.height = height;
    }
}
