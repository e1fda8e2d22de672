/*
 * Moves a point along a jittered axis angle while it swings sideways in a wave. Each step, the
 * point's distance and angle from the source are rebuilt from its distance t along the axis and
 * its sideways offset. The amplitude grows each step, and so does the frequency, which sets how
 * far t advances. Unlike the other paths, this one adds offsets to the source in whole pixels.
 */
package unnamed;

public final class SinusoidPath implements MotionModel {
    private int amplitude, amplitudeGrowth, frequency, frequencyJitter;
    private int waveLength, frequencyAccel, angle, angleJitter;

    public final void setParameter(int paramIndex, int value) {
        switch (paramIndex) {
            case 0: amplitude = value; break;
            case 1: amplitudeGrowth = value; break;
            case 2: frequency = value; break;
            case 3: frequencyJitter = value; break;
            case 4: frequencyAccel = value; break;
            case 5: waveLength = value; break;
            case 6: angle = value / 100; break;
            case 7: angleJitter = value / 100; break;
        }
    }

    public final int[][] computePoints(int srcX, int srcY, int count, Random rng) {
        int targetAngle = angle;
        if (angleJitter > 0) {
            targetAngle += rng.nextInt(angleJitter << 1) - angleJitter;
        }
        int alongAngle = targetAngle % 360;
        int amp = amplitude;
        int freq = frequency;
        if (frequencyJitter > 0) {
            freq += rng.nextInt(frequencyJitter << 1) - frequencyJitter;
        }
        int t = 0;
        int[][] result = new int[count][2];
        for (int i = 0; i < count; i++) {
            // The sideways offset for the current t, scaled by amp and divided by 10000.
            int sinVal = Geometry.sin((2 * t * 31416 * waveLength) / 100) * amp / 10000;
            // The straight-line distance from the source to the point (t along the axis, sinVal
            // across it).
            int dist = (int) Geometry.isqrt((long) (t * t + sinVal * sinVal));
            // At t of zero the division is skipped and the point lies on the axis angle.
            int perpAngle = alongAngle + (t == 0 ? 0 : Geometry.quantizeLevel(sinVal * 100 / t));
            int ox = dist * Geometry.cos(perpAngle) / 10000;
            int oy = dist * Geometry.sin(perpAngle) / 10000;
            // The offsets are added to srcX and srcY as they are, with no hundredths scaling.
            result[i][0] = srcX + ox;
            result[i][1] = srcY - oy;
            amp += amplitudeGrowth;
            // t grows by the current frequency, and the frequency then grows by frequencyAccel.
            t += freq;
            freq += frequencyAccel;
        }
        return result;
    }
}
