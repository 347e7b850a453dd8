/*
 * Keeps a level-by-level pyramid of map tiles in an in-memory table keyed by one long index,
 * loading missing tiles either on the caller's thread or on a background thread started on first
 * use. getLevel turns a pixels-per-unit scale into a level, the enumerators turn a bounding box at
 * that level into tile coordinates, and getTileIndex turns coordinates into table keys.
 * requestLoad puts a shared placeholder object in the table before queuing each missing tile, so
 * the worker and getTile can tell pending entries from loaded ones. Subclasses supply tile content
 * through loadTile.
 */
package com.galrodor.map.geomap.layout.street.tiles;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.util.table.LOHashtable;
import com.galrodor.map.geomap.util.thread.FifoBuffer;

import java.net.SocketTimeoutException;

/**
  Base class for tile loader. A tile is a part of the image of the map, at a spacific zoom level. The tile
content may be almost any object.
  This loader hande the deailss of loading and caching tiles in memory. If you extend the <code>loadTile</code>
method you will be able to load the tile the way you want.<br>
  This class also support background loading of tiles.
  One of the key concept of this loading algorithm is that the tiles stay in memory, so they don't have to be 
relaoded even if they are not used anymore. The only way to release the tiles from the memory is the manual call
to the <code>clearMemory</code> method.
*/
abstract public class TileLoader 
{
	public int tile_width = 256;
	public int tile_height = 256;
	public int levelzero_tile_num_x = 1;
	public int levelzero_tile_num_y = 1;
	/**
	 * Factor by which the tile count on each axis grows per level; getTileIndex divides by its
	 * square minus one, so a value of 1 divides by zero.
	 */
	public int tile_num_base = 2;
	public int level_min = 0;
	public int level_max = 32;
	/**
	 * Added before truncation, so a shift of 1 selects tiles one level finer than the scale alone
	 * gives.
	 */
	public double detail_shift = 0.0;

	/**
	 * Map-unit extent of the whole pyramid; reset maps map_max_y to pixel row 0.
	 */
	public double map_min_x, map_min_y, map_max_x, map_max_y;

	/**
	 * Maps a tile index to its loaded tile, or to loading_tile while pending; clearMemory replaces
	 * the whole table.
	 */
	protected LOHashtable tiles = new LOHashtable();
	/**
	 * Sentinel compared by identity only; getTile reports it as null.
	 */
	protected Object loading_tile = new Object();

	protected TileLoadThread tile_load_thread = null;


	public void setTileNumBase(int base) { tile_num_base = base; }
	public void setTileSize(int width, int height) { tile_width = width; tile_height = height; }
	public void setLevelInterval(int min, int max) { level_min = min; level_max = max; }
	public void setLevelZeroTileNum(int x, int y) { levelzero_tile_num_x = x; levelzero_tile_num_y = y; }
	public void setDetailShift(double shift) { detail_shift = shift; }
	public void setMapArea(double min_x, double min_y, double max_x, double max_y)
	{
		map_min_x = min_x;
		map_min_y = min_y;
		map_max_x = max_x;
		map_max_y = max_y;
	}


	public final int getLevel( double ppu )
	{
		// The logarithm's argument is the map width in pixels at ppu over the level-zero width:
		// base 2, one 256-pixel tile at level zero and a map 1024 pixels wide give log2(4) = 2.
		double dlevel = ( Math.log( ppu / ( levelzero_tile_num_x * tile_width ) * ( map_max_x - map_min_x ) ) / 
										Math.log( tile_num_base ) ) + detail_shift;

		// The cast truncates toward zero before the result is clamped to the level interval.
		int level = (int)dlevel;
		if( level < level_min ) level = level_min;
		if( level > level_max ) level = level_max;
		return level;
	}

	public final int getTileNumX( int level ) 
	{ 
		int tile_num = levelzero_tile_num_x;
		// Columns are levelzero times base to the power level, e.g. 1 × 2^3 = 8 at level 3.
		for( int i = 0; i < level; i++ ) tile_num *= tile_num_base;
		return tile_num;
	}

	public final int getTileNumY( int level ) 
	{ 
		int tile_num = levelzero_tile_num_y;
		for( int i = 0; i < level; i++ ) tile_num *= tile_num_base;
		return tile_num;
	}

	/** 
	  Returns the unique index for the tile at specified coordinates.
	*/
	public final long getTileIndex( int level, int x, int y )
	{
		int tile_num_x = getTileNumX(level);
		int tile_num_y = getTileNumY(level);

		// Row-major offset within the level plus all tiles of lower levels, summed as a geometric
		// series: base 2, level 2 has 4×4 tiles and (16-1)/3 = 5 lower tiles, so tile (1,1) gets 1
		// + 4 + 5 = 10.
		return x + (long)y * tile_num_x + ( ( (long)tile_num_x * tile_num_y ) - ( levelzero_tile_num_x * levelzero_tile_num_y ) ) 
																														/ ( tile_num_base * tile_num_base - 1);
	}

	/** 
	  Returns the unique coordinates of a tile base on it's unique index.
	*/
	public final TileCoords getTileCoordinates( long id )
	{
		TileCoords result = new TileCoords();

		result.level = 0;

		// Starts from the level-zero tiles, adding the tile count of each level until passing id. Example:
		// base 2, id 10 crosses starts 0, 1, 5, 21, giving level 2, offset 5, x 1, y 1.
		long tile_num = levelzero_tile_num_x;
		long tile_num_y = levelzero_tile_num_y;
		long start_index = 0;	
		while( start_index <= id )
		{
			result.level++;
			start_index += tile_num * tile_num_y;
			tile_num *= tile_num_base;
			tile_num_y *= tile_num_base;
		}
		// The loop exits one level too far, so this step is undone to reach the level holding id
		// and its first index.
		result.level--;
		tile_num /= tile_num_base;
		tile_num_y /= tile_num_base;
		start_index -= tile_num * tile_num_y;

		long l = id - start_index;
		result.tile_num = (int)tile_num;
		result.tile_x = (int)(l % tile_num) ;
		result.tile_y = (int)(l / tile_num);

		return result;
	}

	public Object getTile( int level, int x, int y )
	{
		// Reads without the lock; a pending tile returns null just like an absent one.
		Object tile = tiles.get( getTileIndex(level, x, y) );
		return tile != loading_tile ? tile : null;
	}

	public Object getTile( long index )
	{
		Object tile;
		synchronized( tiles )
		{
			tile = tiles.get( index );
		}
		return tile != loading_tile ? tile : null;
	}

	public TileCoordEnumerator getTileCoordEnumerator( BoundingBox bounds, double ppu )
	{
		return new TileCoordEnumerator(bounds, ppu);
	}


	public void requestLoad( BoundingBox bounds, double ppu )
	{
		if( tile_load_thread == null )
		{
			tile_load_thread = new TileLoadThread();
			tile_load_thread.start();
		}

		// Spiral order queues the tiles nearest the view centre first.
		SpiralTileCoordEnumerator tile_enum = new SpiralTileCoordEnumerator( bounds, ppu );
		synchronized( tiles )
		{
			while( tile_enum.nextTile() )
			{
				long index = getTileIndex( tile_enum.level, tile_enum.x, tile_enum.y );
				// Only absent entries are queued; loaded tiles and placeholders are skipped, so
				// repeating a request adds no duplicate tasks.
				if( tiles.get(index) == null )
				{
					tiles.put( index, loading_tile );
					tile_load_thread.queueForLoading( tile_enum.level, tile_enum.x, tile_enum.y );
				}
			}
		}
	}

	public void load( BoundingBox bounds, double ppu ) throws Exception
	{
		TileCoordEnumerator tile_enum = new TileCoordEnumerator( bounds, ppu );
		// Loads on the caller's thread in row order; the first exception from loadTile propagates
		// and leaves later tiles unloaded.
		while( tile_enum.nextTile() )
			loadTileIntoDatabase( tile_enum.level, tile_enum.x, tile_enum.y );
	}

	protected void loadTileIntoDatabase( int level, int x, int y ) throws Exception
	{
		long index = getTileIndex( level, x, y );
		Object tile = tiles.get( index );
		// Checked without the lock, so two threads may both load one tile; the later put wins.
		if( tile == null || tile == loading_tile )
		{
			tile = loadTile( level, x, y );
			synchronized( tiles )
			{
				tiles.put( index, tile );
			}
		}
	}

	public boolean hasTileLoadPending()
	{
		// Looks only at the worker's queue; false when no worker was ever started.
		return tile_load_thread == null ? false : ! tile_load_thread.tasks.isEmpty();
	}

	public void abortLoad()
	{
		// Drops queued tasks and their placeholders, so a later requestLoad queues those tiles
		// again.
		if( tile_load_thread != null )
			tile_load_thread.abort();
	}


	public void clearMemory( BoundingBox bounds, double ppu )
	{
		LOHashtable new_tiles = new LOHashtable();
		synchronized( tiles )
		{
			// Keeps only entries at the level and tile range this view enumerates, placeholders
			// included, so in-flight loads still land in the new table.
			TileCoordEnumerator tile_enum = new TileCoordEnumerator( bounds, ppu );
			while( tile_enum.nextTile() )
			{
				long id = getTileIndex( tile_enum.level, tile_enum.x, tile_enum.y );
				Object o = tiles.get(id);
				if( o != null )
					new_tiles.put( id, o );
			}
			tiles = new_tiles;
		}
	}

	public void clearMemory()
	{
		// The worker keeps processing queued tasks and puts their results into the new table.
		tiles = new LOHashtable();
	}

	public void dispose()
	{
		// run leaves its loop when the queue wait or a load ends with InterruptedException.
		if( tile_load_thread != null ) tile_load_thread.interrupt();
	}


	/** 
	  Implement here the loading of a tile content. Returns the tile object.
	*/
	abstract protected Object loadTile( int level, int x, int y ) throws Exception; 


	class LoadTileTask
	{
		public int level = 0;
		public int x = 0;
		public int y = 0;
	}

	class TileLoadThread extends Thread
	{
		FifoBuffer tasks = new FifoBuffer();

		public TileLoadThread()
		{
			super("TileLoaderThread");
			// Daemon, so a pending queue does not keep the JVM running.
			setDaemon(true);
		}


		public void abort()
		{
			int counter = 0;
			synchronized( tasks )
			{
				try
				{
					while( ! tasks.isEmpty() )
					{
						// Removing each queued tile's placeholder makes it absent again; a task
						// the worker already took is unaffected.
						LoadTileTask task = (LoadTileTask)tasks.next();
						long index = getTileIndex( task.level, task.x, task.y );
						tiles.remove( index );
						counter++;
					}
				}
				catch( InterruptedException e )
				{
					e.printStackTrace();
				}
			}
		}

		public void queueForLoading( int level, int x, int y )
		{
			LoadTileTask task = new LoadTileTask();
			task.x = x;
			task.y = y;
			task.level = level;

			// Called from requestLoad under the tiles lock, and from run to retry a timed-out
			// tile.
			tasks.put( task );
		}

		public void run()
		{
			for(;;)
			{
				LoadTileTask task;

				try
				{
					task = (LoadTileTask)tasks.next();
				}
				catch( InterruptedException ex )
				{
					break;
				}

				try
				{
					loadTileIntoDatabase( task.level, task.x, task.y );
				}
				catch( InterruptedException ex )
				{
					break;
				}
				catch( SocketTimeoutException ex )
				{
					Debug.warning("Warning: socket timeout for tile ("+task.level+","+task.x+","+task.y+"), trying again");
					// Timeouts are retried without limit by dropping the entry and appending the
					// task to the queue again.
					long index = getTileIndex( task.level, task.x, task.y );
					tiles.remove( index );
					queueForLoading( task.level, task.x, task.y );
				}
				catch( Exception ex )
				{
					// The placeholder stays in the table here, so requestLoad skips this tile
					// until clearMemory drops the entry.
					Debug.warning( "Warning: could not load image for tile ("+task.level+","+task.x+","+task.y+") ("+ex.getMessage()+")" );
					ex.printStackTrace();
				}


			}
		}
	}

	class TileCoordEnumerator
	{
		int start_tile_x, start_tile_y;
		int end_tile_x, end_tile_y;
		int tile_num_x, tile_num_y;

		int level;
		int x, y;

		public TileCoordEnumerator()
		{ }

		public TileCoordEnumerator( BoundingBox bounds, double ppu )
		{
			reset(bounds, ppu);
		}


		public void reset( BoundingBox bounds, double ppu )
		{
			// With zero tile size the fields keep their values; on a new enumerator they are all
			// zero and nextTile yields nothing.
			if( tile_width == 0 || tile_height == 0 ) return;

			level = getLevel( ppu );
			
			tile_num_x = getTileNumX( level );
			tile_num_y = getTileNumY( level );

			// Bounds become pixel positions at this level, y measured down from map_max_y so the
			// top edge (y + dy) gives the first row. Example: x range 0..1, two 256-pixel columns,
			// bounds.x 0.25 gives pixel 128, 118 after the margin, hence column 0.
			long start_pos_x = (long)( ( bounds.x - map_min_x ) / ( map_max_x - map_min_x ) * tile_width * tile_num_x );
			long start_pos_y = (long)( ( bounds.y + bounds.dy - map_max_y ) / ( map_min_y - map_max_y ) * tile_height * tile_num_y );
			long end_pos_x = (long)( ( bounds.x + bounds.dx - map_min_x ) / ( map_max_x - map_min_x ) * tile_width * tile_num_x );
			long end_pos_y = (long)( ( bounds.y - map_max_y ) / ( map_min_y - map_max_y ) * tile_height * tile_num_y );

			// adds a safety margin to compensate rounding errors
			start_pos_x -= 10; start_pos_y -= 10;
			end_pos_x += 10; end_pos_y += 10;

			start_tile_x = (int)( start_pos_x / tile_width );
			start_tile_y = (int)( start_pos_y / tile_height );
			// Clamping into [0, count - 1] means a view off the map still yields an edge tile.
			if( start_tile_x < 0 ) start_tile_x = 0;
			if( start_tile_y < 0 ) start_tile_y = 0;
			if( start_tile_x >= tile_num_x ) start_tile_x = tile_num_x - 1;
			if( start_tile_y >= tile_num_y ) start_tile_y = tile_num_y - 1;

			end_tile_x = (int)( end_pos_x / tile_width );
			end_tile_y = (int)( end_pos_y / tile_height );
			if( end_tile_x >= tile_num_x ) end_tile_x = tile_num_x - 1;
			if( end_tile_y >= tile_num_y ) end_tile_y = tile_num_y - 1;
			if( end_tile_x < 0 ) end_tile_x = 0;
			if( end_tile_y < 0 ) end_tile_y = 0;
	
			// One before the first column because nextTile increments before testing.
			x = start_tile_x - 1;
			y = start_tile_y;
		}

		public boolean nextTile()
		{
			// Yields nothing if the level lies outside the interval at call time.
			if( level < level_min || level > level_max ) return false;

			x++;
			if( x > end_tile_x )
			{
				x = start_tile_x;
				y++;
			}

			return y <= end_tile_y;
		}

	}


	class SpiralTileCoordEnumerator extends TileCoordEnumerator 
	{
		/**
		 * No initializers on purpose: the superclass constructor calls this class's reset before
		 * subclass field initializers run, and an initializer would overwrite what reset set.
		 */
		int edge_counter, edge_size;

		public SpiralTileCoordEnumerator()
		{ }


		public SpiralTileCoordEnumerator( BoundingBox bounds, double ppu )
		{
			super( bounds, ppu );
		}


		public void reset( BoundingBox bounds, double ppu )
		{
			super.reset(bounds, ppu);
			edge_size = 1;
			edge_counter = 0;
		}

		public boolean nextTile()
		{
			boolean x_out, y_out; 
			while(true)
			{
				// Edge sizes run 1, 3, 5, ...; an edge of size n makes one horizontal step, n/2
				// vertical steps, then the remaining horizontal ones, flipping direction each
				// edge, so from centre c the path is c, c+(1,0), c+(1,1), c+(0,1), c+(-1,1),
				// c+(-1,0), ...
				if( edge_counter == edge_size ) 
				{
					edge_counter = 0;
					edge_size += 2;
				}
				if( edge_size == 1 )
				{
					// Integer division puts the start on the lower-numbered of two middle tiles
					// when the span is even.
					x = ( start_tile_x + end_tile_x ) / 2;
					y = ( start_tile_y + end_tile_y ) / 2;
				}
				else if( edge_size % 4 == 3 )
				{
					// right 
					if( edge_counter == 0 ) x++;
					// bottom
					else if( edge_counter <= edge_size / 2 ) y++;
					// left
					else x--;
				}
				else
				{
					// left
					if( edge_counter == 0 ) x--;
					// top
					else if( edge_counter <= edge_size / 2 ) y--;
					// right
					else x++;
				}

				edge_counter++;

				x_out = x < start_tile_x || x > end_tile_x;
				y_out = y < start_tile_y || y > end_tile_y;

				// A position outside on both axes ends the walk; one outside on a single axis is
				// skipped.
				if( x_out && y_out ) return false;

				if( x_out || y_out ) continue;

				return true;
			}
		}

	}

}
