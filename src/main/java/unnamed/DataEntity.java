/*
 * Type 2 entity holding a raw byte buffer; kind 5 makes MiniMap draw its icon unclamped.
 */
package unnamed;

public final class DataEntity extends Entity {
  public int length;
  public byte data[];
  public int offset;

  public DataEntity(int elementId) {
    super(2, elementId);
    kind = 5;
  }

  public final byte[] getData() {
    return data;
  }
}
