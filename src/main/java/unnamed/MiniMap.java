/*
 * Minimap sprite that shows its image in a screen rectangle, scrolled to keep the controlled
 * entity centred, and marks registered entities of positive kind with dots or icons. The static
 * viewport array holds, by index, alpha, x, y, width, height, dot size and a coordinate shift.
 * Entity positions are shifted right by the last entry to become map pixels. layout sizes and
 * right-aligns the rectangle after an image load or a viewport change. followTarget recomputes the
 * scroll offset, and draw paints the image, then the markers, then the border.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MiniMap extends Sprite {
  /**
   * Defaults: alpha 175, position (5, 5), size 70x70, 4-pixel dots, and shift 3, so positions are
   * divided by 8. layout overwrites index 1 and caps indices 3 and 4.
   */
  public static int[] viewport = {175, 5, 5, 70, 70, 4, 3};
  /**
   * Screen position of the image's top-left corner, set by followTarget.
   */
  private int offsetX;
  private int offsetY;

  public static int[] getViewport() {
    return viewport;
  }

  public final void setViewport(int[] values) {
    // Stores the caller's array itself, which static helpers and every instance share, and then
    // runs layout again.
    MiniMap.viewport = values;
    layout();
  }

  protected final void loadImage(byte[] data) {
    super.loadImage(data);
    layout();
  }

  private void layout() {
    // Alpha from 1 to 254 is applied to the image; 0 and 255 leave it unchanged. Width and height
    // are capped at 70, or at the image size when smaller. The map sits 5 pixels from the right
    // edge, so a 240-wide screen and a 70-wide map give x 165.
    if (image == null) {
      return;
    }
    if (viewport[0] > 0 && viewport[0] < 255) {
      image = UiPainter.applyAlpha(image, viewport[0]);
    }
    if (image.getWidth() < 70)
      viewport[3] = image.getWidth();
    else
      viewport[3] = 70;
    if (image.getHeight() < 70)
      viewport[4] = image.getHeight();
    else
      viewport[4] = 70;
    viewport[1] = GameSession.screenWidth - viewport[3] - 5;
    followTarget();
  }

  public final void draw(Graphics g) {
    if (!loaded) return;
    Entity entity;
    int i;
    // The offset is recomputed only while the controlled entity scrolls or its scroller2 runs;
    // otherwise the last offset is reused.
    if (PlayerController.instance.getControlledEntity() != null
        && (PlayerController.instance.getControlledEntity().isScrollable()
        || PlayerController.instance
        .getControlledEntity().scroller2.active)) followTarget();
    // Alpha 0 hides the image, but markers and the border still draw. Anchor 20 is TOP|LEFT.
    if (image != null && viewport[0] > 0) {
      g.setClip(viewport[1], viewport[2], viewport[3], viewport[4]);
      g.drawImage(image, offsetX, offsetY, 20);
    }
    // The size is read once. If the list shrinks meanwhile, elementAt throws and the loop stops.
    i = EntityList.entities.size();
    for (int index = 0; index < i; index++) {
      try {
        entity = (Entity) EntityList.entities.elementAt(index);
      }
      catch (Exception exception) {
        break;
      }
      if (entity.kind > 0) {
        // Player.current is dereferenced for each entity of positive kind, so it must be set. A
        // Selector shows only when its selected and hover indices match the player's.
        if (entity.getSelectedIndex() == Player.current
            .getSelectedIndex()
            && entity
            .getHoverIndex() == Player.current
            .getHoverIndex()
            || !(entity instanceof Selector)) {
          // Kinds 1 to 3 draw dots: kind 2 flashes with altColour and kind 3 clamps to the edge.
          // Kind 4 draws a clamped icon and kind 5 an unclamped one.
          switch (entity.kind) {
            case 1:
              drawDot(g, entity
                  .getWidth(),
                  entity
                      .getHeight(),
                  entity.colour,
                  -1,
                  false);
              break;
            case 2:
              drawDot(g, entity
                  .getWidth(),
                  entity
                      .getHeight(),
                  entity.colour,
                  entity.altColour,
                  false);
              break;
            case 3:
              drawDot(g, entity
                  .getWidth(),
                  entity
                      .getHeight(),
                  entity.colour,
                  -1,
                  true);
              break;
            case 4:
              drawSprite(g,
                  entity.icon,
                  entity.iconFrame,
                  entity
                      .getWidth(),
                  entity
                      .getHeight(),
                  true);
              break;
            case 5:
              drawSprite(g,
                  entity.icon,
                  entity.iconFrame,
                  entity
                      .getWidth(),
                  entity
                      .getHeight(),
                  false);
              break;
          }
        }
      }
    }
    // The border is drawn one pixel outside the viewport on every side.
    g.setClip(0, 0, GameSession.screenWidth, GameSession.screenHeight);
    g.setColor(10012159);
    g.drawRect(viewport[1] - 1,
        viewport[2] - 1,
        viewport[3] + 1,
        viewport[4] + 1);
  }

  private static int[] clampToViewport(int x, int y, int w, int h) {
    // Pulls a w x h box inside the viewport: with viewport x 165, width 70 and w 4, an x of 240
    // becomes 231.
    int x2 = x;
    int y2 = y;
    if (x < viewport[1]) x2 = viewport[1];
    else if (x > viewport[1] + viewport[3] - w) {
      x2 = viewport[1] + viewport[3] - w;
    }
    if (y < viewport[2]) y2 = viewport[2];
    else if (y > viewport[2] + viewport[4] - h) {
      y2 = viewport[2] + viewport[4] - h;
    }

    return new int[]{x2, y2};
  }

  private void drawDot(Graphics g,
      int cellX,
      int cellY,
      int borderColour,
      int fillColor,
      boolean clamp) {
    // The position is shifted right by viewport[6] and the dot is centred by half its size. cellX
    // 160 with shift 3, offsetX 150 and size 4 gives x 168.
    int x = (cellX >> viewport[6])
        + offsetX
        - (viewport[5] >> 1);
    int y = (cellY >> viewport[6])
        + offsetY
        - (viewport[5] >> 1);
    if (clamp) {
      int[] coords = clampToViewport(x,
          y,
          viewport[5],
          viewport[5]);
      x = coords[0];
      y = coords[1];
    }
    else if (isOutside(x,
        y,
        viewport[5],
        viewport[5])) {
      return;
    }

    g.setColor(borderColour);
    // With a fill colour, the dot switches to it on ticks 5, 6 and 7 of every 8; -1 keeps the
    // first colour.
    if (fillColor != -1 && GameCanvas.tick % 8 > 4) {
      g.setColor(fillColor);
    }

    g.fillRect(x, y, viewport[5], viewport[5]);
  }

  private void drawSprite(Graphics g,
      Object sprite,
      int frame,
      int cellX,
      int cellY,
      boolean clamp) {
    // Size comes from a TileSet frame, a FormItem's bounds for the frame or a plain Image; any
    // other object draws nothing. The box is centred like drawDot.
    if (sprite == null) {
      return;
    }

    int w, h;
    Image image = null;
    TileSet anim = null;
    FormItem part = null;
    int[] coords = new int[4];
    if (sprite instanceof TileSet) {
      anim = (TileSet) sprite;
      w = anim.getFrameWidth(frame);
      h = anim.getFrameHeight(frame);
    }
    else if (sprite instanceof FormItem) {
      part = (FormItem) sprite;
      coords = part.getBoundsInto(coords, frame);
      w = coords[2];
      h = coords[3];
    }
    else if (sprite instanceof Image) {
      image = (Image) sprite;
      w = image.getWidth();
      h = image.getHeight();
    }
    else return;

    int x = (cellX >> viewport[6])
        + offsetX
        - (w >> 1);
    int y = (cellY >> viewport[6])
        + offsetY
        - (h >> 1);
    if (clamp) {
      int[] bounds = clampToViewport(x, y, w, h);
      x = bounds[0];
      y = bounds[1];
    }
    else if (isOutside(x, y, w, h)) {
      return;
    }

    // FormItem bounds may start away from the origin, so after clamping the draw point is moved
    // back by the bounds' x and y.
    if (sprite instanceof FormItem) {
      x -= coords[0];
      y -= coords[1];
    }

    if (image != null) {
      g.drawImage(image, x, y, 20);
    }
    else if (anim != null) {
      anim.draw(g, frame, x, y);
    }
    else if (part != null) {
      part.draw(g, x, y);
    }
  }

  private static boolean isOutside(int x, int y, int w, int h) {
    // Rejects a box that starts left of or above the viewport, or more than its own size past the
    // right or bottom edge. Boxes that only partly overhang pass.
    if (x < viewport[1]
        || x > viewport[1]
        + viewport[3]
        + w
        || y < viewport[2]
        || y > viewport[2]
        + viewport[4]
        + h) return true;
    else return false;
  }

  public final void followTarget() {
    // Centres the controlled entity, then clamps so the sprite never leaves a gap inside the
    // viewport. With viewport x 165, width 70, shift 3 and the entity at 400, offsetX is 165 + 35
    // - 50 = 150.
    int viewX = viewport[1];
    int viewY = viewport[2];

    Panel controlled;
    if ((controlled = PlayerController.instance
        .getControlledEntity()) == null) return;
    offsetX = viewX
        + (viewport[3] >> 1)
        - (controlled.getWidth() >> viewport[6]);
    offsetY = viewY
        + (viewport[4] >> 1)
        - (controlled.getHeight() >> viewport[6]);

    // clamp the offsetX coords if necessary 
    if (offsetX > viewX) offsetX = viewX;
    else if (offsetX + width < viewX
        + viewport[3]) {
      offsetX = viewX
          + viewport[3]
          - width;
    }

    // clamp the offsetY coords if necessary
    if (offsetY > viewY) offsetY = viewY;
    else if (offsetY + height < viewY
        + viewport[4]) {
      offsetY = viewY
          + viewport[4]
          - height;
    }
  }
}
