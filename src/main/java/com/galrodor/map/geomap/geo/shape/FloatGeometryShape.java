/*
 * Keeps coordinates and its cached bounding box in floats, and widens them to doubles when filling
 * the `BoundingBox` or `DoubleGeometry`. As in the other shapes, a negative `bb_dx` means the box
 * must be recomputed.
 */
package com.galrodor.map.geomap.geo.shape;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.FloatBoundingBox;
import com.galrodor.map.geomap.geo.FloatGeometry;

public class FloatGeometryShape extends FloatGeometry implements Shape
{
	protected float bb_x = 0.0f;
	protected float bb_y = 0.0f;
	protected float bb_dx = -1.0f;
	protected float bb_dy = -1.0f;
	
	public FloatGeometryShape()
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
			// Each recompute builds a fresh `FloatBoundingBox`, then caches its values in the
			// float fields.
			FloatBoundingBox tmp = new FloatBoundingBox();
			addToBoundingBox(tmp);
			bb_x  = tmp.x;
			bb_y  = tmp.y;
			bb_dx = tmp.dx;
			bb_dy = tmp.dy;
		}
		// Copies the cached values out on both paths, including right after a recompute.
		bb.x = bb_x;
		bb.y = bb_y;
		bb.dx = bb_dx;
		bb.dy = bb_dy;
	}

	public void getGeometry(DoubleGeometry geometry)
	{
		geometry.setSize(size);
		for (int i=0; i<size; i++)
		{
			// Float coordinates are widened to double, so no precision is added or lost.
			geometry.x[i] = x[i];
			geometry.y[i] = y[i];
		}
		System.arraycopy(types, 0, geometry.types, 0, size);
	}
}
