/*
 * Base entity that every shown subclass extends; the constructor binds its command sink to the
 * current scene's script connection when one exists, then registers it in EntityList. Each tick
 * advances the panel, the optional overlay and the auto-targeting, and fires a timed random
 * command. paintEntity draws the visible overlay in place of the entity, or else effects, body and
 * effects. Property writes pass through CallCounter, and the attributes pairs act as defaults that
 * onItemAdded maps in once items exist. MiniMap and TargetFinder read kind, colour, icon, charges
 * and similar fields.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Entity extends Panel {
  /**
   * Added to the measured distance in TargetFinder.findNearest, so a positive bias moves this
   * entity later in the cycle or out of reach.
   */
  public int distanceBias;
  public int amount;
  public int alpha = 255;
  public int extra;
  /**
   * Anchor set through setLink; Anchor.clearItems resets it to null when that anchor is cleared.
   */
  public Anchor link;
  /**
   * While non-null, paintEntity draws nothing and Player.tick skips the controller update.
   */
  public Vehicle occupant;
  /**
   * MiniMap marker style: zero or less hides the entity, 1 to 3 draw a dot, 4 and 5 draw the icon.
   */
  public byte kind;
  public int colour;
  public int altColour;

  public Object icon;

  public int iconFrame;
  public byte mode;
  /**
   * Flat name/value pairs: each even index holds a property name and the next index holds its
   * value.
   */
  public String[] attributes;
  /**
   * Passed to CallCounter.tryCall together with every value that mapProperty receives.
   */
  public int filter;
  public byte state;
  /**
   * HEAD chunk cached by onItemAdded; when null, drawHead falls back to a fixed 22x22 box.
   */
  private ClipRegion head;
  public byte phase;
  public short shade = 48;
  /**
   * A Projectile flying at this entity holds this true until it lands, which keeps isFinished
   * false.
   */
  public boolean locked;
  public int counter;
  /**
   * Milliseconds between random 20123 commands; zero or negative disables them.
   */
  public int tickInterval = -1;
  /**
   * Zero means the timer has not been started by tick yet.
   */
  private long lastTick;
  private static Random random = new Random(System
      .currentTimeMillis());
  public int homeX;
  public int homeY;
  public int spriteOffsetX, spriteOffsetY, rotation, charges, hintWidth, hintHeight, propertyFlag;
  public byte pendingFlag;
  /**
   * blocked is read by TargetFinder for type 1; suppressed stops paintEntity from drawing.
   */
  public boolean blocked, suppressed;
  private Overlay overlay;

  public Entity(int type, int elementId) {
    super(type, elementId);

    if (GameMidlet.instance.currentScene().connection != null) {
      commandSink = GameMidlet.instance.currentScene().connection.script;
    }
    // Registration comes last, so the entity enters EntityList only after its command sink is set.
    EntityList.register(this);
  }

  public Entity(int type) {
    // Always builds a type 35 panel with element 0, and neither registers it in EntityList nor
    // sets a command sink; Overlay uses this form.
    super(35, 0);
  }

  public final void setOverlay(String prompt, byte overlayState) {
    // Replaces any earlier overlay and binds the prompt to the new overlay's body property.
    overlay = new Overlay(this);
    overlay.state = overlayState;
    overlay.bindProperty("body", prompt);
  }

  public final void clearOverlay() {
    state = 0;
    overlay = null;
  }

  public boolean setState(int action, boolean cursor, boolean mute) {
    // With a visible overlay, both receive the action. This entity runs it without the cursor
    // flag, the scroll flag is set from cursor separately, and the overlay's result is returned.
    if (overlay != null && overlay.isVisible()) {
      super.setState(action, false, mute);
      if (cursor) setScrollable(cursor);
      return overlay.setState(action, false, false);
    }
    else return super.setState(action, cursor, mute);
  }

  public final void setLink(Anchor link) {
    // The old anchor is removed as a child only when it differs from the new one, so relinking the
    // same anchor keeps it. Command 20124 reports the new link, including null.
    if (this.link != null && this.link != link) {
      removeChild(this.link);
    }
    this.link = link;
    sendCommand(20124, link);
  }

  public final Anchor getLink() {
    return link;
  }

  public final FormItem getBody() {
    // Panel mode 3 selects the "trans" item instead of "body". super.mode is Panel's field and is
    // separate from the byte mode declared here.
    if (super.mode == 3) return (FormItem) itemsByName.get("trans");
    else return (FormItem) itemsByName.get("body");
  }

  public final void drawHead(Graphics g, int x, int y, boolean front) {
    FormItem body;
    // Without a body nothing is drawn. Otherwise mirroring is forced to front for the draw and
    // then restored, and the clip ends reset to the full screen.
    if ((body = getBody()) == null) return;
    boolean flipped = body.isMirrored();
    body.setMirrored(front);
    if (head != null) {
      g.setClip(x, y, head.width, head.height);
      body.getTrack().getWidth(body.getFrameIndex());
      // The frame cycles with the global tick: at tick 25, a 4-frame head animation shows frame 1.
      body.getTrack().paintPartAt(g,
          head.anim,
          GameCanvas.tick
              % body.getTrack().getWidth(head.anim),
          x - head.offsetX,
          y - head.offsetY);
    }
    else {
      // Without a HEAD region, a 22x22 clip is used and animation 0 is shifted by the sprite
      // offsets.
      g.setClip(x, y, 22, 22);
      body.getTrack().getWidth(body.getFrameIndex());
      body.getTrack().paintPartAt(g,
          0,
          GameCanvas.tick
              % body.getTrack().getWidth(0),
          x - spriteOffsetX,
          y - spriteOffsetY);
    }
    body.setMirrored(flipped);
    g.setClip(0, 0, GameSession.screenWidth, GameSession.screenHeight);
  }

  /**
   * * * * * * * * * * * EDGE COLLISION HANDLING * * * * * * * * * * * *
   */
  public final int[] getCollisionBox() {
    // Returns {x, y, width, height} for the first EDGE rule whose frame range covers the current
    // body frame. It returns null when there is no EDGE chunk, no rule matches or the span is
    // empty.
    Chunk attribute;
    if ((attribute = findElement("EDGE")) != null) {
      CollisionData collision;
      if ((collision = (CollisionData) attribute).edges != null
          && collision.edges.length > 0) {
        FormItem body;
        int frame = (body = getBody())
            .getFrameIndex();
        for (int e = 0; e < collision.edges.length; e++) {
          EdgeRule edge;
          // -1 leaves a bound open. startFrame is inclusive and endFrame exclusive, so a rule from
          // 2 to 5 covers frames 2, 3 and 4.
          if ((frame < (edge = collision.edges[e]).startFrame
              && edge.startFrame != -1)
              || (frame >= edge.endFrame && edge.endFrame != -1)) {
            continue;
          }
          else {
            // determine min and max points in the vertices
            int minX = 1000;
            int maxX = -1 * 1000;
            // minXs and maxXs are walked together, so maxXs must be at least as long. With minXs
            // {-4, 2} and maxXs {6, 10}, the span is -4 to 10, width 14.
            for (int point = 0; point < edge.minXs.length; point++) {
              if (edge.minXs[point] < minX) {
                minX = edge.minXs[point];
              }
              if (edge.maxXs[point] > maxX) {
                maxX = edge.maxXs[point];
              }
            }
            // The bounds start at 1000 and -1000, so empty point lists leave minX above maxX and
            // yield null.
            if (minX >= maxX) {
              return null;
            }
            else {
              // The box is placed from getWidth()/getHeight() plus the body offset and the rule's
              // top.
              return new int[]{
                  getWidth() + body.offsetX + minX,
                  getHeight() + body.offsetY + edge.top,
                  maxX - minX,
                  edge.height};
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * * * * * * * * * * * * * OVERRIDE HOOKS * * * * * * * * * * * * * *
   */

  public void tick() {
    // Any exception during the update is swallowed, so a failing step skips the rest of this tick.
    try {
      super.tick();

      if (overlay != null) overlay.tick();

      update();
      if (isScrollable()) {
        layoutChildren();
      }
      // Auto mode (or any Marker) enables entities near the controlled entity within pickRange on
      // both axes, and disables those out of range.
      if (GameSettings.autoEnabled
          || this instanceof Marker) {
        // Type 0 and the player's current target are excluded, and only entities whose byte mode
        // is 0 are touched. In range, enabling also needs filterTarget to accept or the entity to
        // be a Marker; a rejected entity keeps its enabled state.
        if (Player.current != null
            && this != Player.current.target
            && type != 0
            && mode == 0) {
          // Both axis gaps must be below pickRange: with pickRange 40, gaps of 30 and 39 pass,
          // while 30 and 40 fail.
          if (Math.abs(getWidth()
              - PlayerController.instance.controlledEntity
                  .getWidth()) < GameSettings.pickRange
              && Math.abs(getHeight()
              - PlayerController.instance.controlledEntity
                  .getHeight()) < GameSettings.pickRange) {
            if (TargetFinder.filterTarget(this) != null
                || this instanceof Marker) {
              setEnabled(true);
            }
          }
          else setEnabled(false);
        }
      }

      // The first tick only stamps the time. Later ticks fire once more than tickInterval ms have
      // passed, sending a random value from 0 to 99.
      if (tickInterval > 0) {
        if (lastTick != 0L) {
          if ((System.currentTimeMillis() - lastTick) > tickInterval) {
            lastTick = System.currentTimeMillis();
            sendCommand(20123, new Integer(random
                .nextInt(100)));
          }
        }
        else lastTick = System.currentTimeMillis();
      }
    }
    catch (Exception e) {
    }
  }

  public void paintEntity(Graphics g, int x, int y) {
    // The overlay takes this entity's origin and altColour and is painted in place of the entity.
    if (overlay != null && overlay.isVisible()) {
      overlay.originX = originX;
      overlay.originY = originY;
      overlay.altColour = altColour;
      overlay.paintEntity(g, x, y);
    }
    else {
      // Occupied or suppressed entities draw nothing. drawEffects is called with true before paint
      // and with false after it. An exception ends this entity's painting quietly.
      if (!suppressed
          && occupant == null) {
        g.setClip(0, 0, GameSession.screenWidth, GameSession.screenHeight);
        try {
          drawEffects(g, x, y, true);
          paint(g, x, y);
          drawEffects(g, x, y, false);
        }
        catch (Exception exception) {
          return;
        }
      }
    }
  }

  public final void draw(Graphics g, int x, int y) {
    paintEntity(g, x, y);
  }

  // OVERRIDE

  public void clearItems() {
    super.clearItems();
    // If the player is targeting this entity, the selection is dropped.
    if (Player.current != null
        && Player.current.target == this) {
      PlayerController.clearSelection();
    }
  }

  /**
   * * * * * * * * * * * * * PROPERTY MANAGEMENT * * * * * * * * * * * * * *
   */

  public final void setMode(int mode) {
    // Writes Panel's mode, which getBody reads. It does not change the byte mode that setEnabled
    // and tick check.
    super.mode = mode;
  }

  public final void setEnabled(boolean enabled) {
    // Mode 0 passes both values through, mode 2 can only be enabled, and any other mode ignores
    // the call.
    if (mode == 0) super.setEnabled(enabled);
    else if (mode == 2) {
      if (enabled) super.setEnabled(true);
    }
  }

  public final void mapProperty(String name, String value) {
    // The value is mapped only when CallCounter.tryCall accepts it with this entity's filter.
    if (!CallCounter.tryCall(value, filter)) {
      return;
    }
    else {
      super.mapProperty(name, value);
      return;
    }
  }

  public final String setProperty(String value) {
    String oldValue;
    // The replaced value is released to CallCounter. If value is also an attribute name, its
    // paired value is mapped directly without tryCall. With attributes {"a","x","b","y"},
    // setProperty("b") maps b to y.
    if ((oldValue = super.setProperty(value)) != null) {
      CallCounter.release(oldValue);
    }
    if (attributes == null) return oldValue;
    for (int i = 0; i < attributes.length; i += 2) {
      if (value.equals(attributes[i])) {
        super.mapProperty(value, attributes[i + 1]);
        break;
      }
    }
    return oldValue;
  }

  public final String getBodyText(String displayText) {
    FormItem body;
    if ((body = (FormItem) itemsByName.get("body")) != null) return body.findKey(displayText);
    else return null;
  }

  public void onItemAdded(String prompt) {
    if (attributes != null) {
      FormItem body;
      if ((body = (FormItem) itemsByName.get("body")) != null) {
        // Pairs are walked from last to first. A name the body already links, or one present in
        // propertyNames, keeps its value, so attributes only fill gaps.
        for (int i = attributes.length - 2; i >= 0; i -= 2) {
          if (body.hasLink(attributes[i])) {
            continue;
          }
          else if (propertyNames
              .containsKey((new StringBuffer()).append(
                  attributes[i]).toString())) {
            continue;
          }
          super.mapProperty(attributes[i],
              attributes[i + 1]);
        }

      }
    }
    Chunk attribute;
    // The HEAD chunk is cached before super.onItemAdded runs, for use by drawHead.
    if ((attribute = findElement("HEAD")) != null) {
      head = (ClipRegion) attribute;
    }
    else {
      head = null;
    }
    super.onItemAdded(prompt);
  }

  public boolean isFinished() {
    // A locked entity never counts as finished, even when the base check passes.
    if (super.isFinished() && !locked) {
      return true;
    }
    return false;
  }

  public final void setSpeed(int value) {
    // speed is narrowed to short, and both scrollers receive the same value.
    speed = (short) value;
    scroller.setSpeed(value);
    scroller2.setStepMode(value);
  }

  /**
   * * * * * * * * * * * * Procedural Functions * * * * * * * * * * * * * *
   */
  public static int[] scatter(int x,
      int y,
      int speedX,
      int speedY,
      int count) {
    // Returns count x/y pairs in a flat array, with pair i at indices 2i and 2i+1. Both
    // coordinates add speedX plus Geometry.randomInt(0, speedY - speedX). With x 10, y 20, speedX
    // 2 and speedY 6, each pair is (12, 22) plus randomInt(0, 4) on each axis. A count of 0 gives
    // an empty array.
    int[] offsets = new int[count << 1];
    int jitter = speedY - speedX;

    for (int i = 0; i < count; i++) {
      // produce a random offset in X and Y.
      offsets[i << 1] = Geometry.
          randomInt(0, jitter) + speedX + x;
      offsets[(i << 1) + 1] = Geometry
          .randomInt(0, jitter) + speedX + y;
    }

    return offsets;
  }
}
