/*
 * Traces a point that orbits a centre, where the centre starts at the source and climbs by
 * offsetStep each step. The radius, the angle and the climb each change by a step that itself
 * grows by its own acceleration. The vertical swing of the orbit is halved. Clip modes move the
 * upper or lower half of each orbit to (-1000, -1000). Angles are added up in hundredths of a
 * degree, and positions in hundredths of a pixel.
 */
package unnamed;

public final class Helix2Path implements MotionModel {
    private int radius, radiusStep, radiusAccel;
    private int angle, angleJitter, spin, spinAccel;
    private int offsetStep, offsetAccel, clipMode;

    public final void setParameter(int paramIndex, int value) {
        switch (paramIndex) {
            case 0: radius = value; break;
            case 1: radiusStep = value; break;
            case 2: radiusAccel = value; break;
            // Angle inputs are divided by 100, so 4500 is stored as 45. Spin is stored the same
            // way, but spinAccel keeps the input unit.
            case 3: angle = value / 100; break;
            case 4: angleJitter = value / 100; break;
            case 5: spin = value / 100; break;
            case 6: spinAccel = value; break;
            case 7: offsetStep = value; break;
            case 8: offsetAccel = value; break;
            case 9: clipMode = value / 100; break;
        }
    }

    public final int[][] computePoints(int srcX, int srcY, int count, Random rng) {
        int currentRadius = radius;
        int angleBase = angle;
        if (angleJitter > 0) {
            angleBase += rng.nextInt(angleJitter << 1) - angleJitter;
        }
        int currentAngle = angleBase % 360;
        int accumY = 0;
        int offsetStep2 = offsetStep;
        int radiusStep2 = radiusStep;
        // Multiplying by 100 puts spin back into hundredths, the unit that angleAccum and
        // spinAccel use. Any fraction lost in setParameter stays lost.
        int spinAccum = spin * 100;
        int px = srcX * 100, py = srcY * 100;
        int angleAccum = currentAngle * 100;
        int clip = clipMode;
        int[][] result = new int[count][2];
        for (int i = 0; i < count; i++) {
            int cosVal = Geometry.cos(angleAccum / 100);
            int sinVal = Geometry.sin(angleAccum / 100);
            int dx = currentRadius * cosVal / 10000;
            // dy is negated, so a positive sine gives a smaller y. Halving it below squashes the
            // orbit to half its height.
            int dy = -currentRadius * sinVal / 10000;
            result[i][0] = (px + dx) / 100;
            result[i][1] = (py + dy / 2 - accumY) / 100;
            // clip modes 1 and 2 move the upper or lower half of the orbit off screen
            if (clip == 1 && dy < 0) {
                result[i][0] = -1000;
                result[i][1] = -1000;
            } else if (clip == 2 && dy > 0) {
                result[i][0] = -1000;
                result[i][1] = -1000;
            }
            currentRadius += radiusStep2;
            // A shrinking orbit stops at radius zero and stays on its centre rather than going
            // negative.
            if (currentRadius < 0) currentRadius = 0;
            angleAccum += spinAccum;
            accumY += offsetStep2;
            // Every rate grows only after it has been used, so the first step uses radiusStep,
            // spin and offsetStep unchanged.
            radiusStep2 += radiusAccel;
            spinAccum += spinAccel;
            offsetStep2 += offsetAccel;
        }
        return result;
    }
}
