package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class ClipRegion implements Chunk {

    public int version;
    public int width;
    public int height;
    public int layers;
    public int fps;

    public final String getTag() {
        return "HEAD";
    }

    /**
     * Version, layer count and fps are unsigned bytes; width and height are signed shorts.
     */
    public final void read(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        this.version = in.readByte() & 255;
        this.width = in.readShort();
        this.height = in.readShort();
        this.layers = in.readByte() & 255;
        this.fps = in.readByte() & 255;
    }
}
