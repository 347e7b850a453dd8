/*
 * Reads the tile layout of a named map from a mosaic server. It downloads a JSON list of maps,
 * picks the entry whose Name equals mapName, and copies that entry's bounds, zoom range, tile size
 * and level-zero tile counts into the inherited fields. The server address plus the entry's
 * BaseURL becomes url, which a subclass extends with a tile index to fetch each tile.
 */
package com.galrodor.map.geomap.terrain;

import com.galrodor.map.geomap.util.Utils;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *	The HTTP-specific part of the tiled elevation representation
 */
public abstract class MosaicElevationHttp extends MosaicElevation
{
	protected String	url, map_name;

	
	// Constructors
	public MosaicElevationHttp()
	{
	}


	/**
	 *	Initialize the tile loader data.
	 */
	@Override
	public void initTileLoaderData(SDFNode properties, StreamLocator locator)
		throws Exception
	{
		url = properties.getString("mosaicServer");
		map_name = properties.getString("mapName");
		
		URL mosaic_url = new URL(url + "/" + (-2));
		URLConnection con = mosaic_url.openConnection();
		InputStream	istream = con.getInputStream();
		String mosaic_json = Utils.streamToString(istream);
		JSONArray json_array = new JSONArray(mosaic_json);
		JSONObject	map_obj = null;
		// The first entry with a matching name wins; later entries with the same name are not
		// looked at.
		for (int i=0 ; i<json_array.length() ; i++)
		{
			JSONObject obj = json_array.getJSONObject(i);
			if (obj.getString("Name").equals(map_name))
			{
				map_obj = obj;
				break;
			}
		}
		if (map_obj == null)
			properties.throwException("Unknown map name '" + map_name + "'");

		url += map_obj.getString("BaseURL");		
		bb.x  = map_obj.getDouble("LongitudeMin");
		bb.y  = map_obj.getDouble("LatitudeMin");
		// bb keeps the minimum corner plus extents, so the maximum values are turned into widths
		// here.
		bb.dx = map_obj.getDouble("LongitudeMax") - bb.x;
		bb.dy = map_obj.getDouble("LatitudeMax")  - bb.y;
		levelMin = map_obj.getInt("MinZoom");
		levelMax = map_obj.getInt("MaxZoom");
		tileWidth = map_obj.getInt("tileWidth");
		tileHeight = map_obj.getInt("tileHeight");
		levelZeroTileNumX = map_obj.getInt("zeroTileNumX");
		levelZeroTileNumY = map_obj.getInt("zeroTileNumY");
	}
}
