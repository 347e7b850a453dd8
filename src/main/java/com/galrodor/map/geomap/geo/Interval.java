package com.galrodor.map.geomap.geo;

/**
 * A closed interval [min, max]. The empty interval has min above max, so unify with it as a
 * start yields the other interval.
 */
public class Interval
{
	public double min;
	public double max;

	/**
	 * Creates the empty interval.
	 */
	public Interval()
	{
		min = Double.MAX_VALUE;
		max = -Double.MAX_VALUE;
	}

	public Interval(double min, double max)
	{
		this.min = min;
		this.max = max;
	}

	/**
	 * Both ends are inside.
	 */
	public boolean inside(double value)
	{
		return (value >= min) && (value <= max);
	}

	/**
	 * Widens this interval to cover the other one as well.
	 */
	public void unify(Interval other)
	{
		if (other.min < min) min = other.min;
		if (other.max > max) max = other.max;
	}
}
