/*
 * Reads a map description for a Stage and turns it into a grid of packed tile ids. load parses a
 * header, a byte grid of layer ids sized from the map's pixel size over the stage tile size, and
 * one tile group per layer, keeping animated tiles apart. buildTileGrid then, for each terrain
 * layer, marks the corners of that layer's cells and picks a weighted random frame for each cell's
 * 4-bit mask, using one generator seeded from randomSeed. Each grid int holds up to three packTile
 * values, with earlier ones in the higher bits.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class TileMapData {

    public Stage stage;
    public int formatVersion;
    public String name;
    public int width;
    public int height;
    public byte[][] tiles;
    public int randomSeed;
    public int collisionLayer;
    public Vector[] tileGroups;
    public Vector animations;
    
    public TileMapData(Stage stage) {
        this.stage = stage;
    }

    public final void load(DataInputStream in) throws IOException {
        // The first load allocates the arrays. A reload gives each layer a new Vector and drops
        // earlier animations.
        if (tileGroups == null) {
            tileGroups = new Vector[GameConfig.layerCount];
            animations = new Vector();
        } else {
            for (int i = 0; i < tileGroups.length; i++) {
                tileGroups[i] = new Vector();
            }
            animations = new Vector();
        }
        this.formatVersion = in.readByte();
        this.name = StringUtil.readString(in);
        this.width = in.readShort();
        this.height = in.readShort();
        byte numLayers;
        // The stored count must be exactly one more than GameConfig.layerCount.
        if ((numLayers = in.readByte()) != GameConfig.layerCount + 1) {
            throw new IllegalArgumentException();
        }
        byte section;
        // Only section type 1 is read; any other value throws after the header has been consumed.
        if ((section = in.readByte()) == 1) {
            this.randomSeed = in.readInt();
            this.collisionLayer = in.readByte();
            // Integer division drops partial tiles; for example, width 100 with 16-pixel tiles
            // gives 6 columns.
            int tilesX = this.width / stage.tileWidth;
            int tilesY = this.height / stage.tileHeight;
            this.tiles = new byte[tilesY][tilesX];
            for (int i = 0; i < tilesY; i++) {
                in.readFully(this.tiles[i]);
            }
            for (int l = 0; l < GameConfig.layerCount; l++) {
                Vector tg;
                tg = new Vector();
                byte layerNum;
                // Each layer block must start with 2, followed by one byte that is skipped.
                if ((layerNum = in.readByte()) != 2) {
                    throw new IllegalArgumentException();
                }
                in.skipBytes(1);
                readTileGroup(in, tg);
                this.tileGroups[l] = tg;
            }
            // Set to null rather than left empty when the map has no animated tiles.
            if (this.animations.size() == 0) {
                this.animations = null;
            }
            return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Needs load first. t is indexed by the layer ids stored in tiles.
     */
    public final int[][] buildTileGrid(TerrainData[] t) {
        int tilesY = this.tiles.length;
        int tilesX = this.tiles[0].length;
        int[][] tileGridData = new int[tilesY][tilesX];
        Random r;
        // A single generator is shared by every layer, so each pick depends on the order of layers
        // and cells.
        r = new Random(this.randomSeed);
        // A collision layer first fills every cell with a pick for the full mask 15, placed in the
        // top slot. A value of -1 skips this step.
        if (this.collisionLayer != -1) {
            TerrainData ldf = t[this.collisionLayer];
            ldf.buildGroups();
            for (int i = 0; i < tilesY; i++) {
                for (int k = 0; k < tilesX; k++) {
                    int[] tileSelection;
                    if ((tileSelection = ldf.pick(r, 0xf))[0] != -1) {
                        tileGridData[i][k] = packTile(this.collisionLayer, tileSelection[0], tileSelection[1]) << 22;
                    }
                }
            }
        }
        for (int i2 = 0; i2 < t.length; i2++) {
            if (i2 == this.collisionLayer) continue;
            byte[][] al = this.tiles;
            int gid = i2;
            int numRows = al.length;
            int numCols = al[0].length;
            // One cell of padding on every side lets edge cells mark their neighbours without
            // bounds checks.
            byte[][] paddedLayer = new byte[numRows + 2][numCols + 2];

            // corner bits each cell of a 3x3 neighbourhood contributes
            byte[][] mask = new byte[3][3];
            // Bit 0 is the corner toward the next row and next column, bit 1 toward the next row
            // and previous column, bit 2 toward the previous row and next column, and bit 3 toward
            // the previous row and previous column. For example, a cell whose only same-layer
            // neighbour is in the next row, same column, ends with mask 3.
            for (int mx = 0; mx < 3; mx++) {
                for (int my = 0; my < 3; my++) {
                    if (mx == 0) {
                        if (my == 0) {
                            mask[mx][my] = (byte) (1 << 0);
                        } else if (my == 3 - 1) {
                            mask[mx][my] = (byte) (1 << 1);
                        } else {
                            mask[mx][my] = (byte) ((1 << 0) | (1 << 1));
                        }
                    } else if (mx == 3 - 1) {
                        if (my == 0) {
                            mask[mx][my] = (byte) (1 << 2);
                        } else if (my == 3 - 1) {
                            mask[mx][my] = (byte) (1 << 3);
                        } else {
                            mask[mx][my] = (byte) ((1 << 2) | (1 << 3));
                        }
                    } else if (my == 0) {
                        mask[mx][my] = (byte) ((1 << 0) | (1 << 2));
                    } else if (my == 3 - 1) {
                        mask[mx][my] = (byte) ((1 << 1) | (1 << 3));
                    } else {
                        mask[mx][my] = 0xf;
                    }
                }
            }
            for (int i = 0; i < numRows; i++) {
                for (int j = 0; j < numCols; j++) {
                    // Each cell of this layer ORs the pattern into itself and its eight
                    // neighbours, so its own mask becomes 15.
                    if (al[i][j] == gid) {
                        for (int x = 0; x < 3; x++) {
                            for (int y = 0; y < 3; y++) {
                                paddedLayer[i + x][j + y] |= mask[x][y];
                            }
                        }
                    }
                }
            }
            byte[][] layerMap = paddedLayer;
            TerrainData ldf2 = t[i2];
            ldf2.buildGroups();
            for (int i = 0; i < tilesY; i++) {
                for (int k = 0; k < tilesX; k++) {
                    int[] tileSelection;
                    if ((tileSelection = ldf2.pick(r, layerMap[i + 1][k + 1]))[0] != -1) {
                        // A fully covered cell replaces whatever earlier layers stored. A partial
                        // one goes into the first free slot: bits 22 and up, then bits 11 to 21,
                        // then the low 11 bits.
                        if (layerMap[i + 1][k + 1] == 0xf) {
                            tileGridData[i][k] = packTile(i2, tileSelection[0], tileSelection[1]) << 22;
                        } else {
                            int tile = tileGridData[i][k];
                            int b;
                            int c;
                            // For example, if the top slot holds a value and the middle slot is 0,
                            // the new tile goes into bits 11 to 21.
                            tileGridData[i][k] = (b = (tile >> 22) & 0x3ff) == 0 ? (packTile(i2, tileSelection[0], tileSelection[1]) << 22) : (c = (tile >> 11) & 0x7ff) == 0 ? (b << 22) | (packTile(i2, tileSelection[0], tileSelection[1]) << 11) : (b << 22) | (c << 11) | packTile(i2, tileSelection[0], tileSelection[1]);
                        }
                    }
                }
            }
            // Only this layer's groups are cleared here, so another pick on it would need
            // buildGroups again.
            ldf2.groupsByType = null;
        }
        return tileGridData;
    }

    /**
     * Each entry is three shorts. A first short of -1 marks an animation: its frame list follows,
     * and its index into animations is stored in tile[3].
     */
    private void readTileGroup(DataInputStream in, Vector group) throws IOException {
        int numTiles = in.readShort();
        for (int i = 0; i < numTiles; i++) {
            short[] tile = new short[4];
            tile[0] = in.readShort();
            tile[1] = in.readShort();
            tile[2] = in.readShort();
            if (tile[0] == -1) {
                tile[3] = (short) animations.size();
                // The frame count is a signed byte, so a value of 0x80 or more is negative and
                // throws NegativeArraySizeException.
                short[][] frames = new short[in.readByte()][4];
                for (int frameIdx = 0; frameIdx < frames.length; frameIdx++) {
                    frames[frameIdx] = new short[4];
                    frames[frameIdx][0] = in.readShort();
                    frames[frameIdx][1] = in.readShort();
                    frames[frameIdx][2] = in.readShort();
                    frames[frameIdx][3] = 0;
                }
                animations.addElement(frames);
            } else {
                tile[3] = 0;
            }
            group.addElement(tile);
        }
    }

    /**
     * The index is stored plus one, so 0 can mean an empty slot. For example, layer 2, index 5,
     * type 1 gives 256 | 32 | 6 = 294.
     */
    public static int packTile(int layerIndex, int tileIndex, int tileType) {
        return layerIndex << 7 | tileType << 5 | tileIndex + 1;
    }
}
