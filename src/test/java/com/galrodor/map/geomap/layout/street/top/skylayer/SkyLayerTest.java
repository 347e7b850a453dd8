/*
 * Checks the orbit positions that SkyLayer's planets give against known values. Earth's distance
 * from the sun is read at its nearest and farthest days of the year 2000. The moon is built from
 * its own elements and the perturbation corrections, and is compared with a published position in
 * distance, longitude and latitude.
 */
package com.galrodor.map.geomap.layout.street.top.skylayer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SkyLayerTest {
	/**
	 * Kilometres per astronomical unit: position magnitudes are in AU and become km for the moon's
	 * distance check.
	 */
	static final double KM_PER_AU = 149597870.7;

	@Test
	public void earthIsNearestTheSunInJanuaryAndFarthestInJuly() {
		Planet earth = new SkyLayer().earth;
		// 2000-01-03 and 2000-07-04, perihelion and aphelion
		assertEquals(0.98329, earth.position(2.5, 0.000001, false).magnitude(), 0.0005);
		assertEquals(1.01671, earth.position(185.5, 0.000001, false).magnitude(), 0.0005);
	}

	/**
	 * The moon as SkyLayer.paintMoon places it, against the published position for 1992-04-12
	 * 0h TD (longitude 133.163, latitude -3.229 degrees, 368,410 km).
	 */
	@Test
	public void moonMatchesAPublishedPosition() {
		double days = -2820.5;
		// The node falls and the perigee rises with the day; at -2820.5 days the node is 125.1228
		// + 149.356 = 274.479 and the perigee 318.0634 - 463.570 = -145.507 degrees.
		double node = 125.1228 - 0.0529538083 * days;
		double perigee = 318.0634 + 0.1643573223 * days;
		Planet moon = new Planet("moon", 0.0123, 27.322, 0.00256951900, 0.0549, 5.145,
				node, node + perigee, 218.32, false, 0.0, 0.0, 0.0, 0.0);

		Cartesian earthToMoon = moon.position(days, 0.000001, false);
		double r = earthToMoon.magnitude();
		// atan2 gives -180 to 180 degrees, so the published 133.163 needs no wrapping; the
		// perturbation terms are added after the orbit angle.
		double lon = Math.toDegrees(Math.atan2(earthToMoon.y, earthToMoon.x))
				+ MoonPerturbations.moonLongitudeCorrectionDegrees(days);
		double lat = Math.toDegrees(Math.asin(earthToMoon.z / r))
				+ MoonPerturbations.moonLatitudeCorrectionDegrees(days);

		// The tolerances are 8000 km in distance, one degree in longitude and 0.2 degree in
		// latitude.
		assertEquals(368410, r * KM_PER_AU, 8000);
		assertEquals(133.163, lon, 1.0);
		assertEquals(-3.229, lat, 0.2);
	}
}
