/*
 * Holds a bounding box truncated to integer units of a given precision, with an optional id, and
 * tests overlap against boxes in those units.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.geo.BoundingBox;

public class SMDIntRectangle
{
	int min_x;
	int min_y;
	int max_x;
	int max_y;
	int id;

	public SMDIntRectangle()
	{
	}

	public SMDIntRectangle(BoundingBox bb, double precision, int pos)
	{
		this(bb, precision);
		
		this.id = pos;
	}

	public SMDIntRectangle(BoundingBox bb, double precision)
	{
		// The int cast truncates toward zero: x 10.7 at precision 0.5 gives 21.
		min_x = (int) (bb.x / precision);
		min_y = (int) (bb.y / precision);
		max_x = (int) ((bb.x + bb.dx) / precision);
		max_y = (int) ((bb.y + bb.dy) / precision);
	}

	public boolean intersects(BoundingBox bb)
	{
		if(bb.x + bb.dx < min_x)
			return false;
		if(bb.y + bb.dy < min_y)
			return false;

		if(bb.x > max_x)
			return false;
		if(bb.y > max_y)
			return false;

		return true;
	}
}
