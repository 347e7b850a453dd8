/*
 * Times count calls that apply a linear transformation to one long line shape built in the
 * constructor. The shape is a diagonal from (0,0) to (9999,9999). The transform's display area is
 * set around the origin, and its 500 by 500 target box is set before any run.
 */
package com.galrodor.map.geomap.test.benchmark;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.layout.street.transform.LinearPointTransformation;

public class TransformBenchmark extends BasicBenchmark {
	DoubleGeometryShape shape = null;
	DoubleGeometry geometry = null;
	DrawPointTransformation transform = null;
	DoublePointBuffer buffer = new DoublePointBuffer();
	
	public TransformBenchmark(int count) {
		super("transformation benchmark", count);
		
		shape = new DoubleGeometryShape();
		shape.newLine(0, 0);
		// Together with the start point, i from 1 to 9999 gives 10000 points.
		for (int i = 1; i < 10000; ++i) {
			shape.addLinearCurve(i, i);
		}
		transform = new LinearPointTransformation();
		transform.setDisplayArea(new DoublePoint(0, 0), 100);
		transform.setTargetBoundingBox(0, 0, 500, 500);
	}
	
	public void run() {
		for (int i = 0; i < count; ++i) {
			transform.transformShape(shape, geometry);
		}
	}
}
