/*
 * Extends the HTTP elevation mosaic with a tile loader that returns null for every id.
 */
package com.galrodor.android.geomap.terrain;

import com.galrodor.map.geomap.terrain.MosaicElevationHttp;

public class MosaicElevationHttpAndroid extends MosaicElevationHttp
{
	@Override
	protected short[] loadElevationData(long id) throws Exception
	{
		return null;
	}
}
