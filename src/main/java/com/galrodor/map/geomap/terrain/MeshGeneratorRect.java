/*
 * Emits a rectangle as horizontal quad strips, one per nextVertices call, with a bottom and a top
 * vertex for each column. With always_align the steps become powers of two and the bounds snap
 * down to multiples of them. The static discretize helpers are shared with the concave-shape
 * generator.
 */
package com.galrodor.map.geomap.terrain;

import com.galrodor.map.geomap.geo.DoublePointBuffer;

/**
 *	This class generates vertices for a rectangle shape.
 */
public class MeshGeneratorRect implements MeshGenerator
{
	double xstep,
		   ystep;
	double cur_y;
	double xmin, ymin;
	double xmax, ymax;
	
	public MeshGeneratorRect(double axmin, double axmax, double axstep, double aymin, double aymax, double aystep,
			boolean always_align)
	{
		xstep = always_align ? discretizeStep(axstep) : axstep;
		ystep = always_align ? discretizeStep(aystep) : aystep;
		
		xmin = always_align ? discretizeCoord(axmin, xstep) : axmin;
		ymin = always_align ? discretizeCoord(aymin, ystep) : aymin;
		xmax = always_align ? discretizeCoord(axmax, xstep) : axmax;
		ymax = always_align ? discretizeCoord(aymax, ystep) : aymax;
		reset();
	}
	
	
	// Rounds the step up to the next power of two
	public static final double discretizeStep(double astep)
	{
		// For example, 3 gives log2 1.58, floor 1, plus one, so 2^2 = 4; 5 gives 8.
		return Math.exp((Math.floor(Math.log(astep)/Math.log(2.0)) + 1.0) * Math.log(2.0));
	}
	
	
	public static final double discretizeCoord(double a, double step)
	{
		// Rounds toward negative infinity: -3 with step 2 gives floor(-1.5) = -2, so -4.
		return Math.floor(a / step) * step;
	}
	

	@Override
	public void reset()
	{
		// Starting one step below ymin makes the first strip span ymin - ystep to ymin; with ymin
		// 0, ymax 4 and step 2, strips start at -2, 0, 2 and 4.
		cur_y = ymin - ystep;
	}
	
	
	@Override
	public int nextVertices(DoublePointBuffer buffer)
	{
		if (cur_y > ymax)
			return TYPE_END;
		// The +1 includes the column at xmax, e.g. 0..8 with step 2 gives columns 0, 2, 4, 6, 8.
		int	step_num = (int)((xmax - xmin) / xstep) + 1;
		buffer.setSize(step_num * 2);
		
		double x_data[] = buffer.x;
		double y_data[] = buffer.y;
		double cur_x = xmin;

		for (int i=0 ; i<step_num ; i++)
		{
			x_data[i*2] = cur_x;
			y_data[i*2] = cur_y;
			x_data[i*2+1] = cur_x;
			y_data[i*2+1] = cur_y + ystep;

			cur_x += xstep;
		}
		
		cur_y += ystep;
		return TYPE_STRIP;
	}
}
