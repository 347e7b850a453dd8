/*
 * Reads elevation tiles for the mosaic framework from a SQLite file opened read-only.
 * initTileLoaderData must run first: it opens the database and fills the bounds, zoom range, tile
 * size and format from the mapinfo property table. loadElevationData then fetches one blob per
 * tile id from bigtile, decodes it according to the format and scales it by the height precision.
 * dispose closes the database.
 */
package com.galrodor.android.geomap.terrain;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galrodor.jni.MicroMap.GeoMapDirect;
import com.galrodor.map.geomap.terrain.MosaicElevation;
import com.galrodor.map.geomap.terrain.OEDDecoder;
import com.galrodor.map.geomap.util.locator.FileLocator;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.io.File;
import java.util.Hashtable;

public class MosaicElevationSQLite extends MosaicElevation
{
	
	SQLiteDatabase db;
	
	String tileFormat = null;
	short  heightPrecision = 1;
	
	public MosaicElevationSQLite()
	{
	}
	
	@Override
	protected void initTileLoaderData(SDFNode def, StreamLocator locator)
		throws Exception
	{
		String sqlite_filename = def.getString("file");
		
		// A FileLocator resolves the name against its own location; otherwise the name is used as
		// given.
		File f;
		if ( locator instanceof FileLocator )
			f = ((FileLocator)locator).getFile( sqlite_filename );
		else
			f = new File( sqlite_filename );
		
		db = SQLiteDatabase.openDatabase(f.getAbsolutePath(), null,
				SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		
		// Each mapinfo row is a property/value pair; a later row with the same property overwrites
		// an earlier one.
		Cursor c = db.query("mapinfo", new String [] {"property", "value"}, null, null, null, null, null);
		
		Hashtable<String,String> props = new Hashtable<String,String>();
		
		while ( c.moveToNext() )
		{
			String key = c.getString(0);
			String value = c.getString(1);
			props.put( key, value );
		}
		c.close();
		
		// The box is stored as origin plus size, e.g. longitudes 10 to 12 give x = 10, dx = 2; a
		// missing property makes parsing throw.
		bb.x = Double.parseDouble( props.get("minLongitude") );
		bb.y = Double.parseDouble( props.get("minLatitude" ) );
		bb.dx = Double.parseDouble( props.get("maxLongitude" ) )-bb.x;
		bb.dy = Double.parseDouble( props.get("maxLatitude" ) )-bb.y;

		levelMin = Integer.parseInt( props.get("minZoomLevel") );
		levelMax = Integer.parseInt( props.get("maxZoomLevel") );

		tileWidth  = Integer.parseInt( props.get("tileWidth") );
		tileHeight = Integer.parseInt( props.get("tileHeight") );
		
		levelZeroTileNumX = Integer.parseInt( props.get("zeroTileNumX") );
		levelZeroTileNumY = Integer.parseInt( props.get("zeroTileNumY") );
		
		tileFormat = props.get("tileFormat");
		
		{
			String precString = props.get("heightPrecision");
			// Optional; without it the factor stays 1 and heights are used unscaled.
			if ( precString != null )
				heightPrecision = Short.parseShort( precString );
		}
	}
	
	@Override
	protected short[] loadElevationData(long id) throws Exception
	{
		Cursor c = db.query("bigtile", new String [] {"tile"}, "id = "+id, null, null, null, null);
		
		// An id with no row yields null rather than an exception.
		if ( !c.moveToNext() )
		{
			c.close();
			return null;
		}
		
		byte [] data = c.getBlob(0);
		c.close();
		
		short [] elevations = null;
		
		// lzma, oed and raw each fill tileWidth*tileHeight samples; any other format leaves
		// elevations null, and null is returned.
		if ( tileFormat.equals("lzma") )
		{
			elevations = new short[tileWidth*tileHeight];
			GeoMapDirect.getElevationTile(data, elevations);
		}
		else
			if ( tileFormat.equals("oed") )
			{
				elevations = new short[tileWidth*tileHeight];
				OEDDecoder.decode(data, elevations);
			}
			else
				if ( tileFormat.equals("raw") )
				{
					// little-endian 16 bit values
					elevations = new short[tileWidth*tileHeight];
					// Each sample takes two bytes, low byte first, e.g. bytes 0x34, 0x12 give
					// 0x1234 = 4660, so the blob must hold 2*tileWidth*tileHeight bytes.
					for (int co = 0, offs = 0;co < elevations.length; co++)
					{
						int low = 0xff&((int)data[offs++]);
						int high = 0xff&((int)data[offs++]);
						elevations[co] = (short)(low | (high<<8));
					}
				}
		
		if ( heightPrecision != 1 && elevations != null )
		{
			short heightFactor = heightPrecision;
			// Each decoded value is multiplied in place, e.g. a precision of 10 turns 123 into
			// 1230.
			for (int co = 0;co < elevations.length; co++)
				elevations[co] *= heightFactor;
		}
		
		return elevations;
	}
	
	@Override
	public void dispose()
	{
		super.dispose();
		// Runs after super.dispose and needs the database opened by initTileLoaderData.
		db.close();
	}
}
