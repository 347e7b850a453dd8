/*
 * Measures how far a fixed point (x, y), in degrees, lies from an axis-aligned box. It picks the
 * nearest box point on each axis separately, then gets their angular distance with
 * sphereDistanceDeg and converts it to a length.
 */
package com.galrodor.map.geomap.feature.vicinity;

import com.galrodor.map.geomap.geo.GeometryUtils;

public class WGS84VicinityMeasure implements VicinityMeasure
{
	// -----------------------------------------------------------------------------------
	// DECLARATIONS

	public double x = 0;
	public double y = 0;

	// ----------------------------------------------------------------------------------
	// CONSTRUCTOR

	public WGS84VicinityMeasure(double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	// ----------------------------------------------------------------------------------
	// GET THE MEASURE DISTANCE ORIGINS : M

	public double getMeasure(double min_x, double min_y, double max_x, double max_y)
	{
		// Stays 0 when the point lies inside the box or on its edge, so the result is then 0.
		double measure = 0;

		// Each axis is clamped to the box on its own. A point left of and below the box is
		// measured to the corner (min_x, min_y), while a point only to the left is measured to
		// (min_x, y).
		if (x<min_x)
		{
			if (y<min_y)
				measure = GeometryUtils.sphereDistanceDeg(x, y, min_x, min_y);
			else if (y>max_y)
				measure = GeometryUtils.sphereDistanceDeg(x, y, min_x, max_y);
			else
				measure = GeometryUtils.sphereDistanceDeg(x, y, min_x, y);
		}
		else if (x>max_x)
		{
			if (y<min_y)
				measure = GeometryUtils.sphereDistanceDeg(x, y, max_x, min_y);
			else if (y>max_y)
				measure = GeometryUtils.sphereDistanceDeg(x, y, max_x, max_y);
			else
				measure = GeometryUtils.sphereDistanceDeg(x, y, max_x, y);
		}
		else
		{
			// Example: with x=5 inside [0,10] and y=-3 below min_y=0, the distance is measured
			// straight to (5, 0) on the lower edge.
			if (y<min_y)
				measure = GeometryUtils.sphereDistanceDeg(x, y, x, min_y);
			else if (y>max_y)
				measure = GeometryUtils.sphereDistanceDeg(x, y, x, max_y);
			else
				measure = 0; // inside or possible inside ...
		}

		// scale by the mean earth radius in meters
		return GeometryUtils.EARTH_RADIUS*measure;
	}
}
