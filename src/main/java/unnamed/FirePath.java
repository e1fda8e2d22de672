/*
 * Moves a point sideways at a jittered start speed while drag wears the speed down until the point
 * turns back toward its source column. Once the backward speed passes maxSpeed, the speed is
 * instead tied to the distance from the source. Height changes on its own, from a jittered
 * vertical speed that grows by verticalAccel each step. Positions are kept in hundredths of a
 * pixel. The fields are read only when computePoints starts, so setParameter calls must come
 * first.
 */
package unnamed;

public final class FirePath implements MotionModel {
    private int speed, speedJitter, drag, maxSpeed;
    private int verticalSpeed, verticalAccel, verticalJitter;

    /**
     * Index 2 sets maxSpeed and index 3 sets drag. Any index outside 0 to 6 is ignored.
     */
    public final void setParameter(int paramIndex, int value) {
        switch (paramIndex) {
            case 0: speed = value; break;
            case 1: speedJitter = value; break;
            case 2: maxSpeed = value; break;
            case 3: drag = value; break;
            case 4: verticalSpeed = value; break;
            case 5: verticalAccel = value; break;
            case 6: verticalJitter = value; break;
        }
    }

    public final int[][] computePoints(int srcX, int srcY, int count, Random rng) {
        int startSpeed = speed;
        // The random draw is made only for a positive jitter, so a jitter of zero uses no random
        // number.
        if (speedJitter > 0) {
            startSpeed += rng.nextInt(speedJitter << 1) - speedJitter;
        }
        int vx = startSpeed;
        int vertSpeed = verticalSpeed;
        if (verticalJitter > 0) {
            vertSpeed += rng.nextInt(verticalJitter << 1) - verticalJitter;
        }
        int y = 0;
        int px = srcX * 100, py = srcY * 100;
        srcX *= 100; // in hundredths, as px
        int decelerating = 0, drag2 = 0;
        int[][] result = new int[count][2];
        for (int i = 0; i < count; i++) {
            // Each point is recorded before the move, so the first point is the source. With speed
            // 300, drag 100 and source x 10, x runs 10, 13, 15, 16, 16, 15.
            result[i][0] = px / 100;
            // y adds up the vertical speeds and is subtracted, so a positive vertical speed gives
            // smaller y values.
            result[i][1] = (py - y) / 100;
            px += vx;
            y += vertSpeed;
            // A start speed of zero skips both branches, so vx stays 0 and x never leaves the
            // source.
            if (startSpeed > 0) {
                // once the speed has turned back past maxSpeed, it scales with the distance to the source
                if (vx < -maxSpeed && decelerating == 0) {
                    decelerating = 1;
                    // This is integer division: vx -300 at a distance of 1000 gives drag2 0, so
                    // horizontal motion stops from then on.
                    drag2 = (px - srcX == 0) ? vx : vx / (px - srcX);
                }
                if (decelerating != 0) vx = drag2 * (px - srcX);
                else vx -= drag;
                // The point is not allowed to cross the source column. Zeroing vx keeps it there.
                if (px < srcX) { px = srcX; vx = 0; }
            } else if (startSpeed < 0) {
                if (vx > maxSpeed && decelerating == 0) {
                    decelerating = 1;
                    drag2 = (px - srcX == 0) ? vx : vx / (srcX - px);
                }
                if (decelerating != 0) vx = drag2 * (srcX - px);
                else vx += drag;
                if (px > srcX) { px = srcX; vx = 0; }
            }
            vertSpeed += verticalAccel;
        }
        return result;
    }
}
