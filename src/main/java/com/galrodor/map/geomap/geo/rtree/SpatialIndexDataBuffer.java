/*
 * Index contract that stores DataBuffer values under integer bounding boxes. It returns
 * enumerations over all entries, over entries in a region with an optional elevation key range, or
 * a vicinity enumeration driven by a VicinityMeasureRect.
 */
package com.galrodor.map.geomap.geo.rtree;

import com.galrodor.map.geomap.util.DataBuffer;

public interface SpatialIndexDataBuffer
{
	public void
	addDataBuffer(
				 int min_x,
				 int min_y,
				 int max_x,
				 int max_y,
				 DataBuffer value);

	public SpatialEnumerationDataBuffer
	getDataBuffers();
	
	public SpatialEnumerationDataBuffer
	getDataBuffers(int[] region);
	
	public SpatialEnumerationDataBuffer
	getDataBuffers(
		 int[] region,
		 int minElevationKey,
		 int maxElevationKey);
	
	public VicinityEnumerationDataBuffer
	getDataBuffers(VicinityMeasureRect measure);
}
