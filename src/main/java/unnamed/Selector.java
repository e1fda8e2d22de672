/*
 * Selector entity shown only when the player's selected and hover indices match its own. It counts
 * as finished only at its home position or once done is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Selector extends Entity {
  public boolean hidden;

  public Selector(int elementId) {
    super(1, elementId);
    colour = 65280;
    altColour = 16777215;
    spriteOffsetX = -12;
    spriteOffsetY = -55;
  }

  public final void tick() {
    super.tick();
    if (occupant != null) return;
  }

  public final void paintEntity(Graphics g, int i, int i1) {
    if (Player.current == null
        || Player.current.getSelectedIndex() != getSelectedIndex()
        || Player.current.getHoverIndex() != getHoverIndex()) return;
    super.paintEntity(g, i, i1);
  }

  public final boolean isFinished() {
    // Besides the base check and not being locked, the entity must sit at (homeX, homeY) or have
    // done set.
    if (super.isFinished()
        && !locked
        && (getWidth() == homeX && getHeight() == homeY || done)) {
      return true;
    }
    else {
      return false;
    }
  }
}
