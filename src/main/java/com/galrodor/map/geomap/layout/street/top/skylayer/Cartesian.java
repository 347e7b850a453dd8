package com.galrodor.map.geomap.layout.street.top.skylayer;

/**
 * An immutable vector in three dimensions. Every operation returns a new vector.
 */
public class Cartesian {

	public final double x, y, z;

	public Cartesian(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * The unit vector along the x axis.
	 */
	public static Cartesian xHat() {
		return new Cartesian(1.0, 0.0, 0.0);
	}

	/**
	 * The unit vector at the given latitude (from the x-y plane toward +z) and longitude (from +x
	 * toward +y), both in radians.
	 */
	public static Cartesian latLongToUnitVector(double latitude, double longitude) {
		double cl = Math.cos(latitude);
		return new Cartesian(cl * Math.cos(longitude), cl * Math.sin(longitude), Math.sin(latitude));
	}

	public Cartesian plus(Cartesian c) {
		return new Cartesian(x + c.x, y + c.y, z + c.z);
	}

	public Cartesian sub(Cartesian c) {
		return new Cartesian(x - c.x, y - c.y, z - c.z);
	}

	public Cartesian scalarMult(double s) {
		return new Cartesian(s * x, s * y, s * z);
	}

	public double dotProduct(Cartesian c) {
		return x * c.x + y * c.y + z * c.z;
	}

	public Cartesian crossProduct(Cartesian c) {
		return new Cartesian(
				y * c.z - z * c.y,
				z * c.x - x * c.z,
				x * c.y - y * c.x);
	}

	public double magnitude() {
		return Math.sqrt(dotProduct(this));
	}

	/**
	 * The vector scaled to length 1. The zero vector gives NaN components.
	 */
	public Cartesian makeUnitLength() {
		return scalarMult(1.0 / magnitude());
	}
}
