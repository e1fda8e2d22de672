package unnamed;

/**
 * One edge record; minXs and maxXs each hold height values.
 */
public final class EdgeRule {

    public int startFrame;
    public int endFrame;
    public int top;
    public int height;
    public int[] minXs;
    public int[] maxXs;
}
