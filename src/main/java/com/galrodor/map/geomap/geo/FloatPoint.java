package com.galrodor.map.geomap.geo;

/**
 * A point with float coordinates, for compact shapes.
 */
public class FloatPoint
{
	public float x;
	public float y;

	public FloatPoint()
	{
	}
}
