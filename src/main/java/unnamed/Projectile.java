/*
 * Projectile that flies from its start point to a target entity, drawing a four-point trail from a
 * frame source. On arrival it sends the configured command to the target and destroys itself. The
 * target stays locked during the flight, which keeps Entity.isFinished false. The constructor
 * precomputes trail offsets from the path's part widths. tick moves the head, lays the trail
 * behind it along the step direction and advances the animation frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Projectile extends Entity {
  private boolean reverse;
  private int stepSize2;
  private FrameSource path;
  private int actionId;
  private int[] actionArgs;
  private Entity target;
  private int frameBase;
  private int frameIndex;
  private int[] trail = new int[8];
  /**
   * Cumulative distances of trail points 1 to 3 behind the head.
   */
  private int[] segLengths = new int[3];
  private int totalLength = 0;

  public Projectile(Entity target,
      int originX,
      int originY,
      boolean reverse,
      int stepSize,
      FrameSource path,
      int actionId,
      int[] actionArgs,
      int frameBase) {
    super(110, 0);

    // initialize variables
    {
      this.target = target;
      this.target.locked = true;
      this.originX = originX;
      this.originY = originY;
      this.reverse = reverse;
      this.stepSize2 = stepSize;
      this.path = path;
      this.actionId = actionId;
      this.actionArgs = actionArgs;
      this.frameBase = frameBase;

      int[] bounds;
      // Each segment adds a third of two neighbouring part widths: with parts 30 wide, segLengths
      // is 20, 40, 60 and totalLength is 60.
      for (int i = 1; i < segLengths.length + 1; i++) {
        totalLength += (bounds = path
            .computeBounds(i - 1))[2] / 3;
        totalLength += (bounds = path
            .computeBounds(i))[2] / 3;
        segLengths[i - 1] += totalLength;
      }

      for (int i = 0; i < trail.length; i += 2) {
        trail[i] = originX;
        trail[i + 1] = originY;
      }
    }

    active = false;
    setSelectable(true);
  }

  /**
   * * * * * * * * * * * * * OVERRIDE HOOKS * * * * * * * * * * * * * *
   */
  public final void tick() {
    // The target's getWidth/getHeight serve as the aim point, and reverse aims 20 further on both
    // axes.
    int cX = target.getWidth();
    int cY = target.getHeight();

    if (reverse) {
      cX += 20;
      cY += 20;
    }

    //check collision
    int remaining;
    // Within 5 pixels the flight ends: the command is sent only when actionId is nonzero, the
    // target is unlocked and the projectile is destroyed.
    if ((remaining = Geometry.distance(originX,
        originY,
        cX,
        cY)) < 5) {

      // perform remote scripting call here
      if (actionId != 0)
        target.sendCommand(actionId,
            actionArgs);

      target.locked = false;
      EntityList.destroy(this);
      return;
    }
    else {
      // perform the step
      if (remaining < stepSize2) remaining = stepSize2;
      int steps = remaining / stepSize2;
      int xStep = (cX - originX) / steps;
      int yStep = (cY - originY) / steps;
      // a step under a pixel on both axes still moves one pixel towards the target on each axis
      if (xStep == 0 && yStep == 0) {
        xStep = cX > originX ? 1 : cX < originX ? -1 : 0;
        yStep = cY > originY ? 1 : cY < originY ? -1 : 0;
      }

      originX += xStep;
      originY += yStep;

      // update tail positions
      int dLength = Geometry.distance(originX,
          originY,
          trail[0],
          trail[1]);

      trail[0] = originX;
      trail[1] = originY;

      // Trail points sit segLengths back from the head along the step direction. Step (6, 8) with
      // dLength 10 and segLength 20 puts point 1 at the head minus (12, 16).
      for (int i = 2; i < trail.length; i += 2) {
        trail[i] = originX - segLengths[(i - 2) / 2]
            * xStep / dLength;
        trail[i + 1] = originY
            - segLengths[(i - 2) / 2] * yStep
            / dLength;
      }

      // update frame
      frameIndex++;
      // The frame wraps at the frame count of part frameBase.
      if (frameIndex >= path.getWidth(frameBase)) {
        frameIndex = 0;
      }
    }
  }

  public final int[] transform(int[] bounds) {
    // Reports a square of side totalLength + 10 anchored at the head.
    bounds[0] = originX;
    bounds[1] = originY;
    bounds[2] = totalLength + 10;
    bounds[3] = totalLength + 10;

    return bounds;
  }

  public final void paintEntity(Graphics g, int i, int i1) {
    // Points are drawn from tail to head, so the head part ends on top; part frameBase + n draws
    // point n.
    for (int i2 = 3; i2 >= 0; i2--) {
      path.paintPartAt(g,
          frameBase + i2,
          frameIndex,
          trail[i2 << 1] - i,
          trail[(i2 << 1) + 1] - i1);
    }
  }
}
