/*
 * Stand-in for the map packages the game's server hands out, which can't be had: makes the plainest map package
 * the client reads (Stage, TileMapData, TerrainData, TileMap.loadCollision) from a tiny grid of characters,
 * '#' a wall tile and any other a floor tile. Tiles are 16x16 solid-colour PNGs (ArtContent.png).
 *
 *   java -cp target/classes:target/test-classes stubs.MapContent CONTENTDIR
 *
 * writes 0.pkg, map 0 (a 12x8 floor crossed by an 8-tile wall), under the name the client asks for
 * ((mapId>>4) + ".pkg", NativeDispatcher 20629).
 *
 * Package (ResourceArchive): readString name, int 0, short n, n x {readString key, byte 0, int length, bytes};
 * readString = byte length, then UTF-16BE chars. Entries, K = mapId & 15:
 *   0.stg    short 0, short 0, short tileW, short tileH, short mapId>>4, readString name
 *   npc.anp  an archive holding only 0.ctn: an empty frame table (no cells, actions or names), compressed
 *   l0.ldf   floor terrain: PNG, then short type 0, short weight 1
 *   l1.ldf   wall terrain, the same
 *   K.m      compressed: byte K, readString name, short widthPx, short heightPx, byte 8 (7 tile groups + 1), byte 1,
 *            int seed, byte 0 (floor under every tile), rows x cols bytes (terrain per tile: 0 floor, 1 wall),
 *            7 empty tile groups {byte 2, byte 0, short 0}
 *   K.mc     compressed: 2*rows x 2*cols bytes, one per half tile: 6 (passable to walkers and fliers) on floor,
 *            0 on wall
 * A wall tile's art also covers the tiles around it, since the terrain has no edge pieces (TerrainData falls back to
 * the full tile); the collision stays on the wall tiles.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import unnamed.LzwCompressor;

public class MapContent {

    public static final int TILE = 16;
    public static final int FLOOR = 0xff339933, WALL = 0xff666666;

    /** The package of map mapId drawn from grid (one string a row). */
    public static byte[] pkg(int mapId, String[] grid) throws IOException {
        int rows = grid.length, cols = grid[0].length(), k = mapId & 15;
        Archive stg = new Archive();
        stg.out.writeShort(0);
        stg.out.writeShort(0);
        stg.out.writeShort(TILE);
        stg.out.writeShort(TILE);
        stg.out.writeShort(mapId >> 4);
        string(stg.out, "map");

        Archive anp = new Archive();
        anp.entry("0.ctn", LzwCompressor.compress2(new byte[4]));

        Archive m = new Archive();
        m.out.writeByte(k);
        string(m.out, "map");
        m.out.writeShort(cols * TILE);
        m.out.writeShort(rows * TILE);
        m.out.writeByte(8);
        m.out.writeByte(1);
        m.out.writeInt(1);
        m.out.writeByte(0);
        byte[] mc = new byte[4 * rows * cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                boolean wall = grid[r].charAt(c) == '#';
                m.out.writeByte(wall ? 1 : 0);
                for (int i = 0; i < 4; i++) {
                    mc[(2 * r + i / 2) * 2 * cols + 2 * c + i % 2] = (byte) (wall ? 0 : 6);
                }
            }
        }
        for (int g = 0; g < 7; g++) {
            m.out.writeByte(2);
            m.out.writeByte(0);
            m.out.writeShort(0);
        }

        Archive pkg = new Archive();
        pkg.entry("0.stg", stg.bytes());
        pkg.entry("npc.anp", anp.archive());
        pkg.entry("l0.ldf", terrain(FLOOR));
        pkg.entry("l1.ldf", terrain(WALL));
        pkg.entry(k + ".m", LzwCompressor.compress2(m.bytes()));
        pkg.entry(k + ".mc", LzwCompressor.compress2(mc));
        return pkg.archive();
    }

    /** One full tile (type 0, weight 1). */
    private static byte[] terrain(int argb) throws IOException {
        Archive ldf = new Archive();
        ldf.out.write(ArtContent.png(TILE, TILE, argb));
        ldf.out.writeShort(0);
        ldf.out.writeShort(1);
        return ldf.bytes();
    }

    private static void string(DataOutputStream out, String s) throws IOException {
        out.writeByte(s.length());
        out.writeChars(s);
    }

    /** Bytes written to out; entries, when archived. */
    private static class Archive {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(b);
        final ByteArrayOutputStream e = new ByteArrayOutputStream();
        final DataOutputStream entries = new DataOutputStream(e);
        int count;

        void entry(String key, byte[] data) throws IOException {
            string(entries, key);
            entries.writeByte(0);
            entries.writeInt(data.length);
            entries.write(data);
            count++;
        }

        byte[] bytes() {
            return b.toByteArray();
        }

        byte[] archive() throws IOException {
            string(out, "pkg");
            out.writeInt(0);
            out.writeShort(count);
            out.write(e.toByteArray());
            return bytes();
        }
    }

    /** Map 0: 12x8 tiles of 16 pixels; the wall is row 3, columns 2 to 9 (x 32-159, y 48-63). */
    public static final String[] MAP0 = {
        "............",
        "............",
        "............",
        "..########..",
        "............",
        "............",
        "............",
        "............" };

    public static void main(String[] args) throws IOException {
        Path dir = Paths.get(args[0]);
        Files.createDirectories(dir);
        Files.write(dir.resolve("0.pkg"), pkg(0, MAP0));
    }
}
