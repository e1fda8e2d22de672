/*
 * Player entity kept as the static current instance. Creating one makes it the controlled entity,
 * and each visible tick runs the controller unless the player is occupied.
 */
package unnamed;

public final class Player extends Entity {
  public static Player current;
  public Panel target;

  private Player(int elementId) {
    super(0, elementId);
    PlayerController.instance.setControlledEntity(this);
    kind = 2;
    colour = 0;
    altColour = 16777215;
    active = false;
    spriteOffsetX = -12;
    spriteOffsetY = -55;
  }

  public static Player create(int elementId, String displayText) {
    // Failures while setting the caption or visibility are ignored, so current is still returned.
    current = new Player(elementId);

    try {
      current.setCaption(displayText);
      current.setVisible(true);
    }
    catch (Exception e) {
    }

    return current;
  }

  public final void tick() {
    // An invisible player skips the whole entity tick, including overlay and timers.
    if (!visible) return;
    super.tick();

    if (occupant != null) return;

    PlayerController.instance.updateControl();

  }

  public final void setOrigin(int x, int y) {
    // After moving, the minimap re-centres, so TileMap.currentLayer must be a MiniMap.
    super.setOrigin(x, y);
    ((MiniMap) TileMap.currentLayer).followTarget();
  }

  /**
   * * * * * * * * * * * * * OVERRIDE HOOKS * * * * * * * * * * * * * *
   */
  public final void onArrived() {
    PlayerController.instance.updateHover();
    PlayerController.instance.suspendSelection();
  }
}
