/*
 * Throws a point at a jittered speed and angle. Each step, drag lengthens or shortens the velocity
 * and gravity is added to its vertical part. Positions are kept in hundredths of a pixel, and
 * every output point is shifted by one pixel on each axis.
 */
package unnamed;

public final class ParabolaPath implements MotionModel {
    private int speed, speedJitter, drag, gravity;
    private int angle, angleJitter;

    public final void setParameter(int paramIndex, int value) {
        switch (paramIndex) {
            case 0: speed = value; break;
            case 1: speedJitter = value; break;
            case 2: drag = value; break;
            case 3: gravity = value; break;
            case 4: angle = value / 100; break;
            case 5: angleJitter = value / 100; break;
        }
    }

    public final int[][] computePoints(int srcX, int srcY, int count, Random rng) {
        int spd = speed;
        if (spd > 0) {
            // Only a positive speed gets jitter, which is scaled like LinePath's: a draw of 0 with
            // speedJitter 20 takes off 10.
            spd += (rng.nextInt(100) - 50) * speedJitter / 100;
        }
        int targetAngle = angle;
        if (angleJitter > 0) {
            targetAngle += rng.nextInt(angleJitter << 1) - angleJitter;
        }
        int currentAngle = targetAngle % 360;
        int vx = spd * Geometry.cos(currentAngle) / 10000;
        // The sine is negated, so upward angles give a negative vy, toward smaller y.
        int vy = -spd * Geometry.sin(currentAngle) / 10000;
        int d = drag, g = gravity;
        int[][] result = new int[count][2];
        int px = srcX * 100, py = srcY * 100;
        for (int i = 0; i < count; i++) {
            // The +1 applies from the very first point, so even that point is one pixel off the
            // source on both axes.
            result[i][0] = px / 100 + 1;
            result[i][1] = py / 100 + 1;
            px += vx;
            py += vy;
            // drag changes the length of the velocity vector, keeping its direction
            int len = (int) Geometry.isqrt((long) vx * vx + (long) vy * vy);
            // If vx is 300 and vy is 400 and isqrt gives 500, then a drag of -100 makes len2 400,
            // giving vx 240 and vy 320. Clamping at zero stops the velocity from reversing.
            int len2 = len + d;
            if (len2 < 0) len2 = 0;
            if (len == 0) { vx = 0; vy = 0; }
            else { vx = vx * len2 / len; vy = vy * len2 / len; }
            // Gravity is added after the drag scaling, so this step's drag never scales it.
            vy += g;
        }
        return result;
    }
}
