/*
 * Loads a packed resource into the parallel arrays keys, ids and entries, and records the load
 * path as name. Blocks are read in order. A .pip block becomes the current TileSet, a .ctn block
 * becomes a FrameSource over that sheet, and any other block becomes entries owned by the current
 * FrameSource. Each block therefore sees only the sheet or track read before it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class PropertyValue {

    public String name;

    public String[] keys;

    public int[] ids;

    public ResourceEntry[] entries;

    public final void load(String path, byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // A leading string and an int are read and dropped.
        StringUtil.readUtf(in);
        in.readInt();
        int frameCount = in.readShort();
        // Scratch space for ten entries per block on average; more entries in total than
        // frameCount times 10 throw ArrayIndexOutOfBoundsException.
        String[] tmpKeys = new String[frameCount * 10];
        int[] tmpIds = new int[frameCount * 10];
        ResourceEntry[] tmpEntries = new ResourceEntry[frameCount * 10];
        TileSet sheet = null;
        FrameSource track = null;
        int entryCount = 0;

        for(int i = 0; i < frameCount; ++i) {
            String name = StringUtil.readUtf(in);
            if (name.endsWith(".pip")) {
                sheet = new TileSet(readBlock(in));
            } else if (name.endsWith(".ctn")) {
                track = new FrameSource(new TileSet[]{sheet}, readBlock(in));
            } else {
                entryCount = readEntries(readBlock(in), track, tmpKeys, tmpIds, tmpEntries, entryCount);
            }
        }

        this.keys = new String[entryCount];
        this.ids = new int[entryCount];
        this.entries = new ResourceEntry[entryCount];
        System.arraycopy(tmpKeys, 0, this.keys, 0, entryCount);
        System.arraycopy(tmpIds, 0, this.ids, 0, entryCount);
        System.arraycopy(tmpEntries, 0, this.entries, 0, entryCount);
        // Every field is assigned only after parsing finishes, so an exception leaves the previous
        // contents in place.
        this.name = path;
    }

    /**
     * An int length follows the skipped byte; readFully throws EOFException when fewer bytes
     * remain.
     */
    private static byte[] readBlock(DataInputStream in) throws IOException {
        // leading byte of the block is skipped
        in.readByte();
        int size = in.readInt();
        byte[] data = new byte[size];
        in.readFully(data);
        return data;
    }

    /**
     * Each entry is a UTF key, an unsigned byte id and an unsigned-short length followed by that
     * many bytes; the returned running total lets each block append after the last.
     */
    private static int readEntries(byte[] data, FrameSource track, String[] keys, int[] ids, ResourceEntry[] entries, int count) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int entryCount = in.readByte() & 255;

        for (int i = 0; i < entryCount; ++i) {
            keys[count] = StringUtil.readUtf(in);
            ids[count] = in.readByte() & 255;
            entries[count] = new ResourceEntry();
            entries[count].owner = track;
            entries[count].data = new byte[in.readShort() & '\uffff'];
            in.readFully(entries[count].data);
            ++count;
        }

        return count;
    }
}
