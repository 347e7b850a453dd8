/*
 * Provides a synthetic elevation surface, height = scale·sin(freq_x·x)·sin(freq_y·y). Its
 * parameters come from the constructor or from init's "frequencyX", "frequencyY" and "scale"
 * properties, each defaulting to 1. getHeight evaluates the formula and getGradient its partial
 * derivatives.
 */
package com.galrodor.map.geomap.terrain;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.util.buffer.DoubleBuffer;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

public class SinElevation
	extends ElevationDatabase
{
double freq_x = 1.0;
double freq_y = 1.0;
double scale = 1.0;

	public SinElevation() { }

	public SinElevation(double freq_x, double freq_y, double scale)
	{
		this.freq_x = freq_x;
		this.freq_y = freq_y;
		this.scale = scale;
	}

	public void init(SDFNode props, StreamLocator locator) throws Exception
	{
		freq_x = props.getDouble("frequencyX", 1.0);
		freq_y = props.getDouble("frequencyY", 1.0);
		scale = props.getDouble("scale", 1.0);
	}

	public void setPrecision(double precision)
	{
	}

	public double getHeight(double x, double y)
	{
		return scale * Math.sin(freq_x * x) * Math.sin(freq_y * y);
	}

	public void getGradient(DoublePoint grad)
	{
		double x = grad.x;
		double y = grad.y;
		// Both coordinates are read first because the gradient overwrites the same point; with all
		// parameters 1, the point (0, π/2) becomes (1, 0).
		grad.x = scale * Math.sin(freq_y * y) * freq_x * Math.cos(freq_x * x);
		grad.y = scale * Math.sin(freq_x * x) * freq_y * Math.cos(freq_y * y);
	}

	public double getMaxHeight()
	{
		// Each sine lies in [-1, 1], so the product's magnitude never exceeds scale; for example,
		// scale 50 bounds heights to [-50, 50].
		return scale;
	}

	public double getMinHeight()
	{
		return -scale;
	}

	public int getHeightField(BoundingBox bb, boolean widthGradients, DoubleBuffer data)
	{
return 0;
	}

	public void getGradientField(DoublePointBuffer points, short[] data)
	{
	}

	public void getHeightField(DoublePointBuffer points, short[] data)
	{
	}

	public short getGradientShort(DoublePoint grad)
	{
return 0;
	}

	public short getHeightShort(DoublePoint point)
	{
return 0;
	}

	public double getRealGradientX(short grad)
	{
return 0.0;
	}

	public double getRealGradientY(short grad)
	{
return 0.0;
	}

	public double getRealHeight(short height)
	{
return 0.0;
	}
}
