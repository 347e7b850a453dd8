/*
 * Checks the Robinson projection on points of its table, and the full transformation that fits the
 * projection to a target box and maps points back again.
 */
package com.galrodor.map.geomap.layout.street.transform;

import static org.junit.Assert.assertEquals;

import com.galrodor.map.geomap.geo.DoublePoint;

import org.junit.Test;

public class RobinsonPointTransformationTest {
	@Test
	public void projectsTablePoints() {
		// Robinson's table at 45 degrees: parallel length 0.8962, distance from the equator 0.5571.
		DoublePoint p = new DoublePoint(90, -45);
		// transformRobinson changes the point in place: x becomes 0.8487 times the parallel length
		// times the longitude in radians, and y becomes 1.3523 times the distance, with the sign
		// of the latitude.
		RobinsonPointTransformation.transformRobinson(p);
		assertEquals(0.8487 * 0.8962 * Math.PI / 2, p.x, 1e-12);
		assertEquals(-1.3523 * 0.5571, p.y, 1e-12);

		// At the pole the parallel length is 0.5322, and -180 degrees is -π radians.
		p = new DoublePoint(-180, 90);
		RobinsonPointTransformation.transformRobinson(p);
		assertEquals(-0.8487 * 0.5322 * Math.PI, p.x, 1e-12);
		assertEquals(1.3523, p.y, 1e-12);
	}

	@Test
	public void mapsWorldToTargetAndBack() {
		RobinsonPointTransformation transform = new RobinsonPointTransformation();
		transform.setTargetBoundingBox(0, 0, 800, 400);
		transform.setDisplayArea(0, 0, 360);

		// 360 degrees of the equator fill the 800 units of the wider side.
		DoublePoint p = new DoublePoint(180, 0);
		transform.transform(p);
		assertEquals(800, p.x, 1e-9);
		// The equator lands at 200, half of the 400-unit height.
		assertEquals(200, p.y, 1e-9);

		p = new DoublePoint(9.18, 48.78);
		transform.transform(p);
		// The inverse must recover the input to 1e-9 degrees.
		transform.inverseTransform(p);
		assertEquals(9.18, p.x, 1e-9);
		assertEquals(48.78, p.y, 1e-9);
	}
}
