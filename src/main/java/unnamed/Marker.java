/*
 * Selectable map marker of kind 4, so MiniMap clamps its icon; starts inactive.
 */
package unnamed;

public final class Marker extends Entity {
  public Marker(int elementId) {
    super(8, elementId);
    setSelectable(true);
    colour = 16711680;
    kind = 4;
    active = false;
  }
}
