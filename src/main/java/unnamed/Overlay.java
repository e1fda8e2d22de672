/*
 * Entity drawn in place of another. It shares that entity's command sink, and when items are added
 * it attaches its body's "_0" track to the target and copies its own state onto it.
 */
package unnamed;

public final class Overlay extends Entity {
  private Entity target;

  public Overlay(Entity e) {
    super(35);
    target = e;
    commandSink = e.commandSink;
  }

  public final void onItemAdded(String value) {
    super.onItemAdded(value);
    getBody().attachTrack(
        (new StringBuffer()).append(getBody().getName()).append(
            "_0").toString(),
        0,
        target);
    target.state = state;
  }
}
