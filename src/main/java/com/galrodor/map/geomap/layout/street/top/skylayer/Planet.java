package com.galrodor.map.geomap.layout.street.top.skylayer;

/**
 * A body on a Kepler orbit given by its elements at the J2000 epoch. The angles are in degrees,
 * the semi-major axis in AU and the period in days; the position is relative to the body the
 * orbit is about (the sun for the earth, the earth for the moon).
 * <p>
 * With extra terms, the mean anomaly gets b T^2 + c cos(f T) + s sin(f T) added (T in Julian
 * centuries since J2000, the result in degrees), the form of the published approximate elements
 * for the outer planets.
 */
public class Planet {

	/** Obliquity of the ecliptic at J2000 in radians (23.4392911 degrees). */
	static final double OBLIQUITY = 23.4392911 * Math.PI / 180.0;

	String name;
	double mass;
	double period;
	double semiMajorAxis;
	double eccentricity;
	double inclination;
	double ascendingNode;
	double perihelionLongitude;
	double meanLongitude;
	boolean extraTerms;
	double b, c, s, f;

	/**
	 * @param name the body's name
	 * @param mass the mass in earth masses
	 * @param period the sidereal period in days
	 * @param semiMajorAxis the semi-major axis in AU
	 * @param eccentricity the eccentricity
	 * @param inclination the inclination to the ecliptic
	 * @param ascendingNode the longitude of the ascending node
	 * @param perihelionLongitude the longitude of the perihelion (node plus argument of perihelion)
	 * @param meanLongitude the mean longitude at the epoch
	 * @param extraTerms whether b, c, s and f are added to the mean anomaly
	 */
	public Planet(String name, double mass, double period, double semiMajorAxis,
			double eccentricity, double inclination, double ascendingNode,
			double perihelionLongitude, double meanLongitude,
			boolean extraTerms, double b, double c, double s, double f) {
		this.name = name;
		this.mass = mass;
		this.period = period;
		this.semiMajorAxis = semiMajorAxis;
		this.eccentricity = eccentricity;
		this.inclination = inclination;
		this.ascendingNode = ascendingNode;
		this.perihelionLongitude = perihelionLongitude;
		this.meanLongitude = meanLongitude;
		this.extraTerms = extraTerms;
		this.b = b;
		this.c = c;
		this.s = s;
		this.f = f;
	}

	/**
	 * The position at the given time, in AU.
	 *
	 * @param daysSince2000 days since the J2000 epoch
	 * @param tolerance Kepler's equation is iterated until the eccentric anomaly changes by less
	 *            than this, in radians
	 * @param equatorial false for ecliptic coordinates (x toward the vernal equinox, z toward the
	 *            ecliptic north pole), true for equatorial ones (z toward the celestial pole)
	 */
	public Cartesian position(double daysSince2000, double tolerance, boolean equatorial) {
		double deg = Math.PI / 180.0;

		double meanAnomaly = meanLongitude + 360.0 * daysSince2000 / period - perihelionLongitude;
		if (extraTerms) {
			double t = daysSince2000 / 36525.0;
			meanAnomaly += b * t * t + c * Math.cos(f * t * deg) + s * Math.sin(f * t * deg);
		}
		meanAnomaly = Math.IEEEremainder(meanAnomaly, 360.0) * deg;

		// Newton's method on E - e sin E = M.
		double e = eccentricity;
		double ecc = meanAnomaly + e * Math.sin(meanAnomaly);
		double delta;
		do {
			delta = (ecc - e * Math.sin(ecc) - meanAnomaly) / (1.0 - e * Math.cos(ecc));
			ecc -= delta;
		} while (Math.abs(delta) >= tolerance);

		// position in the orbit plane, x toward the perihelion
		double xv = semiMajorAxis * (Math.cos(ecc) - e);
		double yv = semiMajorAxis * Math.sqrt(1.0 - e * e) * Math.sin(ecc);
		double r = Math.sqrt(xv * xv + yv * yv);
		// true anomaly plus argument of perihelion
		double u = Math.atan2(yv, xv) + (perihelionLongitude - ascendingNode) * deg;

		double node = ascendingNode * deg;
		double incl = inclination * deg;
		double x = r * (Math.cos(node) * Math.cos(u) - Math.sin(node) * Math.sin(u) * Math.cos(incl));
		double y = r * (Math.sin(node) * Math.cos(u) + Math.cos(node) * Math.sin(u) * Math.cos(incl));
		double z = r * Math.sin(u) * Math.sin(incl);

		if (equatorial) {
			return new Cartesian(x,
					y * Math.cos(OBLIQUITY) - z * Math.sin(OBLIQUITY),
					y * Math.sin(OBLIQUITY) + z * Math.cos(OBLIQUITY));
		}
		return new Cartesian(x, y, z);
	}
}
