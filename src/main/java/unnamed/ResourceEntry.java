/*
 * Pairs one raw byte block with the FrameSource it was loaded under.
 */
package unnamed;

public final class ResourceEntry {
    public FrameSource owner;

    byte[] data;
}
