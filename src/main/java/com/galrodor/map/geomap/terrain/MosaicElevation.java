/*
 * Serves terrain heights and slopes from a pyramid of elevation tiles held on regular sample
 * grids. A subclass sets the map extent, level range and tile sizes in initTileLoaderData and
 * supplies each tile's raw samples through loadElevationData; init then hands these to the inner
 * MosaicTileLoader, and setPrecision picks the level that every query reads. Each loaded tile
 * keeps a two-sample border copied from loaded neighbours and a gradient grid stored as signed
 * degree bytes, which the static tables turn back into tangents. Queries map coordinates to
 * fixed-point pixel positions, find the tile by id and blend four samples bilinearly, reading a
 * parent tile in its own grid when it stands in for a missing one. init must run before
 * setPrecision, and setPrecision before any query, since queries use the level fields it sets.
 */
package com.galrodor.map.geomap.terrain;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.layout.street.tiles.TileLoader;
import com.galrodor.map.geomap.util.buffer.DoubleBuffer;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.util.Arrays;

public abstract class MosaicElevation extends ElevationDatabase {
	
	/**
	 * Every loading, clearing and query method below delegates to this loader.
	 */
	protected MosaicTileLoader loader = new MosaicTileLoader();
	//Map area
	protected BoundingBox bb = new BoundingBox();
	/**
	 * The subclass sets these, bb and the tile sizes in initTileLoaderData; initTiles copies them
	 * into the loader once, so changes made afterwards do not reach it.
	 */
	protected int levelMin = 0;
	protected int levelMax = 0;
	
	protected int tileWidth = 0;
	protected int tileHeight = 0;
	protected int levelZeroTileNumX = 0;
	protected int levelZeroTileNumY = 0;
	
	protected int level = 0; //Level mit angefordeter Präzision
	protected int level_tilenum_x = 0; //Anzahl Tiles in X Richtung auf level
	protected int level_tilenum_y = 0; //Anzahl Tiles in Y Richtung auf level
	/**
	 * Id of tile (0,0) on the current level; every query forms a tile id as this plus tile column
	 * plus tile row times level_tilenum_x.
	 */
	protected long id_offset = 0L;
	
	protected boolean interpolate = true;
	/**
	 * Raw sample times this gives the height returned by getRealHeight, getHeight and the box
	 * height field.
	 */
	protected double height_scale = 1.0;
	/**
	 * Replaces every negative sample when a tile is loaded.
	 */
	protected short default_height = NO_HEIGHT_SHORT;
	
	/**
	 * init overwrites this, with false when the key is absent.
	 */
	protected boolean useParentTiles = true;
	
	/**
	 * atan_tab[i] is atan((i - 2048) * 0.01) in whole degrees, covering slopes -20.48 to 20.47;
	 * example: i = 2148 gives atan(1.0), stored as 45.
	 */
	final static int atan_tab_shift = 2048;
	final static double atan_tab_step = 0.01;
	/**
	 * gradient_table[d + 89] is tan of d degrees for d from -89 to 89, decoding a gradient byte;
	 * example: byte 45 gives index 134 and 1.0.
	 */
	final static double gradient_table[] = new double[179];
	final static byte[] atan_tab = new byte[4096]; 
	
	static {
		for (int i = -89; i <= 89; i ++)
			gradient_table[i + 89] = Math.tan(i / 180.0 * Math.PI);
		for (int i = 0; i < atan_tab.length; i ++) {
			atan_tab[i] = (byte)(Math.atan((i - atan_tab_shift) * atan_tab_step) * 180.0 / Math.PI);
		}
	}

	public MosaicElevation() {
		super();
	}
	
	/**
	 * init calls this just before loader.initTiles, which copies bb, levelMin, levelMax, the tile
	 * sizes and the level-zero tile counts, so values set here are the ones the loader uses.
	 */
	protected abstract void initTileLoaderData(SDFNode data, StreamLocator locator) throws Exception;
	
	/**
	 * Returns the samples of the tile with this getTileIndex id, row by row with tile_width values
	 * per row and tile_height rows, as loadTile reads them; null means no tile.
	 */
	protected abstract short[] loadElevationData(long id) throws Exception;
	
	/**
	 * The order matters: the scalar settings first, then the subclass's tiling data, then
	 * initTiles, which reads that tiling data.
	 */
	public void init(SDFNode data, StreamLocator locator) throws Exception {
		interpolate = data.getBoolean("interpolate", true);
		height_scale = data.getDouble("heightCorrectionFactor", 1.0);
		// The configured factor is divided by GeometryUtils.EARTH_RADIUS, so every height returned
		// is the sample times factor over that radius.
		height_scale /= GeometryUtils.EARTH_RADIUS;
		default_height = (short)data.getInteger("defaultHeight", NO_HEIGHT_SHORT);
		useParentTiles = data.getBoolean("useParentTiles", false);
		initTileLoaderData(data, locator);
		loader.initTiles(data);
	}
	
	public void setPrecision(double ppu) {
		super.setPrecision(ppu);
		// The level comes from the loader for this pixels-per-unit value; the tile counts and
		// id_offset computed here are read by every query.
		level = loader.getLevel(ppu);
		level_tilenum_x = loader.getTileNumX(level);
		level_tilenum_y = loader.getTileNumY(level);
		id_offset = loader.getTileIndex(level, 0, 0);
	}
	
	public void clearMemory(BoundingBox bb, double ppu) {
		loader.clearMemory(bb, ppu);
	}
	
	public void clearMemory() {
		loader.clearMemory();
	}
		
	public void load(BoundingBox bb, double ppu) throws Exception {
		loader.load(bb, ppu);
	}

	public void requestLoad(BoundingBox bb, double ppu) {
		loader.requestLoad(bb, ppu);
	}

	public void abortLoad() {
		loader.abortLoad();
	}

	/**
	 * Converts a raw sample to the scaled height used everywhere else in this class.
	 */
	public double getRealHeight(short h) {
		return height_scale * h;
	}
	
	/**
	 * Reads the high byte of a packed gradient as signed degrees; example: 0x2D00 gives 45, index
	 * 134, tan 45° = 1.0. Degrees outside -89..89 give 0.0.
	 */
	public double getRealGradientX(short g) {
		int i = ((byte)(g >>> 8)) + 89;
		return (i >= 0) && (i < gradient_table.length) ? gradient_table[i] : 0.0;
	}
	
	/**
	 * Same decoding as getRealGradientX, from the low byte.
	 */
	public double getRealGradientY(short g) {
		int i = ((byte)(g & 0xff)) + 89;
		return (i >= 0) && (i < gradient_table.length) ? gradient_table[i] : 0.0;
	}
		
	public void getHeightField(DoublePointBuffer pos, short[] heights) {
		loader.getHeightField(pos, heights);
	}
		
	public void getGradientField(DoublePointBuffer pos, short[] grads) {
		loader.getGradientField(pos, grads);
	}
	
	/**
	 * Returns the number of columns per output row, which the caller needs to walk the flat
	 * result.
	 */
	public int getHeightField(BoundingBox bb, boolean widthGradients, DoubleBuffer res) {		
		return loader.getHeightField(bb, widthGradients, res);
	}

	public short getGradientShort(DoublePoint pos) {
		return 0;
	}

	public short getHeightShort(DoublePoint pos) {
		return 0;
	}
	
	public void getGradient(DoublePoint pos) { }
	
	public double getHeight(double x, double y) {
		return loader.getHeight(x,  y);
	}
	
	public double getMaxHeight() {
		return 0.0;
	}
	
	public double getMinHeight() {
		return 0.0;
	}
	
	public void dispose() { 
		loader.dispose();
	}
	
	/**
	 * Loads tiles with bordered sample arrays and gradient grids, substitutes parent tiles for
	 * failed loads and answers height and gradient queries for the current level.
	 */
	class MosaicTileLoader extends TileLoader {
		/**
		 * Tile id, data and levelDiv of the last tile getHeight found, so repeated queries in one
		 * tile skip getTile.
		 */
		long lastId = -1;
		short[][] lastData = null;
		int lastDiv = 1;
		
		/**
		 * Copies the outer tiling settings into the TileLoader fields; the map extent comes from
		 * bb as min corner plus size.
		 */
		protected void initTiles(SDFNode data) throws Exception {
			setDetailShift(data.getDouble("detailShift", 0.0));
			
			map_min_x = bb.x;
			map_min_y = bb.y;
			map_max_x = bb.x + bb.dx;
			map_max_y = bb.y + bb.dy;
							
			level_min = levelMin;
			level_max = levelMax;			
			tile_width = tileWidth;
			tile_height = tileHeight;
			levelzero_tile_num_x = levelZeroTileNumX;
			levelzero_tile_num_y = levelZeroTileNumY;						
			// Base 2 means a tile (x, y) has parent (x / 2, y / 2) one level up, which
			// loadTileIntoDatabase and levelDiv rely on.
			tile_num_base = 2;
		}
		
		/**
		 * Builds the bordered sample array for one tile, exchanges borders with loaded neighbours
		 * and computes gradients before the tile is returned.
		 */
		protected Object loadTile(int level, int x, int y) throws Exception {		
			long id = getTileIndex(level, x, y);
			long beginTimer = System.currentTimeMillis();
			short[] image_data = loadElevationData(id);
			System.out.println("load tile " + id + ": " + (System.currentTimeMillis() - beginTimer) + "ms");
			if (image_data == null)
				return null;
			
			//... and now form two dimensional array with border of two elements around actual image
			short[][] data = new short[tile_height + 2 * 2][tile_width + 2 * 2]; //Border = 2 because of later gradient calculation and the subsequent border-filling
			int i, k;
			// The borders hold no data until fillBorders copies a loaded neighbour's edge into them.
			for (i = 0; i < data.length; i ++)
				Arrays.fill(data[i], NO_HEIGHT_SHORT);
			// k walks image_data row by row, so the tile's row i lands in data row i + 2.
			for (i = k =0; i < tile_height; i ++) {
				short[] row = data[i + 2];
				for (int j = 0; j < tile_width; j ++) {
					short val = image_data[k ++];
					if (val < 0)
						val = default_height;
					row[j + 2] = val;
				}
			}
			MosaicElevationTile tile = new MosaicElevationTile();
			tile.level = level;
			tile.x = x;
			tile.y = y;
			tile.data = data;
			// Borders and gradients are set before the tile is returned, so it never reaches the
			// loader without a gradient grid.
			fillBorders(tile);
			return tile;
		}
		
		/**
		 * For each of the 8 neighbours that is already loaded, edge strips two pixels wide are
		 * swapped both ways; a parent tile standing in for a neighbour is left alone. The
		 * neighbour's gradients next to the shared edge are then recomputed. The new tile's own
		 * gradients are computed last, after all its borders are filled.
		 */
		protected void fillBorders(MosaicElevationTile tile) {
			MosaicElevationTile o_tile;
			int level = tile.level;
			int x = tile.x;
			int y = tile.y;
			int tile_num_x = getTileNumX(level);
			int tile_num_y = getTileNumY(level);
			
			// Data columns 0-1 and tile_width+2 to tile_width+3 are borders. The first copy puts
			// this tile's first two sample columns into the left neighbour's right border; the
			// second fills this tile's left border from the neighbour's last two sample columns.
			if (x > 0)
				o_tile = (MosaicElevationTile)getTile(level, x - 1, y);
			else
				o_tile = null;				
			if ((o_tile != null) && (o_tile.level == level)) {
				copyRect(tile, 2, 2, o_tile, tile_width + 2, 2, 2, tile_height);
				copyRect(o_tile, tile_width, 2, tile, 0, 2, 2, tile_height);
				// Gradient column c belongs to data column c + 1, so columns tile_width-1 to
				// tile_width+1 cover data columns tile_width to tile_width+2, including every
				// column whose central difference reads the new border.
				updateGradients(o_tile, tile_width - 1, 0, 3, tile_height + 2);
			}			

			if (x < tile_num_x - 1)
				o_tile = (MosaicElevationTile)getTile(level, x + 1, y);
			else
				o_tile = null;
			if ((o_tile != null) && (o_tile.level == level)) {
				copyRect(tile, tile_width, 2, o_tile, 0, 2, 2, tile_height);
				copyRect(o_tile, 2, 2, tile, tile_width + 2, 2, 2, tile_height);
				// Gradient columns 0 to 2 cover data columns 1 to 3, the right neighbour's left
				// border side.
				updateGradients(o_tile, 0, 0, 3, tile_height + 2);
			}

			if (y > 0)
				o_tile = (MosaicElevationTile)getTile(level, x, y - 1);
			else
				o_tile = null;
			if ((o_tile != null) && (o_tile.level == level)) {
				// Tile row y - 1 lies above, since rows grow downward from map_max_y; this tile's
				// first two sample rows go into its bottom border.
				copyRect(tile, 2, 2, o_tile, 2, tile_height + 2, tile_width, 2);
				copyRect(o_tile, 2, tile_height, tile, 2, 0, tile_width, 2);
				updateGradients(o_tile, 0, tile_height - 1, tile_width + 2, 3);
			}

			if (y < tile_num_y - 1)
				o_tile = (MosaicElevationTile)getTile(level, x, y + 1);
			else
				o_tile = null;
			if ((o_tile != null) && (o_tile.level == level)) {
				copyRect(tile, 2, tile_height, o_tile, 2, 0, tile_width, 2);
				copyRect(o_tile, 2, 2, tile, 2, tile_height + 2, tile_width, 2);
				updateGradients(o_tile, 0, 0, tile_width + 2, 3);
			}
			
			if ((x > 0) && (y > 0))
				o_tile = (MosaicElevationTile)getTile(level, x - 1, y - 1);
			else
				o_tile = null;
			if ((o_tile != null) && (o_tile.level == level)) {
				// Corners exchange 2 by 2 blocks and refresh a 3 by 3 gradient patch at the shared
				// corner.
				copyRect(tile, 2, 2, o_tile, tile_width + 2, tile_height + 2, 2, 2);
				copyRect(o_tile, tile_width, tile_height, tile, 0, 0, 2, 2);
				updateGradients(o_tile, tile_width - 1, tile_height - 1, 3, 3);
			}
			
			if ((x < tile_num_x - 1) && (y > 0))
				o_tile = (MosaicElevationTile)getTile(level, x + 1, y - 1);
			else
				o_tile = null;
			if ((o_tile != null) && (o_tile.level == level)) {
				copyRect(tile, tile_width, 2, o_tile, 0, tile_height + 2, 2, 2);
				copyRect(o_tile, 2, tile_height, tile, tile_width + 2, 0, 2, 2);
				updateGradients(o_tile, 0, tile_height - 1, 3, 3);
			}
			
			if ((x > 0) && (y < tile_num_y - 1))
				o_tile = (MosaicElevationTile)getTile(level, x - 1, y + 1);
			else
				o_tile = null;
			if ((o_tile != null) && (o_tile.level == level)) {
				copyRect(tile, 2, tile_height, o_tile, tile_width + 2, 0, 2, 2);
				copyRect(o_tile, tile_width, 2, tile, 0, tile_height + 2, 2, 2);
				updateGradients(o_tile, tile_width - 1, 0, 3, 3);
			}
			
			if ((x < tile_num_x - 1) && (y < tile_num_y - 1))
				o_tile = (MosaicElevationTile)getTile(level, x + 1, y + 1);
			else
				o_tile = null;
			if ((o_tile != null) && (o_tile.level == level)) {
				copyRect(tile, tile_width, tile_height, o_tile, 0, 0, 2, 2);
				copyRect(o_tile, 2, 2, tile, tile_width + 2, tile_height + 2, 2, 2);
				updateGradients(o_tile, 0, 0, 3, 3);
			}		
			
			// Run last, so the new tile's gradients use all borders filled above; cells with no
			// neighbour keep NO_HEIGHT_SHORT and get one-sided differences.
			updateGradients(tile, 0, 0, tile_width + 2, tile_height + 2);
		}
		
		/**
		 * Copies a block dx columns wide and dy rows high from t1 at column x1, row y1 into t2 at
		 * column x2, row y2; x is the column index and y the row.
		 */
		protected void copyRect(MosaicElevationTile t1, int x1, int y1, MosaicElevationTile t2, int x2, int y2, int dx, int dy) {
			short[][] d1 = t1.data;
			short[][] d2 = t2.data;
			for (int y = 0; y < dy; y ++) {
				short[] row1 = d1[y1 + y];
				short[] row2 = d2[y2 + y];
				for (int x = 0; x < dx; x ++)
					row2[x2 + x] = row1[x1 + x];
			}
		}
		
		protected void onTileLoaded() {
			// A tile may now replace the parent stored under its id, so getHeight looks it up again.
			lastId = -1;
			// MODIFIED is fired for each tile; FINISHED_LOADING only once no load is pending.
			fireElevationDatabaseEvent(new ElevationDatabaseEvent(ElevationDatabaseEvent.TYPE_MODIFIED));
			if (!hasTileLoadPending())
				fireElevationDatabaseEvent(new ElevationDatabaseEvent(ElevationDatabaseEvent.TYPE_FINISHED_LOADING));				
		}
		
		/**
		 * When loading fails and parent tiles are allowed, the parent tile is loaded if needed and
		 * stored under the failed child's id, so queries for that id read the parent.
		 */
		protected void loadTileIntoDatabase(int level, int x, int y) throws Exception {			
			try {
				super.loadTileIntoDatabase(level, x, y);
				onTileLoaded();
			}
			catch (Exception e) {
				// Without parent tiles, or below level_min, the failure is passed on.
				if (!useParentTiles || (level < level_min))
					throw e;
				int l = level - 1;
				// Example: tile (5, 3) has parent (2, 1) on the level above.
				int tx = x / tile_num_base; 
				int ty = y / tile_num_base;
				MosaicElevationTile t = (MosaicElevationTile)getTile(l, tx, ty);
				if (t == null) {						
					// This call may itself fall back, so t can be a grandparent, which levelDiv
					// handles; an exception it throws leaves this method.
					loadTileIntoDatabase(l, tx, ty);
				}
				// Looked up again because the recursive call stores the tile in tiles.
				t = (MosaicElevationTile)getTile(l, tx, ty);
				if (t != null) {
					synchronized (tiles) {
						long id = getTileIndex(level, x, y);
						tiles.put(id, t);
					}						
					onTileLoaded();
				}
			}
		}

		/**
		 * Height at one map point, bilinearly interpolated at the current level; points outside
		 * the map, missing tiles and missing samples give 0.
		 */
		public double getHeight(double x, double y) {
			double height;
			
			int level_pixnum_x = level_tilenum_x * tile_width;
			int level_pixnum_y = level_tilenum_y * tile_height;
			
			// Pixel position on the current level; rows are counted down from map_max_y.
			double d_col = (x - map_min_x) / (map_max_x - map_min_x) * level_pixnum_x;
			double d_row = (map_max_y - y) / (map_max_y - map_min_y) * level_pixnum_y;
			
			if ((d_col < 0.0) || (d_col >= level_pixnum_x) || (d_row < 0.0) || (d_row >= level_pixnum_y))
				height = 0.0;
			else {
				// Fixed point with 8 fraction bits. Example: d_col 300.75 gives full_col 76992,
				// col_sub 192 and col 300; with tile_width 256 this is tile column 1, sample
				// column 44.
				int full_col = (int)(d_col * 256);
				int full_row = (int)(d_row * 256);
				int col_sub = full_col & 0xff;
				int row_sub = full_row & 0xff;
				int col = full_col >>> 8;
				int row = full_row >>> 8;
				long id = id_offset + col / tile_width + (row / tile_height) * level_tilenum_x;				
				// The last tile looked up is cached so that neighbouring queries skip getTile. A
				// missing tile returns 0 and leaves the cache unchanged, as does a missing sample.
				short[][] data = lastData;
				int level_div = lastDiv;
				if (id != lastId) {
					MosaicElevationTile t = (MosaicElevationTile)getTile(id);
					if (t != null)
						data = t.data;
					else
						data = null;
					if (data == null) {
						return 0;
					}
					// A parent tile standing in is read in its own pixel grid, as in getHeightField.
					level_div = levelDiv(t);
					lastId = id;
					lastData = data;
					lastDiv = level_div;
				}
				// For a parent tile the fixed-point position is scaled into its grid first;
				// example: col 300 with level_div 2 becomes 150.
				if (level_div != 1) {
					full_col /= level_div;
					full_row /= level_div;
					col_sub = full_col & 0xff;
					row_sub = full_row & 0xff;
					col = full_col >>> 8;
					row = full_row >>> 8;
				}
				// Position inside the tile, shifted past the two-sample border; example: col 300
				// with tile_width 256 gives 46.
				col = (col % tile_width) + 2;
				row = (row % tile_height) + 2;				
				// When noDataAround reports true for this cell the query gives 0 instead of
				// blending.
				if (noDataAround(data, row, col))
					return 0;
				int rev_col_sub = 256 - col_sub;
				int rev_row_sub = 256 - row_sub;
				
				// Bilinear blend with weights summing to 256 per axis. The row + 1 and col + 1 reads
				// may land in the border.
				height = (rev_row_sub * rev_col_sub * data[row][col]
							+ row_sub * rev_col_sub * data[row + 1][col]
							+ rev_row_sub * col_sub * data[row][col + 1]
							+ row_sub * col_sub * data[row + 1][col + 1]) * height_scale / 65536.0;
			}
			return height;
		}

		/**
		 * The number of pixels of the requested level in one pixel of tile t: tile_num_base to the
		 * power of the number of levels t lies above the requested one. Example: a parent one level
		 * up gives 2, so full_col 5000 becomes 2500 in the parent's pixel grid.
		 */
		int levelDiv(MosaicElevationTile t) {
			int level_div = 1;
			for (int l = t.level; l < level; l ++)
				level_div *= tile_num_base;
			return level_div;
		}

		/**
		 * Interpolated raw samples for many points at once, with NO_HEIGHT_SHORT for points
		 * outside the map or in missing tiles.
		 */
		public void getHeightField(DoublePointBuffer pos, short[] heights) {			
			short[][] data;
			int i, full_col, full_row;
			int level_div;
			double d_col, d_row;
			
			int level_pixnum_x = level_tilenum_x * tile_width;
			int level_pixnum_y = level_tilenum_y * tile_height;
			
			// The factor includes 256, so d_col is already the fixed-point position getHeight
			// forms with its multiply.
			double x_fac = level_pixnum_x / (map_max_x - map_min_x) * 256.0;
			double y_fac = level_pixnum_y / (map_max_y - map_min_y) * 256.0;
			double max_x = level_pixnum_x * 256;
			double max_y = level_pixnum_y * 256;
						
			level_div = 1;
			data = null;
			long cur_id = -1;
			for (i = 0; i < pos.size; i ++) {
				d_col = (pos.x[i] - map_min_x) * x_fac;
				d_row = (map_max_y - pos.y[i]) * y_fac;
				if ((d_col < 0) || (d_col >= max_x) || (d_row < 0) || (d_row >= max_y)) {
					heights[i] = NO_HEIGHT_SHORT;
					continue;
				}
				full_col = (int)d_col; 
				full_row = (int)d_row;
				int col_sub = full_col & 0xff;
				int row_sub = full_row & 0xff;
				int col = full_col >>> 8;
				int row = full_row >>> 8;
				long id = id_offset + col / tile_width + (row / tile_height) * level_tilenum_x;
				// The tile is cached per call by id, and a missing tile is cached as null data
				// too, so later points in it skip getTile.
				if (id != cur_id) {
					MosaicElevationTile t = (MosaicElevationTile)getTile(id);
					if (t != null) {
						data = t.data;
						level_div = levelDiv(t);
					}
					else {
						data = null;
					}
					cur_id = id;
				}
				if (data == null)
					heights[i] = NO_HEIGHT_SHORT;
				else {
					if (level_div != 1) {
						full_col /= level_div;
						full_row /= level_div;
						col_sub = full_col & 0xff;
						row_sub = full_row & 0xff;
						col = full_col >>> 8;
						row = full_row >>> 8;
					}
					col = (col % tile_width) + 2;
					row = (row % tile_height) + 2;				
					int rev_col_sub = 256 - col_sub;
					int rev_row_sub = 256 - row_sub;
					if (noDataAround(data, row, col)) {
						heights[i] = NO_HEIGHT_SHORT;
						continue;
					}
					// The weights sum to 65536, so >>> 16 brings the sum back to the sample range.
					heights[i] = (short)((rev_row_sub * rev_col_sub * data[row][col]
								+ row_sub * rev_col_sub * data[row + 1][col]
								+ rev_row_sub * col_sub * data[row][col + 1]
								+ row_sub * col_sub * data[row + 1][col + 1])
								>>> 16);
				}
			}
		}

		/**
		 * Interpolated gradients packed as x degrees in the high byte and y degrees in the low
		 * byte, the layout getRealGradientX and getRealGradientY decode.
		 */
		public void getGradientField(DoublePointBuffer pos, short[] grads) {
			byte[][] grad_x;
			byte[][] grad_y;
			int i, full_col, full_row;
			int level_div;
			double d_col, d_row;
			
			int level_pixnum_x = level_tilenum_x * tile_width;
			int level_pixnum_y = level_tilenum_y * tile_height;
			
			double x_fac = level_pixnum_x / (map_max_x - map_min_x) * 256.0;
			double y_fac = level_pixnum_y / (map_max_y - map_min_y) * 256.0;
			double max_x = level_pixnum_x * 256;
			double max_y = level_pixnum_y * 256;

			grad_x = grad_y = null;
			long cur_id = -1;
			level_div = 1;
			for (i = 0; i < pos.size; i ++) {
				d_col = (pos.x[i] - map_min_x) * x_fac;
				d_row = (map_max_y - pos.y[i]) * y_fac;
				if ((d_col < 0) || (d_col >= max_x) || (d_row < 0) || (d_row >= max_y)) {
					// -32768 is 0x8000: the high byte -128 gives index -39, so getRealGradientX
					// returns 0.0, and the low byte 0 gives tan 0 = 0.0.
					grads[i] = -32768;
					continue;
				}
				full_col = (int)d_col; 
				full_row = (int)d_row;
				int col_sub = full_col & 0xff;
				int row_sub = full_row & 0xff;
				int col = full_col >>> 8;
				int row = full_row >>> 8;
				long id = id_offset + col / tile_width + (row / tile_height) * level_tilenum_x;
				if (id != cur_id) {
					MosaicElevationTile t = (MosaicElevationTile)getTile(id);
					if (t == null) {
						grad_x = grad_y = null;
					}
					else {
						grad_x = t.grad_x;
						grad_y = t.grad_y;
						level_div = levelDiv(t);
					}
					cur_id = id;
				}
				if (grad_x == null)
					grads[i] = -32768;
				else {
					if (level_div != 1) {
						full_col /= level_div;
						full_row /= level_div;
						col_sub = full_col & 0xff;
						row_sub = full_row & 0xff;
						col = full_col >>> 8;
						row = full_row >>> 8;
					}
					// The gradient grid has a one-cell border, so the offset is 1 where the sample
					// array uses 2.
					col = (col % tile_width) + 1;
					row = (row % tile_height) + 1;				
					int rev_col_sub = 256 - col_sub;
					int rev_row_sub = 256 - row_sub;

					// Only bits 16 to 23 of the weighted sum survive the later & 0xff, and those
					// match a signed shift, so negative slopes keep their sign byte.
					int gx = (rev_row_sub * rev_col_sub * grad_x[row][col]
						+ row_sub * rev_col_sub * grad_x[row + 1][col]
						+ rev_row_sub * col_sub * grad_x[row][col + 1]
						+ row_sub * col_sub * grad_x[row + 1][col + 1]) >>> 16;

					int gy = (rev_row_sub * rev_col_sub * grad_y[row][col]
						+ row_sub * rev_col_sub * grad_y[row + 1][col]
						+ rev_row_sub * col_sub * grad_y[row][col + 1]
						+ row_sub * col_sub * grad_y[row + 1][col + 1]) >>> 16;
	
					grads[i] = (short)(((gx & 0xff) << 8) | (gy & 0xff));
				}
			}
		}

		/**
		 * Writes x, y and height, plus the two gradient tangents when widthGradients is set, for
		 * every pixel of the current level touching bb, row by row from the top.
		 */
		public int getHeightField(BoundingBox bb, boolean widthGradients, DoubleBuffer res) {
			int level_pixnum_x = level_tilenum_x * tile_width;
			int level_pixnum_y = level_tilenum_y * tile_height;
			double x_fac = level_pixnum_x / (map_max_x - map_min_x);
			double y_fac = level_pixnum_y / (map_max_y - map_min_y);
			
			// Pixel bounds of bb, widened by one pixel at the top and right; rows start at
			// map_max_y, so the top edge bb.y + bb.dy gives minY.
			int minX = (int)((bb.x - map_min_x) * x_fac);
			int minY = (int)((map_max_y - bb.y - bb.dy) * y_fac) - 1;
			int maxX = (int)((bb.x + bb.dx - map_min_x) * x_fac) + 1;
			int maxY = (int)((map_max_y - bb.y) * y_fac);						

			long lastId = -1;
			int level_div = 1;
			short[][] height = null;
			byte[][] gradX = null;
			byte[][] gradY = null;

			// Three doubles per pixel, or five with gradients; example: a 10 by 4 pixel range
			// gives 120 or 200 values.
			int resultSize = (maxX - minX + 1) * (maxY - minY + 1) * (widthGradients ? 5 : 3);
			res.setSize(resultSize);
			double[] buffer = res.val;
			int bufferIndex = 0;
			
			// From here x_fac and y_fac are map units per pixel, to turn pixel indices back into
			// coordinates.
			x_fac = 1.0 / x_fac;
			y_fac = 1.0 / y_fac;
			for (int y = minY; y <= maxY; y ++) {
				for (int x = minX; x <= maxX; x ++) {
					if ((x < 0) || (x >= level_pixnum_x) || (y < 0) || (y >= level_pixnum_y)) {
						// Outside the map the height is 0; the next point inside looks its tile up again.
						height = null;
						lastId = -1;
					}
					else {
						long id = id_offset + x / tile_width + (y / tile_height) * level_tilenum_x;
						if (id != lastId) {
							MosaicElevationTile t = (MosaicElevationTile)getTile(id);
							if (t != null) {
								height = t.data;
								gradX = t.grad_x;
								gradY = t.grad_y;
								// A parent tile standing in is read in its own pixel grid.
								level_div = levelDiv(t);
							}					
							else {
								height = null;
							}
							lastId = id;
						}
					}

					// Samples are taken as they are, with no interpolation; a parent tile is
					// indexed in its own grid, e.g. x 300 with level_div 2 reads column 150.
					int col = (x / level_div) % tile_width; 
					int row = (y / level_div) % tile_height;
					
					// The coordinates are those of the pixel's corner at the current level.
					buffer[bufferIndex ++] = map_min_x + x * x_fac;
					buffer[bufferIndex ++] = map_max_y - y * y_fac;
					
					if (height != null) {
						buffer[bufferIndex ++] = height_scale * height[row + 2][col + 2];
						if (widthGradients) {
							// Gradient bytes sit one cell further in than samples, hence + 1 where
							// heights use + 2.
							buffer[bufferIndex ++] = gradient_table[gradX[row + 1][col + 1] + 89];
							buffer[bufferIndex ++] = gradient_table[gradY[row + 1][col + 1] + 89];
						}							
					}
					else {
						buffer[bufferIndex ++] = 0.0;
						if (widthGradients) {
							buffer[bufferIndex ++] = 0.0;
							buffer[bufferIndex ++] = 0.0;
						}
					}
				}
			}
			// Column count, the stride of each output row.
			return maxX - minX + 1;
		}
		
		/**
		 * Recomputes gradient cells x to x + width - 1 and y to y + height - 1 from central
		 * differences of the samples, storing each as a degree byte from atan_tab.
		 */
		protected void updateGradients(MosaicElevationTile tile, int x, int y, int width, int height) {
			short[][] data = tile.data;
			byte[][] grad_x = tile.grad_x;
			byte[][] grad_y = tile.grad_y;
			
			// The gradient grid is created on the first call for a tile, with one cell of border
			// on each side.
			if (grad_x == null) {
				grad_x = new byte[tile_height + 2][tile_width + 2];
				tile.grad_x = grad_x;
				grad_y = new byte[tile_height + 2][tile_width + 2];
				tile.grad_y = grad_y;				
			}
			
			// Map units per pixel at the tile's own level, by column and by row.
			double col_step = (map_max_x - map_min_x) / (getTileNumX(tile.level) * tile_width);
			double row_step = (map_max_y - map_min_y) / (getTileNumY(tile.level) * tile_height);
			// Dividing by atan_tab_step makes (int)grad the atan_tab index minus 2048,
			// clamped to -2048..2047.
			double grad_fac = height_scale / (atan_tab_step * col_step);
			double grad_fac_y = height_scale / (atan_tab_step * row_step);
			
			int i1, i2;
			for (int row = y; row < y + height; row ++) {
				for (int col = x; col < x + width; col ++) {		
					// Gradient cell (row, col) belongs to sample (row + 1, col + 1), so reads
					// reach data rows and columns 0 to tile+3.
					int row1 = row + 1;
					int col1 = col + 1;
					
					if (data[row1][col1] == NO_HEIGHT_SHORT) {
						//default_height
						grad_x[row][col] = 0;
						grad_y[row][col] = 0;
					}
					else {
						// A missing neighbour is replaced by the centre sample, turning the
						// central difference into a one-sided one over 1 pixel instead of 2.
						i1 = col1 - 1;
						i2 = col1 + 1;
						if (data[row1][i1] == NO_HEIGHT_SHORT)
							i1 = col1;
						if (data[row1][i2] == NO_HEIGHT_SHORT)
							i2 = col1;
						if (i1 == i2) {
							//die Tangente senkrecht nur mit dem Tangens nicht zu erfassen!
						}
						else {
							// Example: samples 1100 and 1000 on either side give (100 * grad_fac)
							// / 2, the slope per pixel in table steps.
							double grad = ((data[row1][i2] - data[row1][i1]) * grad_fac) / (i2 - i1);
							grad_x[row][col] = atanEntry(atan_tab, grad);
						}
						
						// The y gradient runs along increasing row, which is decreasing map y.
						i1 = row1 - 1;
						i2 = row1 + 1;
						if (data[i1][col1] == NO_HEIGHT_SHORT)
							i1 = row1;
						if (data[i2][col1] == NO_HEIGHT_SHORT)
							i2 = row1;
						// With both row neighbours missing the y gradient is set to 0.
						if (i1 == i2) {
							grad_y[row][col] = 0;
						}
						else {
							double grad = ((data[i2][col1] - data[i1][col1]) * grad_fac_y) / (i2 - i1);
							grad_y[row][col] = atanEntry(atan_tab, grad);
						}
					}
				}
			}
		}
	}
}
