/*
 * Callback giving a double measure for an integer bounding box.
 */
package com.galrodor.map.geomap.geo.rtree;

public interface VicinityMeasureRect
{
	public double
	getMeasure(
			 int min_x,
			 int min_y,
			 int max_x,
			 int max_y);
}
