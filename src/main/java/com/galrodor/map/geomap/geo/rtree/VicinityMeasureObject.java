/*
 * Callback giving a double measure for a stored object value.
 */
package com.galrodor.map.geomap.geo.rtree;

public interface VicinityMeasureObject
{

	public double
	getMeasure(Object value);

}
