package com.galrodor.map.geomap.geo;

/**
 * A point with double coordinates; for map positions x is the longitude and y the latitude.
 * Points compare equal by value, so holders that need identity must compare references.
 */
public class DoublePoint
{
	public double x;
	public double y;

	public DoublePoint()
	{
		x = 0.0;
		y = 0.0;
	}

	public DoublePoint(double argX, double argY)
	{
		x = argX;
		y = argY;
	}

	public DoublePoint(DoublePoint p)
	{
		x = p.x;
		y = p.y;
	}

	/**
	 * Copies the values in place, so every holder of this object sees the new coordinates.
	 */
	public final void setTo(DoublePoint p)
	{
		x = p.x;
		y = p.y;
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof DoublePoint))
			return false;
		DoublePoint p = (DoublePoint) obj;
		return (x == p.x) && (y == p.y);
	}

	public int hashCode()
	{
		long bits = Double.doubleToLongBits(x) * 31 + Double.doubleToLongBits(y);
		return (int) (bits ^ (bits >>> 32));
	}

	public String toString()
	{
		return "x:" + x + " y:" + y;
	}
}
