/*
 * Answers height and gradient queries in longitude/latitude degrees from SRTM tiles. Each query
 * maps a point to a tile slot with floor(degree) / deg_per_tile + tile_num / 2. The tile is built
 * on first use from the configured directories and cached in tiles[level][x][y]. Heights and
 * gradients come back as packed shorts, which getRealHeight and getRealGradientX/Y turn into
 * scaled values.
 */
package com.galrodor.map.geomap.terrain;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.util.buffer.DoubleBuffer;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.util.Vector;

/**
 *	A multi-resolution terrain height field based on SRTM data
 */
public class SRTMElevation extends ElevationDatabase
{
	final static double SRTM3_PRECISION = 1200.0;			// samples per degree
	
	/**
	 * Lazily filled tile cache indexed by level, then x and y slot; a null entry means the tile is
	 * not loaded yet.
	 */
	SRTMTile		 tiles[][][] = null;
	String			 srtm_dirs[] = null;
	SDFNode			 properties = null;
	StreamLocator	 locator = null;
	double	height_scale = 1.0;
	/**
	 * tile_num / 2 is added to whole degrees so negative longitudes and latitudes land on
	 * non-negative slots.
	 */
	int		level = 0,
			tile_num = 512,
			deg_per_tile = 1;
	
	
	// Constructors
	public SRTMElevation()
	{
		// Each level is then replaced by a smaller array: level i holds 512 >> i slots per side,
		// so level 9 is 1 x 1.
		tiles = new SRTMTile[10][512][512];
		int	size = 512;
		
		for (int i=0 ; i<10 ; i++)
		{
			tiles[i] = new SRTMTile[size][size];
			size /= 2;
		}
	}

	
	@Override
	public void init(SDFNode properties, StreamLocator locator)
		throws Exception
	{
		this.locator = locator;
		this.properties = properties;
		// the tiles scale their heights the same way (ElevationTile.init)
		height_scale = properties.getDouble("heightCorrectionFactor", 1.0) / GeometryUtils.EARTH_RADIUS;
		// A dirs list takes precedence over the single dir property; either way srtm_dirs is
		// non-null afterwards.
		Vector	dirs_vect = properties.getVector("dirs", null);
		if (dirs_vect != null)
		{
			srtm_dirs = new String[dirs_vect.size()];
			for (int i=0 ; i<srtm_dirs.length ; i++)
				srtm_dirs[i] = (String)dirs_vect.elementAt(i);
		}
		else
		{
			srtm_dirs = new String[1];
			srtm_dirs[0] = properties.getString("dir");
		}
	}
	
	
	@Override
	public void setPrecision(double ppu)
	{
		// The requested precision does not matter here: the database is reset to level 0 with
		// one-degree tiles.
		level = 0;
		tile_num = 512;
		deg_per_tile = 1;
	}
	
	
	protected SRTMTile getSRTMTile(int level, int tile_x, int tile_y)
	{
		SRTMTile	tile = tiles[level][tile_x][tile_y];
		if (tile == null)
		{
			// The tile is built for level 0 at whole-degree origin slot minus tile_num / 2, while
			// it is cached under the given level.
			tile = new SRTMTile(properties, locator, srtm_dirs, 0,
				tile_x - tile_num / 2, tile_y - tile_num / 2);
			tiles[level][tile_x][tile_y] = tile;
		}
		return tile;
	}

	
	@Override
	public double getHeight(double x, double y)
	{
		if (x < -180.0 || x > 180.0 || y < -90.0 || y > 90.0)
			return 0.0;
		// For x = -0.5, floor gives -1, and -1 / 1 + 256 = 255, so the tile for longitude -1 is
		// used.
		int		ix = (int)Math.floor(x) / deg_per_tile + tile_num / 2,
				iy = (int)Math.floor(y) / deg_per_tile + tile_num / 2;
		SRTMTile	tile = tiles[level][ix][iy];
		if (tile == null)
		{
			tile = new SRTMTile(properties, locator, srtm_dirs, 0,
				ix - tile_num / 2, iy - tile_num / 2);
			tiles[level][ix][iy] = tile;
		}
		
		return tile.getHeight(x, y);
	}
	
	
	@Override
	public void getGradient(DoublePoint p)
	{
		// Outside the range the gradient is zeroed; otherwise the tile overwrites p in place with
		// the gradient.
		if (p.x < -180.0 || p.x > 180.0 || p.y < -90.0 || p.y > 90.0)
		{
			p.x = 0.0;
			p.y = 0.0;
			return;
		}
		int		ix = (int)Math.floor(p.x) / deg_per_tile + tile_num / 2,
				iy = (int)Math.floor(p.y) / deg_per_tile + tile_num / 2;
		SRTMTile	tile = tiles[level][ix][iy];
		if (tile == null)
		{
			tile = new SRTMTile(properties, locator, srtm_dirs, 0,
				ix - tile_num / 2, iy - tile_num / 2);
			tiles[level][ix][iy] = tile;
		}
		
		tile.getGradient(p);
	}

	
	public double getMaxHeight()
	{
		return 0;
	}
	
	
	public double getMinHeight()
	{
		return 0;
	}

	
	protected SRTMTile load(int x, int y)
	{
		return new SRTMTile(properties, locator, srtm_dirs, this.level, x, y);
	}

	
	@Override
	public short getHeightShort(DoublePoint p)
	{
		// Points outside longitude/latitude range have no height.
		if (p.x < -180.0 || p.x > 180.0 || p.y < -90.0 || p.y > 90.0)
			return NO_HEIGHT_SHORT;
		int		ix = (int)Math.floor(p.x) / deg_per_tile + tile_num / 2,
				iy = (int)Math.floor(p.y) / deg_per_tile + tile_num / 2;
		
		return getSRTMTile(level, ix, iy).getHeightShort(p);
	}
	
	
	@Override
	public void getHeightField(DoublePointBuffer buffer, short[] rs)
	{
		// Each point is taken from its own one-degree tile.
		DoublePoint	p = new DoublePoint(0, 0);
		for (int i=0 ; i<buffer.size ; i++)
		{
			// A NaN x marks a point without data; rs must have at least buffer.size entries.
			if (Double.isNaN(buffer.x[i]))
			{
				rs[i] = NO_HEIGHT_SHORT;
				continue;
			}
			p.x = buffer.x[i];
			p.y = buffer.y[i];
			rs[i] = getHeightShort(p);
		}
	}

	
	@Override
	public short getGradientShort(DoublePoint p)
	{
		if (p.x < -180.0 || p.x > 180.0 || p.y < -90.0 || p.y > 90.0)
			return 0;
		int		ix = (int)Math.floor(p.x) / deg_per_tile + tile_num / 2,
				iy = (int)Math.floor(p.y) / deg_per_tile + tile_num / 2;
		
		return getSRTMTile(level, ix, iy).getGradientShort(p);
	}
	
	
	@Override
	public void getGradientField(DoublePointBuffer buffer, short[] rs)
	{
		DoublePoint	p = new DoublePoint(0, 0);
		for (int i=0 ; i<buffer.size ; i++)
		{
			p.x = buffer.x[i];
			p.y = buffer.y[i];
			rs[i] = getGradientShort(p);
		}
	}
	

	@Override
	public double getRealHeight(short s)
	{
		return height_scale * s;
	}
	
	
	@Override
	public double getRealGradientX(short s)
	{
		// Gradients are packed as the tiles pack them: x degrees in the high byte.
		int		index = (byte)(s >>> 8) + 89;
		return ((index < 0) || (index >= ElevationTile.gradient_table.length)) ? 0.0 : ElevationTile.gradient_table[index];
	}

	
	@Override
	public double getRealGradientY(short s)
	{
		// The low byte is read as signed: 0xFB gives -5, so index 84.
		int		index = (byte)(s & 0xff) + 89;
		return ((index < 0) || (index >= ElevationTile.gradient_table.length)) ? 0.0 : ElevationTile.gradient_table[index];
	}
	
	
	@Override
	public int getHeightField(BoundingBox aoi, boolean clip_for_mesh, DoubleBuffer buffer)
	{
		return 0;
	}
	

	/**	
	 *	Convert a part of the SRTM database to a more convenient GTOPO30 database
	 */
	public GTOPO30Elevation exportGTOPO30(double min_x, double min_y, double max_x, double max_y)
	{
		// Degrees become global pixel indices at 1200 per degree, shifted by 256 degrees so they
		// stay positive; -1.5 gives 254.5 * 1200 = 305400.
		long	min_pix_x = (long)((256.0 + min_x) * SRTM3_PRECISION),
				min_pix_y = (long)((256.0 + min_y) * SRTM3_PRECISION),
				max_pix_x = (long)((256.0 + max_x) * SRTM3_PRECISION),
				max_pix_y = (long)((256.0 + max_y) * SRTM3_PRECISION),
				x, y;
		// Both bounds are inclusive, hence the +1 in width and height.
		int		data_width = (int)(max_pix_x - min_pix_x + 1),
				data_x, data_y, tile_x, tile_y, pix_x, pix_y,
				data_height = (int)(max_pix_y - min_pix_y + 1);
		// The corner is snapped back to the pixel grid, and width and height span first to last
		// pixel.
		double	ul_x = min_pix_x / SRTM3_PRECISION - 256.0,
				ul_y = min_pix_y / SRTM3_PRECISION - 256.0,
				width  = (max_pix_x - min_pix_x) / SRTM3_PRECISION,
				height = (max_pix_y - min_pix_y) / SRTM3_PRECISION;
		
		short	data[][] = new short[data_height][];
		
		for (y = min_pix_y ; y <= max_pix_y ; y++)
		{
			data_y = (int)(y - min_pix_y);
			data[data_y] = new short[data_width];
			
			for (x = min_pix_x ; x <= max_pix_x ; x++)
			{
				data_x = (int)(x - min_pix_x);
				// Pixel 305400 lies in tile slot 254, which is longitude -2, at column 600 of that
				// tile.
				tile_x = (int)(x / (long)SRTM3_PRECISION);
				tile_y = (int)(y / (long)SRTM3_PRECISION);
				pix_x  = (int)(x % (long)SRTM3_PRECISION);
				pix_y  = (int)(y % (long)SRTM3_PRECISION);
				
				// Tiles are cached at level 0 with the same 256 offset that tile_num / 2 gives at
				// level 0.
				SRTMTile	tile = tiles[0][tile_x][tile_y];
				if (tile == null)
				{
					tile = new SRTMTile(properties, locator, srtm_dirs, 0, tile_x - 256, tile_y - 256);
					tiles[0][tile_x][tile_y] = tile;
				}
				data[data_y][data_x] = tile.data[pix_y][pix_x];
			}
		}
		
		GTOPO30Elevation	db = new GTOPO30Elevation();
		db.init(data, data_height, data_width, ul_x, ul_y, width, height);
		return db;
	}
}
