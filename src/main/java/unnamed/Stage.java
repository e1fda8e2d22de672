/*
 * Loads a stage archive. The header of entry 0.stg gives tile size and flags. The nested npc.anp
 * archive supplies numbered .pip tile sets and a compressed 0.ctn table, which are combined into a
 * single FrameSource. Terrain layers l0.ldf onward are parsed on the first getLayers call and then
 * kept.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class Stage extends ResourceArchive {

    public int tileWidth;
    public int tileHeight;
    public int flags;
    public FrameSource[] tilesets;
    public TerrainData[] layers;
    public Hashtable cache = new Hashtable();

    public Stage(byte[] stgData) throws IOException {
        super(stgData);
        new Hashtable();
        byte[] stgBytes = (byte[]) get("0.stg");
        ByteArrayInputStream tempArray = new ByteArrayInputStream(stgBytes);
        DataInputStream stream;
        (stream = new DataInputStream(tempArray)).readShort();
        stream.readShort();
        tileWidth = stream.readShort();
        tileHeight = stream.readShort();
        // The mask makes flags an unsigned value from 0 to 65535.
        flags = stream.readShort() & 0xFFFF;
        StringUtil.readString(stream);
        ResourceArchive anp = new ResourceArchive((byte[]) get("npc.anp"));
        int animCount = anp.entries.size();
        // Every entry but one is taken as a .pip tile set numbered from 0; for example, 4 entries
        // load 0.pip to 2.pip.
        TileSet[] tileSets = new TileSet[animCount - 1];
        for (int i = 0; i < animCount - 1; i++) {
            tileSets[i] = new TileSet((byte[]) anp.get(i + ".pip"));
        }
        tilesets = new FrameSource[] {new FrameSource(tileSets, Decompressor.decompress((byte[]) anp.get("0.ctn")))};
    }

    public final TerrainData[] getLayers() throws IOException {
        // Built once and then reused. The count is the number of .ldf names found in the archive.
        if (layers == null) {
            layers = new TerrainData[ldfCount];
            for (int i = 0; i < layers.length; i++) {
                layers[i] = new TerrainData((byte[]) get("l" + i + ".ldf"));
            }
        }
        return layers;
    }

    /**
     * Decompresses the data, then cuts it into tileCount arrays of tileBytes each. A stream that
     * is too short makes readFully throw EOFException.
     */
    public static byte[][] splitTiles(byte[] tileData, int tileCount, int tileBytes) throws IOException {
        byte[] decompressed = Decompressor.decompress(tileData);
        ByteArrayInputStream tempArray = new ByteArrayInputStream(decompressed);
        DataInputStream stream = new DataInputStream(tempArray);
        byte[][] tiles = new byte[tileCount][];
        for (int i = 0; i < tileCount; i++) {
            tiles[i] = new byte[tileBytes];
            stream.readFully(tiles[i]);
        }
        return tiles;
    }

    /**
     * Replaces the value of each entry whose name equals key or whose stored value equals it, such
     * as an Integer offset. Only existing entries are changed.
     */
    public final void updateEntry(Integer key, byte[] data) {
        Enumeration keys = entries.keys();
        while (keys.hasMoreElements()) {
            Object o = keys.nextElement();
            if (key.equals(entries.get(o)) || key.equals(o)) {
                entries.put(o, data);
            }
        }
    }
}
