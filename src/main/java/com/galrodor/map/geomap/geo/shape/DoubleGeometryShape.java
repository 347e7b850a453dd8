/*
 * Adds a cached bounding box to `DoubleGeometry`. The four `bb_` fields hold the box, and a
 * negative `bb_dx` means it must be recomputed from the points. In this class the cache is only
 * cleared by `resetBoundingBox`, or by `setBoundingBox` with a negative dx.
 */
package com.galrodor.map.geomap.geo.shape;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;

public class DoubleGeometryShape extends DoubleGeometry implements Shape
{
	protected double bb_x = 0.0f;
	protected double bb_y = 0.0f;
	protected double bb_dx = -1.0f;
	protected double bb_dy = -1.0f;
	
	public DoubleGeometryShape()
	{
		super();
	}
	
	public DoubleGeometryShape(int capacity)
	{
		super(capacity);
	}
	
	public DoubleGeometryShape(DoubleGeometryShape other)
	{
		super(other);
		bb_x  = other.bb_x;
		bb_y  = other.bb_y;
		bb_dx = other.bb_dx;
		bb_dy = other.bb_dy;
	}

	public void resetBoundingBox()
	{
		bb_dx = -1;
	}
	
	/**
	 * Stores the given box without checking it against the points. A later `getBoundingBox`
	 * returns it as long as `dx` is not negative.
	 */
	public void setBoundingBox(double x, double y, double dx, double dy)
	{
		bb_x  = x;
		bb_y  = y;
		bb_dx = dx;
		bb_dy = dy;
	}
	
	public void getBoundingBox(BoundingBox bb)
	{
		// Recomputes from the points on first use or after a reset, then keeps the result for
		// later calls.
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
		geometry.copyFrom(this);
	}
}
