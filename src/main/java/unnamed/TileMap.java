/*
 * Holds a loaded level's tile grid, its collision flags and an offscreen buffer sized to the
 * screen. The constructor reads tile sizes and layers from the level's stage, builds the tile
 * grid, publishes the stage's tilesets in the shared tileSets, derives half tile sizes and doubled
 * counts, loads collision and creates the buffer. Collision uses half tile cells, doubledRows by
 * doubledCols, so each tile covers four cells; isSolid, markSolid and isAreaBlocked test or set
 * bits there. An exception in the constructor is printed, and any fields not yet set keep their
 * defaults.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	
	public int tileWidth;
	public int tileHeight;
	public int cols;
	public int rows;
	public int halfTileWidth;
	public int halfTileHeight;
	public int doubledCols;
	public int doubledRows;
	public TerrainData[] layers = null;
	public int[][] tiles = null;
	/**
	 * Indexed [row][col] in half tile cells; bit 0x02 is solid.
	 */
	public byte[][] flags = null;
	private byte[] rawData = null;
	public TileMapData level;
	public int screenCols;
	public int screenRows;
	public int bufferWidth;
	public int bufferHeight;
	public Image buffer = null;
	
	private static boolean firstLoad = true;
	
	/**
	 * Shared by all maps; the stage rebuild in RequestQueue sets it to null before rebuilding.
	 */
	public static FrameSource[] tileSets = null; 
	public boolean needsBuffer = true;
	public boolean loading = true;
	public boolean dirty = true;
	public Graphics bufferGraphics; 
	public static Sprite currentLayer; 
	
	public TileMap(TileMapData level)
	{ 
		this.level = level;
		currentLayer = GameMidlet.instance.createMiniMap();
		firstLoad = true;
		try {
			
			
			tileWidth = this.level.stage.tileWidth;
			tileHeight = this.level.stage.tileHeight;
			this.layers = this.level.stage.getLayers();
			this.tiles = this.level.buildTileGrid(this.layers);
			loading = false;
			
			
			if (firstLoad) 
			{
				TileMap.tileSets = null;
				TileMap.tileSets = this.level.stage.tilesets;
				firstLoad = false;
			}
			
			// Taken from the first row, so an empty grid throws here and the constructor's catch
			// ends setup.
			this.cols = this.level.tiles[0].length;
			this.rows = this.level.tiles.length;
			
			this.halfTileWidth = this.tileWidth >> 1;
			this.halfTileHeight = this.tileHeight >> 1;
			this.doubledCols = this.cols << 1;
			this.doubledRows = this.rows << 1;
			this.loadCollision();
			if (needsBuffer) 
			{
				// the buffer covers the screen plus a margin of whole tiles
				this.screenCols = GameSession.screenWidth / this.tileWidth + 1;
				// Example: a 250 pixel wide screen with 16 pixel tiles gives 250/16+1 = 16, the
				// remainder adds one more for 17 columns and a 272 pixel buffer; a 240 pixel
				// screen gives 16 columns.
				this.screenRows = GameSession.screenHeight / this.tileHeight + 1;
				
				if (GameSession.screenWidth % this.tileWidth != 0) 
				{
					this.screenCols++;
				}
				if (GameSession.screenHeight % this.tileHeight != 0) 
				{
					this.screenRows++;
				}
				this.bufferWidth = this.screenCols * this.tileWidth;
				this.bufferHeight = this.screenRows * this.tileHeight;
				this.buffer = null;
				this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
				this.bufferGraphics = this.buffer.getGraphics();
				dirty = true;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public final int toTileX(int x)
	{
		// Integer division truncates toward zero, so pixels from -tileWidth+1 to -1 map to tile 0.
		return x / this.tileWidth;
	}

	public final int toTileY(int y)
	{
		return y / this.tileHeight;
	}
	

	public final int getPixelHeight()
	{
		// Falls back to the screen size when no level is set.
		if (this.level != null) 
		{
			return this.level.height;
		}
		return GameSession.screenHeight;
	}

	public final int getPixelWidth()
	{
		if (this.level != null)
		{
			return this.level.width;
		}
		return GameSession.screenWidth;
	}

	
	
	
	
	public final void loadCollision() {
		try {
			if (this.level.stage != null) {
				// Only the low four bits of regionX pick the collision file, e.g. region 18 loads
				// "2.mc", the same index as the ".m" file.
				int index = GameMidlet.instance.currentScene().regionX & 0xf;
				// If the stage is null, rawData keeps its earlier value, which starts as null.
				this.rawData = (byte[])this.level.stage.get(index + ".mc");
			}
			this.flags = Stage.splitTiles(this.rawData, this.doubledRows, this.doubledCols);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public final boolean isSolid(int x, int y) {

		// Pixel coordinates become half tile cells, e.g. halfTileWidth 8 and x=20 give col 2;
		// truncation makes x=-3 give col 0, which passes the bounds check.
		int col = x / this.halfTileWidth;
		int row = y / this.halfTileHeight;
		
		if (col < 0 || col >= this.flags[0].length || row < 0 || row >= this.flags.length) 
		{
			return false; 
		}

		return (this.flags[row][col] & 0x02) != 0;
	}
		
	
	// sets the solid bit on every collision cell of the given rectangle
	public final void markSolid(int x, int y, int w, int h) {
	
		// Arguments are cell coordinates, not pixels, clamped to the grid; a zero or negative
		// width or height changes nothing.
		int endX = x + w;
		int endY = y + h;
		if (x < 0) x = 0;
      if (y < 0) y = 0;
      if (endX > this.doubledCols) endX = this.doubledCols;
      if (endY > this.doubledRows) endY = this.doubledRows;
		for (int row = x; row < endX; row++)
		{            
			for (int col = y; col < endY; col++)
			{
				// Index order is [y][x], the same as isSolid; the outer loop variable walks x.
				this.flags[col][row] |= 0x02;
			}
		}

	}

	
	/**
	 * A rectangle that leaves the level counts as blocked. Otherwise it is blocked as soon as one
	 * covered collision cell has none of the mask bits.
	 */
	public final boolean isAreaBlocked(int x, int y, int w, int h, byte mask) {

		// Bounds are checked in level pixels before any cell is read.
		if (x < 0 || y < 0 || x + w > this.level.width || y + h > this.level.height)
		{
			return true;
		}

		int startCol = x / this.halfTileWidth;
		int startRow = y / this.halfTileHeight;
		// Uses the last covered pixel, so a rectangle ending on a cell edge leaves out the next
		// cell, e.g. halfTileWidth 8, x=4, w=12 covers columns 0 and 1.
		int endCol = (x + w - 1) / this.halfTileWidth;
		int endRow = (y + h - 1) / this.halfTileHeight;

		for (int row = startRow; row <= endRow; row++)
		{            
			for (int col = startCol; col <= endCol; col++) 
			{				
				// The mask lists acceptable bits, so a cell sharing none of them blocks.
				if ((this.flags[row][col] & mask) == 0x00)               
					return true;
			}
		}

		return false;
	}
	
}
