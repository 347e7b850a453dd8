/*
 * Wraps a single `DoublePoint` as a `Shape`. The geometry is one `TYPE_POINT` entry, and the
 * bounding box has zero width and height at the point.
 */
package com.galrodor.map.geomap.geo.shape;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;

public class DoublePointShape extends DoublePoint implements Shape
{
	public DoublePointShape()
	{
		super();
	}
	
	public DoublePointShape(double x, double y)
	{
		super();
		this.x = x;
		this.y = y;
	}
	
	public void getGeometry(DoubleGeometry geometry)
	{
		// Resizes the target to exactly one entry before writing it, so any earlier content is
		// replaced.
		geometry.setSize(1);
		geometry.x[0] = this.x;
		geometry.y[0] = this.y;
		geometry.types[0] = DoubleGeometry.TYPE_POINT;
		
	}
	
	public void getBoundingBox(BoundingBox bb)
	{
		bb.x = x;
		bb.y = y;
		bb.dx = 0.0;
		bb.dy = 0.0;
	}
}
