/*
 * Evaluates a SinElevation at the point (π/2, π/2) and prints its height and its gradient using
 * the print helpers of CaseGTOPO30Elevation.
 */
package com.galrodor.map.geomap.junit;

import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.terrain.SinElevation;

import junit.framework.TestCase;

public class CaseSinElevation extends TestCase {
	public void testSinElevation() {
		SinElevation e = new SinElevation();
		DoublePoint p = new DoublePoint();
		p.x = Math.PI / 2.0;
		p.y = Math.PI / 2.0;
		CaseGTOPO30Elevation.printHeight(e, p);
		CaseGTOPO30Elevation.printGradient(e, p);
	}
}
