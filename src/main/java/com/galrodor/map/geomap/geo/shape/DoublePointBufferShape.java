/*
 * A point buffer whose points all share one shape `type`, with the same lazily cached bounding box
 * as the other shapes. `getGeometry` expands that single type into per-point types. A point shape
 * marks every point `TYPE_POINT`. A line or area marks the first point with its own type and the
 * rest `TYPE_COORD`.
 */
package com.galrodor.map.geomap.geo.shape;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePointBuffer;

public class DoublePointBufferShape extends DoublePointBuffer implements Shape
{
	protected double bb_x = 0.0f;
	protected double bb_y = 0.0f;
	protected double bb_dx = -1.0f;
	protected double bb_dy = -1.0f;
	
	protected byte type = 0;
	
	public DoublePointBufferShape(byte type)
	{
		this.type = type;
	}
	
	public int getType()
	{
		return type;
	}

	public void getGeometry(DoubleGeometry geometry)
	{
		// An empty buffer yields an empty geometry, which also avoids writing `types[0]` below.
		if (size==0)
			geometry.clear();
		else
		{
			geometry.copyFrom(this);
			if (type==DoubleGeometry.TYPE_POINT)
			{
				for (int i=0; i<size; i++)
					geometry.types[i] = DoubleGeometry.TYPE_POINT; 
			}
			else if (type==DoubleGeometry.TYPE_LINE)
			{
				// first point starts the part, the rest continue it
				geometry.types[0] = DoubleGeometry.TYPE_LINE;
				for (int i=1; i<size; i++)
					geometry.types[i] = DoubleGeometry.TYPE_COORD; 
			}
			else if (type==DoubleGeometry.TYPE_AREA)
			{
				// Areas follow the same first-point-starts-the-part pattern as lines.
				geometry.types[0] = DoubleGeometry.TYPE_AREA;
				for (int i=1; i<size; i++)
					geometry.types[i] = DoubleGeometry.TYPE_COORD; 
			}
		}
	}
	
	public void resetBoundingBox()
	{
		bb_dx = -1;
	}
	
	public void getBoundingBox(BoundingBox bb)
	{
		// A negative `bb_dx` forces a recompute, whose result is cached until `resetBoundingBox`
		// is called.
		if (bb_dx<0)
		{
			bb.clear();
			addToBoundingBox(bb);
			bb_x  = bb.x;
			bb_y  = bb.y;
			bb_dx = bb.dx;
			bb_dy = bb.dy;
		}
		else
		{
			bb.x = bb_x;
			bb.y = bb_y;
			bb.dx = bb_dx;
			bb.dy = bb_dy;
		}
	}
}
