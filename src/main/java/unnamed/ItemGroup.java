/*
 * Type 7 entity whose itemIds TargetFinder checks against Feedback entries.
 */
package unnamed;

public final class ItemGroup extends Entity {
  public short[] itemIds;
  public int slot;

  public ItemGroup(int elementId) {
    super(7, elementId);
  }
}
