/*
 * Int-valued counterpart of the DataBuffer index: values are added with integer bounds and read
 * back through region, elevation-key or vicinity enumerations.
 */
package com.galrodor.map.geomap.geo.rtree;

/**
 * Spatial object index using int data
 */
public interface SpatialIndexInt
{
	public void
	addInt(
				 int min_x,
				 int min_y,
				 int max_x,
				 int max_y,
				 int value);

	public SpatialEnumerationInt
	getInts();
	
	public SpatialEnumerationInt
	getInts(int[] region);
	
	public SpatialEnumerationInt
	getInts(
		 int[] region,
		 int minElevationKey,
		 int maxElevationKey);
	
	public VicinityEnumerationInt
	getInts(VicinityMeasureRect measure);
}
