/*
 * Moves the Panel world in a straight line from a start point, read from world.getWidth() and
 * getHeight(), toward a target (posX, posY), timed by Clock.getAdjustedTime. startMove chooses the
 * target and speed, and planRoute measures the leg, finds the facing and computes nextTime, the
 * arrival time in milliseconds. A timed move that must catch up to a projected path first runs a
 * short catch-up leg and stores the real target as pending. advance, called when a leg ends, then
 * either starts the pending leg or ends the move.
 */
package unnamed;

public final class Mover {
    public Panel world;
    /**
     * Start point of the current leg.
     */
    public int mapX;
    public int mapY;
    public int posX;
    public int posY;
    public int startTime;
    /**
     * Arrival time in milliseconds for the current leg, or Integer.MAX_VALUE while speed is 0.
     */
    public int nextTime;
    /**
     * Units per second; a leg lasts about distance*1000/speed milliseconds.
     */
    public int speed;
    public int distance;
    /**
     * True while a catch-up leg runs, with the real leg held in pendingX, pendingY and
     * pendingSpeed for advance to start.
     */
    private boolean redirected = false;
    private int pendingX;
    private int pendingY;
    private int pendingSpeed;
    private boolean paused = false;
    public boolean moving;

    /**
     * Untimed move straight to (x, y); packedPos -1 means the coordinates are used as given.
     */
    public final void moveTo(int x, int y, int speed) {
        this.startMove(x, y, false, 0, 0, speed, false, -1);
    }

    /**
     * A timed move with no packed target and a positive GameMidlet.moveLead is projected forward from
     * baseTime; any other call takes its target from packedPos (if positive) or from x, y.
     */
    public final void startMove(int x, int y, boolean timed, int angle, int baseTime, int speed, boolean direct, int packedPos) {
        // A frozen world ignores the request and keeps whatever move state it had.
        if (this.world.frozen) return;

        int blocked;
        int remainDist;
        if (timed && packedPos < 0 && GameMidlet.moveLead > 0) {
            int elapsed = Clock.getAdjustedTime() - baseTime;
            int curX = x;
            int curY = y;
            if (elapsed > 0) {
                // Projects the path forward by the time since baseTime. Geometry.cos and sin are
                // read as values scaled by 10000, and the long cast keeps the product from
                // overflowing int.
                int traveled = elapsed * speed / 1000;
                curX += (int)((long) traveled * Geometry.cos(angle) / 10000L);
                curY += (int)((long) traveled * Geometry.sin(angle) / 10000L);
            }

            // Gap between the world's current position and the projected path point; 0 means it is
            // already on the path.
            blocked = Geometry.distance(this.world.getWidth(), this.world.getHeight(), curX, curY);
            if (blocked == 0) {
                this.mapX = this.world.getWidth();
                this.mapY = this.world.getHeight();
                // The target lies GameMidlet.moveLead units ahead along the angle.
                this.posX = curX + (int)((long) GameMidlet.moveLead * Geometry.cos(angle) / 10000L);
                this.posY = curY + (int)((long) GameMidlet.moveLead * Geometry.sin(angle) / 10000L);
                this.speed = speed;
                this.redirected = false;
            } else {
                int maxSpeed = Math.max(this.speed, speed);
                // Catch-up leg: take the faster of the two speeds, then pick the speed that
                // reaches the path point in hitTime. If blocked is 100 and maxSpeed is 200,
                // hitTime is 500 ms; a blocked distance short enough to give hitTime 0 takes 1 ms.
                int hitTime = Math.max(1, blocked * 1000 / maxSpeed);
                // How far the path point itself moves during hitTime.
                int hitDist = speed * hitTime / 1000;
                int hitX = curX + (int)((long) hitDist * Geometry.cos(angle) / 10000L);
                int hitY = curY + (int)((long) hitDist * Geometry.sin(angle) / 10000L);
                remainDist = Geometry.distance(this.world.getWidth(), this.world.getHeight(), hitX, hitY);
                // Speed that covers remainDist in hitTime: remainDist 120 over 500 ms gives 240.
                int hitSpeed = remainDist * 1000 / hitTime;
                this.mapX = this.world.getWidth();
                this.mapY = this.world.getHeight();
                this.posX = hitX;
                this.posY = hitY;
                this.speed = hitSpeed;
                // The same lead target the on-path case uses, kept until advance resumes it.
                this.pendingX = curX + (int)((long) GameMidlet.moveLead * Geometry.cos(angle) / 10000L);
                this.pendingY = curY + (int)((long) GameMidlet.moveLead * Geometry.sin(angle) / 10000L);
                this.pendingSpeed = speed;
                this.redirected = true;
            }
        } else {
            this.mapX = this.world.getWidth();
            this.mapY = this.world.getHeight();
            // A packedPos of 0 counts as unpacked, because the test is > 0.
            if (packedPos > 0) {
                // target packed as (x << 16) | y
                this.posX = packedPos >> 16 & 0xFFFF;
                this.posY = packedPos & 0xFFFF;
            } else {
                this.posX = x;
                this.posY = y;
            }
            this.speed = speed;
            this.redirected = false;
        }

        this.moving = true;
        int dir = this.planRoute();
        this.world.setState(dir, true, false);
    }

    /**
     * Measures the leg, takes the facing from Geometry.facing, and, for a nonzero distance,
     * restarts the clock and recomputes nextTime. A zero-length leg keeps its old timing.
     */
    private int planRoute() {
        this.distance = Geometry.distance(this.mapX, this.mapY, this.posX, this.posY);
        int dir = Geometry.facing(this.mapX, this.mapY, this.posX, this.posY, this.world.visible2);
        if (this.distance > 0) {
            this.startTime = Clock.getAdjustedTime();
            this.nextTime = this.startTime;
            this.setSpeed(this.speed);
        }
        return dir;
    }

    public final void setSpeed(int speed) {
        this.speed = speed;
        if (this.speed == 0) {
            this.nextTime = Integer.MAX_VALUE;
        } else {
            // Adding speed before dividing puts arrival one millisecond past the truncated time:
            // distance 100 at speed 200 gives (100000 + 200) / 200 = 501 ms.
            this.nextTime = this.startTime + (this.distance * 1000 + this.speed) / this.speed;
        }
    }

    /**
     * Called when a leg ends. A redirected move starts its pending leg from the world's current
     * position and turns the world to face it. Otherwise the move ends and, if callback is set,
     * the world's state is reset with its current direction.
     */
    public final void advance(boolean callback) {
        if (this.redirected) {
            this.mapX = this.world.getWidth();
            this.mapY = this.world.getHeight();
            this.posX = this.pendingX;
            this.posY = this.pendingY;
            this.speed = this.pendingSpeed;
            this.redirected = false;
            this.moving = true;
            int dir = this.planRoute();
            this.world.direction = (byte) dir;
            this.world.setState(dir, true, false);
        } else {
            this.moving = false;
            if (callback && this.world != null) {
                this.world.setState(this.world.getDirection(), false, false);
            }
        }
    }
}
