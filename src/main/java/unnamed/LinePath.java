/*
 * Moves a point in a straight line at a jittered angle. The step length starts at a jittered
 * amplitude and grows by amplitudeGrowth every step. Positions are kept in hundredths of a pixel.
 */
package unnamed;

public final class LinePath implements MotionModel {
    private int amplitude, amplitudeJitter, amplitudeGrowth;
    private int angle, angleJitter;

    public final void setParameter(int paramIndex, int value) {
        switch (paramIndex) {
            case 0: amplitude = value; break;
            case 1: amplitudeJitter = value; break;
            case 2: amplitudeGrowth = value; break;
            case 3: angle = value / 100; break;
            case 4: angleJitter = value / 100; break;
        }
    }

    public final int[][] computePoints(int srcX, int srcY, int count, Random rng) {
        int amp = amplitude;
        if (amp > 0) {
            // Only a positive amplitude gets jitter. With amplitudeJitter 20 and a draw of 0, amp
            // drops by 50*20/100 = 10.
            amp += (rng.nextInt(100) - 50) * amplitudeJitter / 100;
        }
        int targetAngle = angle;
        if (angleJitter > 0) {
            targetAngle += rng.nextInt(angleJitter << 1) - angleJitter;
        }
        int currentAngle = targetAngle % 360;
        int[][] result = new int[count][2];
        int px = srcX * 100, py = srcY * 100;
        for (int i = 0; i < count; i++) {
            result[i][0] = px / 100;
            result[i][1] = py / 100;
            // The point moves after it is recorded, so the first point is the source itself.
            px += amp * Geometry.cos(currentAngle) / 10000;
            // py is decreased, so a positive sine moves toward smaller y.
            py -= amp * Geometry.sin(currentAngle) / 10000;
            amp += amplitudeGrowth;
        }
        return result;
    }
}
