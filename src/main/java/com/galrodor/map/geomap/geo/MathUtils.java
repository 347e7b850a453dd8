package com.galrodor.map.geomap.geo;

/**
 * Math functions in one place; the deg variants take or return degrees instead of radians.
 */
public class MathUtils
{
	public static double acos(double x)
	{
		return Math.acos(x);
	}

	public static double asin(double x)
	{
		return Math.asin(x);
	}

	public static double atan2(double y, double x)
	{
		return Math.atan2(y, x);
	}

	public static double degSin(double deg)
	{
		return Math.sin(deg * (Math.PI / 180.0));
	}

	public static double degCos(double deg)
	{
		return Math.cos(deg * (Math.PI / 180.0));
	}

	public static double degAsin(double x)
	{
		return Math.asin(x) * (180.0 / Math.PI);
	}

	public static double degAcos(double x)
	{
		return Math.acos(x) * (180.0 / Math.PI);
	}

	/**
	 * Natural logarithm.
	 */
	public static double log(double x)
	{
		return Math.log(x);
	}

	public static long round(double x)
	{
		return Math.round(x);
	}
}
