/*
 * Decodes a seven-byte HEAD chunk into anim, width, height and the two offsets, read in that
 * order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class ClipRegion implements Chunk {

    public int anim;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;

    public final String getTag() {
        return "HEAD";
    }

    /**
     * The animation and both offsets are unsigned bytes; width and height are signed shorts.
     */
    public final void read(byte[] bytes) throws IOException {
        // Fields are written one at a time, so input shorter than seven bytes throws EOFException
        // after the earlier fields have already been updated.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        this.anim = in.readByte() & 255;
        this.width = in.readShort();
        this.height = in.readShort();
        this.offsetX = in.readByte() & 255;
        this.offsetY = in.readByte() & 255;
    }
}
