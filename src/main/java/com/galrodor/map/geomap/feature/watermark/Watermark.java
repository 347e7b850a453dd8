package com.galrodor.map.geomap.feature.watermark;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;

/**
 * Detects watermark points in the geometry of a feature.
 *
 * For each run of 5 consecutive points, the middle point is recomputed
 * from the 4 other points and a smooth factor. When the computed point
 * matches the real middle point (or is very close to it), the point is
 * counted as a watermark point.
 */
public class Watermark
{
	// to determine if it can be a WATERMARK :
	//    WATERMARK_PERCENTAGE % of the n-5 points must have their
	//    computed & cubic middle points ~= true point position...

	private static final double WATERMARK_PERCENTAGE = 10.0;

	/**
	 * Weight used to extrapolate the middle point away from the average of the four neighbours.
	 */
	private static final double SMOOTH_FACTOR = 0.31830988614222805;

	/**
	 * A recomputed point within this distance of the real middle point counts as a watermark
	 * point.
	 */
	private static final double WATERMARK_CHECK_DIFF = 1e-06;

	/**
	 * These buffers are reused on every call, so one instance must not be shared by concurrent
	 * callers.
	 */
	DoubleGeometry geometry = new DoubleGeometry();
	DoublePoint p = new DoublePoint();

	// -------------------------------------------------------------------------------------
	// GENERAL FUNCTION

	private final int getMinimalWatermarkPointNum(int point_num)
	{
		// Example: 25 points gives (20*10)/100+1 = 3, and 30 points gives 3.5, which truncates to
		// 3. Five points need 1.
		return (int)(((point_num - 5)*WATERMARK_PERCENTAGE) / 100.0 + 1);
	}

	/**
	 * Example: for x = 0, 1, 3, 4 the step means are 0.5, 2 and 3.5, and mx03 = 2, so the result
	 * is 2. Evenly spaced collinear points therefore match their middle exactly.
	 */
	private final void computeWatermarkPoint(DoublePointBuffer points,
											int index0, int index1, int index2, int index3,
											DoublePoint result)
	{
		double x[] = points.x;
		double y[] = points.y;

		// 1. compute the first average points for each group
		double mx01 = (x[index0]+x[index1])/2;
		double my01 = (y[index0]+y[index1])/2;

		double mx12 = (x[index1]+x[index2])/2;
		double my12 = (y[index1]+y[index2])/2;

		double mx23 = (x[index2]+x[index3])/2;
		double my23 = (y[index2]+y[index3])/2;

		// 2. recompute an average group
		double mx03 = (mx01 +mx23)/2;
		double my03 = (my01 +my23)/2;

		// 3. apply the smooth factor:
		result.x = mx12 + SMOOTH_FACTOR*(mx12 - mx03);
		result.y = my12 + SMOOTH_FACTOR*(my12 - my03);
	}

	// -------------------------------------------------------------------------------------
	// COUNT NUMBER OF WATERMARK POINTS

	protected int countWatermarkPoints(DoublePointBuffer points, int base, int last)
	{
		int counter = 0;

Debug.output("check ["+base+","+last+"]");

		// Each window of five points lies fully inside [base, last), giving num-4 windows. Index
		// i+2 is the tested middle point and is excluded from the computation.
		for (int i=base;i+4<last;i++)
		{
			computeWatermarkPoint(points, i,i+1, i+3,i+4, p);

			double opx = points.x[i+2];
			double opy = points.y[i+2];

			double dx = p.x - points.x[i+2];
			double dy = p.y - points.y[i+2];
			double diff = Math.sqrt(dx*dx + dy*dy);

			if (last-base==5)
			{
				Debug.output("  check "+opx+","+opy+" <-> "+p.x+","+p.y+" --> "+diff);
			}

			if (diff<WATERMARK_CHECK_DIFF)
				counter++;
		}

		return counter;
	}

	// -------------------------------------------------------------------------------------
	// CHECK IF THE SHAPE HAS ANY WATERMARK

	/**
	 * return
	 *   -1 if the shape cannot be checked
	 *	  0 if the shape is CORRECT
	 *   1 if the shape has some watermark
	 */
	protected int checkWatermark(DoublePointBuffer points, int base, int last)
	{
		int num  = last - base;
		if (num<5)
		{
			// too small to check
			return -1;
		}

		// count number of WATERMARK POINTS
		int watermark_points = countWatermarkPoints(points, base, last);

		// so...
		int should_be = getMinimalWatermarkPointNum(num);

		// num is at least 5 here, so the percentage never divides by zero.
		System.out.println("found "+watermark_points+" watermark points in "+num+" points ("+((watermark_points*100)/num)+"%)");

		// 3. return the test result
		return (watermark_points<should_be)?0:1;
	}

	// -------------------------------------------------------------------------------------
	// CHECK WHETHER A FEATURE IS CORRECT

	/**
	 * return -1 = not sure / cannot determine
	 * return 0  = not broken
	 * return 1  = surely broken
	 */
	public int checkWatermark(Feature feature)
	{
		feature.shape.getGeometry(geometry);
		if (geometry.size<1) return -1;
		int type = geometry.types[0];

		// check primitive per primitive
		int valid_primitive = 0;
		int broken_count = 0;

		// nextPrimitive is called from base+1 so each pass moves forward.
		for (int primitive_base=0,primitive_end=0;
			primitive_base<geometry.size;
			primitive_base=primitive_end)
		{
			primitive_end = geometry.nextPrimitive(primitive_base+1);

			// only geometry types 2, 3 and 4 are checked
			if (type==2 ||
				type==3 ||
				type==4)
			{
				int b = checkWatermark(geometry, primitive_base, primitive_end);

				if (b>=0)
				{
					if (b>0)
						broken_count++;

					valid_primitive++;
				}
			}
		}

		// return the best status
		return (valid_primitive==0)?-1:((broken_count>0)?1:0);
	}
}
