/*
 * Serves elevation tiles from an SQLite file. initTileLoaderData opens the database over JDBC,
 * reads the mapinfo key/value rows, and sets bounds, zoom range, tile size, tile format and height
 * precision. loadElevationData then fetches one blob from bigtile by id, decodes it according to
 * tileFormat, and scales it by the precision. init must run before any tile is loaded, and dispose
 * closes the connection that both share.
 */
package com.galrodor.map.geomap.terrain;

import com.galrodor.jni.MicroMap.GeoMapDirect;
import com.galrodor.map.geomap.feature.ebmd.EBMDNativeMapFeatureLoader;
import com.galrodor.map.geomap.util.locator.FileLocator;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import javax.imageio.ImageIO;

/**
 *	Tiled generic image representation.
 *	These representations consist of mosaic images created inside of a
 *	specific geographic bounding box.
 */
public class MosaicElevationSQLite extends MosaicElevation
{
	// The SQlite database which will hold the data
	Connection	database = null;
	/**
	 * Chooses the decoder in loadElevationData; it must be set by init before a tile is loaded.
	 */
	String		tileFormat = null;
	/**
	 * Multiplier applied to every decoded sample; it stays 1 unless mapinfo has a heightPrecision
	 * row.
	 */
	short		heightPrecision = 1;
	
	
	// Constructors
	public MosaicElevationSQLite()
	{
	}
	

	/**
	 *	Init the elevation database.
	 */
	@Override
	protected void initTileLoaderData(SDFNode properties, StreamLocator locator)
		throws Exception
	{
		// Loading the driver class registers it, so DriverManager can open the jdbc:sqlite URL.
		Class.forName("org.sqlite.JDBC");
		// The locator must be a FileLocator; any other kind fails the cast.
		File file = ((FileLocator)locator).getFile(properties.getString("file"));
		database = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
		Statement st = database.createStatement();
		Hashtable<String,String>	props = new Hashtable<String,String>();
		try
		{
			ResultSet rs = st.executeQuery("SELECT property,value FROM mapinfo;");
			// Each row is read before next is called, so this relies on the cursor sitting on the
			// first row right after the query. A repeated property name overwrites the earlier
			// value.
			while (!rs.isAfterLast())
			{
				String	k = rs.getString(1),
						v = rs.getString(2);
				props.put(k, v);
				rs.next();
			}
			rs.close();
		}
		finally
		{
			st.close();
		}

		// A missing key yields null and the parse throws, so each key parsed here is mandatory.
		bb.x  = Double.parseDouble(props.get("minLongitude"));
		bb.y  = Double.parseDouble(props.get("minLatitude"));
		bb.dx = Double.parseDouble(props.get("maxLongitude")) - bb.x;
		bb.dy = Double.parseDouble(props.get("maxLatitude"))  - bb.y;
		levelMin = Integer.parseInt(props.get("minZoomLevel"));
		levelMax = Integer.parseInt(props.get("maxZoomLevel"));
		tileWidth = Integer.parseInt(props.get("tileWidth"));
		tileHeight = Integer.parseInt(props.get("tileHeight"));
		levelZeroTileNumX = Integer.parseInt(props.get("zeroTileNumX"));
		levelZeroTileNumY = Integer.parseInt(props.get("zeroTileNumY"));
		tileFormat = props.get("tileFormat");
		String	precString = props.get("heightPrecision");
		if (precString != null)
			heightPrecision = Short.parseShort(precString);
	}
	
	
	/**
	 *	Load the elevation data for the tile with the given id and decode it
	 *	according to the tile format.
	 */
	@Override
	protected short[] loadElevationData(long idx)
		throws Exception
	{
		String				sql = "SELECT tile FROM bigtile WHERE id = " + idx + ";";
		Statement			st = database.createStatement();
		short				data[] = null;
		try
		{
			ResultSet			rs = st.executeQuery(sql);

			// Fail if no data could be found
			if (rs.isAfterLast())
			{
				rs.close();
				throw new Exception("tile at index " + idx + " not found in database");
			}

			byte tile[] = rs.getBytes(1);
			if (tileFormat.equals("lzma"))
			{
				data = new short[tileWidth * tileHeight];
				// the native loader's class initialisation loads the MicroMap library
				Class.forName(EBMDNativeMapFeatureLoader.class.getName());
				GeoMapDirect.getElevationTile(tile, data);
			}
			else if (tileFormat.equals("png"))
			{
				ByteArrayInputStream bais = new ByteArrayInputStream(tile);
				BufferedImage img = ImageIO.read(bais);
				// The PNG must decode to a 16-bit unsigned raster, otherwise this cast throws
				// ClassCastException.
				DataBufferUShort dbus = (DataBufferUShort)img.getData().getDataBuffer();
				data = dbus.getData();
			}
			else if (tileFormat.equals("raw"))
			{
				// little-endian 16 bit values
				data = new short[tileWidth * tileHeight];
				for (int i=0,j=0 ; i<data.length ; i++)
				{
					// Two bytes per sample, low byte first: 0x34 then 0x12 gives 0x1234.
					data[i] = (short)((tile[j++]&0xff) | ((tile[j++] & 0xff) << 8));
				}
			}
			else if (tileFormat.equals("oed"))
			{
				data = new short[tileWidth * tileHeight];
				OEDDecoder.decode(tile, data);
			}
			rs.close();
		}
		finally
		{
			st.close();
		}
		if (heightPrecision == 1)
			return data;
			
		// Adjust precision
		short	prec = heightPrecision;
		// The compound multiply narrows back to short, so products outside -32768..32767 wrap;
		// precision 2 turns 150 into 300.
		for (int i=0 ; i<data.length ; i++)
			data[i] *= prec;
		
		return data;
	}
	
	
	@Override
	public void dispose()
	{
		super.dispose();
		try
		{
			// A failed close is only printed, so dispose does not pass the SQLException on.
			database.close();
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
		}
	}
}
