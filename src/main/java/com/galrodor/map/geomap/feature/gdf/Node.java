/*
 * A point shape: its bounding box is the point itself with zero width and height, and its geometry
 * is a single point element at x, y.
 */
package com.galrodor.map.geomap.feature.gdf;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.shape.Shape;

final class Node implements Shape {
	
	double x = 0;
	double y = 0;

	public void getBoundingBox(BoundingBox bb) {
		bb.x = x;
		bb.y = y;
		bb.dx = 0;
		bb.dy = 0;
	}
	
	public void getGeometry(DoubleGeometry geometry) {
		geometry.setSize(1);
		geometry.types[0] = DoubleGeometry.TYPE_POINT;
		geometry.x[0] = x;
		geometry.y[0] = y;
	}
	
	public String toString() {
		DoubleGeometry geo = new DoubleGeometry();
		getGeometry(geo);
		return geo.toString();
	}

}
