/*
 * A `Shape` with no points: it clears both the bounding box and the geometry it is asked to fill.
 * Having no state, it can be shared through `INSTANCE`.
 */
package com.galrodor.map.geomap.geo.shape;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;

public class EmptyShape implements Shape
{
	public static final EmptyShape INSTANCE = new EmptyShape();
	
	public void getBoundingBox(BoundingBox bb)
	{
		bb.clear();
	}
	
	public void getGeometry(DoubleGeometry geom)
	{
		geom.clear();
	}
}
