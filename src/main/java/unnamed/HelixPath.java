/*
 * Moves a point forward at a speed that changes by speedAccel each step, turning it every step by
 * an amount taken from decay and the current speed. The turn is subtracted, and positions are kept
 * in hundredths of a pixel.
 */
package unnamed;

public final class HelixPath implements MotionModel {
    private int speed, speedAccel, decay, angle, angleJitter;

    public final void setParameter(int paramIndex, int value) {
        switch (paramIndex) {
            case 0: speed = value; break;
            case 1: speedAccel = value; break;
            case 2: decay = value; break;
            case 3: angle = value / 100; break;
            case 4: angleJitter = value / 100; break;
        }
    }

    public final int[][] computePoints(int srcX, int srcY, int count, Random rng) {
        int s = speed;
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
            // a particle at rest does not turn
            if (s != 0) currentAngle -= Geometry.quantizeLevel(decay * 100 / s);
            // One add or subtract keeps the angle in 0 to 359 only if a single step turns by less
            // than 360.
            if (currentAngle < 0) currentAngle += 360;
            else if (currentAngle >= 360) currentAngle -= 360;
            px += s * Geometry.cos(currentAngle) / 10000;
            py -= s * Geometry.sin(currentAngle) / 10000;
            // The speed changes after the move, so the next turn, from decay*100/s, uses the new
            // speed.
            s += speedAccel;
        }
        return result;
    }
}
