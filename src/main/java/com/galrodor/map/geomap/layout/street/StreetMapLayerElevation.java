/*
 * Lets a street map layer be given an elevation database to use.
 */
package com.galrodor.map.geomap.layout.street;

import com.galrodor.map.geomap.terrain.ElevationDatabase;

public interface StreetMapLayerElevation
{
	public void setElevation(ElevationDatabase elevation);
}
