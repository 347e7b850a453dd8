package com.galrodor.map.geomap.feature.vicinity;

/**
 * On the globe, the world is a sphere, and space or distances are not homogeneous,
 * so we can expect the distance between two latlon point to vary over the extent of
 * the area...
 */
public interface VicinityMeasure
{
	/**
	 * Distance from the implementation's origin to the box. WGS84VicinityMeasure returns 0 when
	 * the origin lies within it.
	 */
	public double getMeasure(double min_x, double min_y, double max_x, double max_y);

	// TODO : add getAbsoluteValue(double m, double x, double y)
	//        to allow to compute absolute values at x,y position
	//        from the measure
}
