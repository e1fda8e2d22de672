/*
 * Returns count copies of the source point, ignoring all parameters and the random source. A count
 * of zero gives an empty array.
 */
package unnamed;

public final class StayPath implements MotionModel {
    public final void setParameter(int paramIndex, int value) {
    }

    public final int[][] computePoints(int srcX, int srcY, int count, Random rng) {
        int[][] result = new int[count][2];
        for (int i = 0; i < count; i++) {
            result[i][0] = srcX;
            result[i][1] = srcY;
        }
        return result;
    }
}
