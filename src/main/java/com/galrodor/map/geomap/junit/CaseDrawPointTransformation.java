/*
 * Prints the Robinson projection of both ends of the equator, longitude -180 and +180 at latitude
 * 0, so the output shows the transform's two horizontal extremes.
 */
package com.galrodor.map.geomap.junit;

import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.layout.street.transform.RobinsonPointTransformation;

import junit.framework.TestCase;

public class CaseDrawPointTransformation extends TestCase {

	public void printRobinson(DoublePoint point) {
		// Transforms a copy so the untouched original is still available for the printout.
		DoublePoint trans_point = new DoublePoint(point);
		RobinsonPointTransformation.transformRobinson(trans_point);
		System.out.println("Robinson transformation: " + point + " -> "
				+ trans_point);
	}

	public void testRobinson() {
		DoublePoint point = new DoublePoint();

		point.x = -180;
		point.y = 0;
		printRobinson(point);

		point.x = +180;
		point.y = 0;
		printRobinson(point);
	}
}
