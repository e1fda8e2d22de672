/*
 * Anchor entity of type 33. It paints only when its selected and hover indices match the current
 * player's, and when its items are cleared it unlinks the entity pointing at it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Anchor extends Entity {

  public Anchor(int elementId) {
    super(33, elementId);
  }

  public final void paintEntity(Graphics g, int i, int i1) {
    if (Player.current == null
        || Player.current.getSelectedIndex() != getSelectedIndex()
        || Player.current.getHoverIndex() != getHoverIndex()) {
      return;
    }
    else {
      super.paintEntity(g, i, i1);
      return;
    }
  }

  // OVERRIDE

  public final void clearItems() {
    super.clearItems();
    // Only the first entity linked here is detached. setLink(null) also sends command 20124 with a
    // null link.
    for (int i = 0; i < EntityList.entities.size(); i++) {
      Entity entity = (Entity) EntityList.entities
          .elementAt(i);
      if (entity.link == this) {
        entity.setLink((Anchor) null);
        break;
      }
    }
  }
}
