/*
 * A `DoubleRefGeometry` whose points are `DoublePoint` objects in `points`, with the same lazily
 * cached bounding box as the other shapes. `setPoint`, `addPoint` with a point object, the object
 * form of `insertPoint`, and `remove` all clear the cache before changing the points, so the next
 * `getBoundingBox` recomputes it.
 */
package com.galrodor.map.geomap.geo.shape;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoubleRefGeometry;

public class DoubleRefGeometryShape extends DoubleRefGeometry implements Shape
{
	protected double bb_x = 0.0f;
	protected double bb_y = 0.0f;
	protected double bb_dx = -1.0f;
	protected double bb_dy = -1.0f;
	
	public DoubleRefGeometryShape()
	{
		super();
	}

	public void resetBoundingBox()
	{
		bb_dx = -1;
	}
	
	public void getBoundingBox(BoundingBox bb)
	{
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

	public void getGeometry(DoubleGeometry geometry)
	{
		geometry.setSize(size);
		for (int i=0; i<size; i++)
		{
			// Copies the coordinates out of each referenced point, so later edits to those point
			// objects do not change the filled geometry.
			DoublePoint p = points[i];
			geometry.x[i] = p.x;
			geometry.y[i] = p.y;
		}
		// Types are copied as stored, one per point.
		System.arraycopy(types, 0, geometry.types, 0, size);
	}

	public void setPoint(int index, double x, double y)
	{
		bb_dx = -1;
		// Changes the referenced `DoublePoint` in place, so every holder of that same object sees
		// the new coordinates.
		DoublePoint p = points[index];
		p.x = x;
		p.y = y;
	}

	public int addPoint(byte type, DoublePoint p)
	{
		bb_dx = -1;
		return super.addPoint(type, p);
	}

	public int insertPoint(int index, byte type, DoublePoint p)
	{
		bb_dx = -1;
		return super.insertPoint(index, type, p);
	}

	public final int insertPoint(int index, byte type, double ax, double ay)
	{
		return super.insertPoint(index, type, ax, ay);
	}

	public void remove(int index, int num)
	{
		bb_dx = -1;
		super.remove(index, num);
	}
}
