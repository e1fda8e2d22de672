/*
 * Paths are set up by indexed parameters, then produce count points starting from a source point.
 */
package unnamed;

public interface MotionModel {
    void setParameter(int paramIndex, int value);

    int[][] computePoints(int srcX, int srcY, int count, Random rng);
}
