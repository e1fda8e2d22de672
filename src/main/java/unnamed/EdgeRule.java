package unnamed;

/**
 * One edge record; xs and ys each hold pointCount values.
 */
public final class EdgeRule {

    public int startX;
    public int startY;
    public int spanX;
    public int pointCount;
    public int[] xs;
    public int[] ys;
}
