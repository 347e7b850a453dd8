/*
 * Long-valued index contract with insertion keyed by bounds and region or elevation-key
 * enumerations, but no vicinity query.
 */
package com.galrodor.map.geomap.geo.rtree;

public interface SpatialIndexLong
{
	public void
	addLong(
				 int min_x,
				 int min_y,
				 int max_x,
				 int max_y,
				 long value);

	public SpatialEnumerationLong
	getLongs();
	
	public SpatialEnumerationLong
	getLongs(int[] region);
	
	public SpatialEnumerationLong
	getLongs(
		 int[] region,
		 int minElevationKey,
		 int maxElevationKey);
}
