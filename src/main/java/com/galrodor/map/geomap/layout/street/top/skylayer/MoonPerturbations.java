package com.galrodor.map.geomap.layout.street.top.skylayer;

/**
 * The largest periodic terms of the lunar theory that a Kepler orbit of the moon leaves out
 * (evection, variation, yearly equation and the smaller ones down to about 0.01 degrees), in
 * degrees. They are added to the ecliptic longitude and latitude of the Kepler position.
 */
public class MoonPerturbations {

	/**
	 * Mean anomaly of the sun, mean anomaly of the moon, mean elongation of the moon and the
	 * moon's argument of latitude, in radians, for days since J2000.
	 */
	private static double[] arguments(double days) {
		double deg = Math.PI / 180.0;
		return new double[] {
				(357.5291 + 0.98560028 * days) * deg,
				(134.9634 + 13.06499295 * days) * deg,
				(297.8502 + 12.19074912 * days) * deg,
				(93.2721 + 13.22935024 * days) * deg
		};
	}

	public static double moonLongitudeCorrectionDegrees(double days) {
		double[] a = arguments(days);
		double ms = a[0], mm = a[1], d = a[2], f = a[3];
		return -1.274 * Math.sin(mm - 2 * d)    // evection
				+ 0.658 * Math.sin(2 * d)       // variation
				- 0.186 * Math.sin(ms)          // yearly equation
				- 0.059 * Math.sin(2 * mm - 2 * d)
				- 0.057 * Math.sin(mm - 2 * d + ms)
				+ 0.053 * Math.sin(mm + 2 * d)
				+ 0.046 * Math.sin(2 * d - ms)
				+ 0.041 * Math.sin(mm - ms)
				- 0.035 * Math.sin(d)           // parallactic equation
				- 0.031 * Math.sin(mm + ms)
				- 0.015 * Math.sin(2 * f - 2 * d)
				+ 0.011 * Math.sin(mm - 4 * d);
	}

	public static double moonLatitudeCorrectionDegrees(double days) {
		double[] a = arguments(days);
		double mm = a[1], d = a[2], f = a[3];
		return -0.173 * Math.sin(f - 2 * d)
				- 0.055 * Math.sin(mm - f - 2 * d)
				- 0.046 * Math.sin(mm + f - 2 * d)
				+ 0.033 * Math.sin(f + 2 * d)
				+ 0.017 * Math.sin(2 * mm + f);
	}
}
