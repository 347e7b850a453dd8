/*
 * Object-valued index contract that returns ObjectEnumeration results; its vicinity query takes
 * both a rectangle measure and a per-object measure.
 */
package com.galrodor.map.geomap.geo.rtree;

import com.galrodor.map.geomap.util.ObjectEnumeration;

/**
 * Spatial object index using Objects
 */
public interface SpatialIndexObject
{
	public void
	addObject(
				 int min_x,
				 int min_y,
				 int max_x,
				 int max_y,
				 Object value);

	public ObjectEnumeration
	getObjects();
	
	public ObjectEnumeration
	getObjects(int[] region);
	
	public ObjectEnumeration
	getObjects(
		 int[] region,
		 int minElevationKey,
		 int maxElevationKey);
	
	public VicinityEnumerationObject
	getObjects(
			VicinityMeasureRect rectMeasure,
			VicinityMeasureObject objectMeasure);
}
