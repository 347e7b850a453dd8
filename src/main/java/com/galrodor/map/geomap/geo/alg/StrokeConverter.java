/*
 * Turns line geometry into filled outline areas of a set width, for drawing strokes. The setters
 * store width, join, cap and arc step as state that every later convert call reads. convert walks
 * the source primitives and passes each line range to convertLine. That method either traces one
 * closed outline by walking the line's left offset forward and then backward (addLeft), or, with
 * no-overlap enabled, emits one separate area per segment (convertLineMulti). Both paths call
 * addRoundJoin for round caps and joins, using the rotation matrix built by setRoundStepNum.
 */
package com.galrodor.map.geomap.geo.alg;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePointBuffer;

public class StrokeConverter
{
	////////////////////////////////////////////////////////////////////////////////
	public final static int CAP_BUTT = 0;
	public final static int CAP_ROUND = 1;
	
	public final static int JOIN_BEVEL = 0;
	public final static int JOIN_ROUND = 1;
	
	////////////////////////////////////////////////////////////////////////////////
	private final static double EPS = 1e-100;
	
	////////////////////////////////////////////////////////////////////////////////
	DoublePointBuffer source = null;
	DoublePointBuffer target = null;
	
	double width = 0;
	/**
	 * Half the width: the distance each outline edge is offset from the line on either side, so
	 * width 4 gives offsets of 2.
	 */
	double extent = 0;
	int join_style = 0;
	int cap_style = 0;
	double step_angle = 0;

	boolean no_overlap = false;
	boolean stroke_areas = false;
	
	/**
	 * Rotation matrix for one arc step, filled by setRoundStepNum and applied repeatedly in
	 * addRoundJoin.
	 */
	double rot11 = 0;
	double rot12 = 0;
	double rot21 = 0;
	double rot22 = 0;
	
	////////////////////////////////////////////////////////////////////////////////
	public
	StrokeConverter()
	{
		// Defaults are width 1 (extent 0.5), bevel joins and 20 arc steps; cap_style keeps its
		// field value 0, which is CAP_BUTT.
		setStrokeWidth(1);
		setJoinStyle(JOIN_BEVEL);
		setRoundStepNum(20);
	}
	
	public final void
	enableNoOverlap(boolean enable_it)
	{
		no_overlap = enable_it;
	}
	
	public final void
	setStrokeWidth(double width)
	{
		this.width = width;
		extent = width/2;
	}
	
	public final void
	setJoinStyle(int join_style)
	{
		this.join_style = join_style;
	}
	
	public final void
	setCapStyle(int cap_style)
	{
		this.cap_style = cap_style;
	}
	
	public final void
	setRoundStepNum(int step_num)
	{
		// Example: step_num 20 gives step -π/10 (-18°), so rot11 ≈ 0.951 and rot21 ≈ -0.309, and
		// each use of the matrix turns a vector by 18° in the negative angle direction.
		double step = -2 * Math.PI / (double) step_num;
		rot11 = Math.cos(step);
		rot21 = Math.sin(step);
		rot12 = -rot21;
		rot22 = rot11;
	}
	
	public final void
	convert(DoubleGeometry src, DoubleGeometry trg)
	{
		trg.clear();
		int i = 0;
		while(i < src.size)
		{
			// The returned index is used both as the exclusive end of this primitive and as the
			// start of the next loop pass.
			int i2 = src.nextPrimitive(i+1);
			// Only line primitives are stroked; primitives of any other type add nothing to trg.
			switch(src.types[i])
			{
				// Line string
				case DoubleGeometry.TYPE_LINE:
					convertLine(src, i, i2, trg);
					break;
			}
			i = i2;
		}
		
	}
	
	public final void
	convert(
			DoubleGeometry src,
			int startIndex,
			int endIndex,
			DoubleGeometry trg)
	{
		// trg is cleared first, so output from earlier calls is lost; endIndex is exclusive.
		trg.clear();
		convertLine(src, startIndex, endIndex, trg);
		
	}
	
	////////////////////////////////////////////////////////////////////////////////
	private final void
	convertLine(DoubleGeometry src, int start, int end, DoubleGeometry trg)
	{
		if(no_overlap)
		{
			convertLineMulti(src, start, end, trg);
		}else
		{
			convertLineSingle(src, start, end, trg);
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	private final void
	convertLineSingle(DoubleGeometry src, int start, int end, DoubleGeometry trg)
	{
		// The forward pass emits the left offset at each vertex except the last. The reverse pass
		// walks from end-1 down to start, begins at the last vertex with its cap, and emits the
		// other side, which closes the outline.
		int prev_size = trg.size;
		addLeft(src, start, end, trg);
		addLeft(src, end-1, start-1, trg);
		// The first added vertex is retyped to TYPE_AREA only when points were actually added, so
		// the outline starts a new area.
		if(trg.size > prev_size)
		{
			// Mark area
			trg.types[prev_size] = DoubleGeometry.TYPE_AREA;
		}
	}
	
	private final void
	addRoundJoin(double x, double y, double nx1, double ny1, double nx2, double ny2, DoubleGeometry trg)
	{
		// Starting from normal n1, the loop turns by one step at a time toward n2 and emits points
		// at extent around (x,y); neither n1 nor n2 itself is emitted, so callers add those
		// points. Start cap example with 20 steps, going from -n to n: the angle to n2 runs 162°,
		// 144° … 0°, then -18° ends the loop, giving about ten points.
		double sx = nx1;
		double sy = ny1;
		
		norm_loop:
		while(true)
		{
			// Rotate the normal by one step
			double nx = rot11 * sx + rot12 * sy;
			double ny = rot21 * sx + rot22 * sy;
			
			// Stop once the rotated normal has passed the end normal (cross product)
			if(nx2 * ny - ny2 * nx < -EPS) break norm_loop;
			trg.addLinearCurve(x + extent * nx, y + extent * ny);
			sx = nx;
			sy = ny;

		}
	}

	private final void
	addLeft(DoubleGeometry src, int start, int end, DoubleGeometry trg)
	{
		if(Math.abs(end-start) < 2) return; // Need at least two points to form a line
		
		double[] src_x_data = src.x;
		double[] src_y_data = src.y;
		
		double dx1 = 0;
		double dy1 = 0;
		double dx2 = 0;
		double dy2 = 0;
		
		boolean first_point = true;
		
		int iter = start;
		int endm1;

		// endm1 is the last vertex used as a segment start; the loop pairs iter with its neighbour
		// toward end, so index end itself is never read.
		if(start < end)
		{
			endm1 = end-1;
		}else
		{
			endm1 = end+1;
		}
		
		while(iter != endm1)
		{
			int iter2;
			
			if(start < end)
			{
				iter2 = iter + 1;
			}else
			{
				iter2 = iter - 1;
			}

			
			double x1 = src_x_data[iter];
			double y1 = src_y_data[iter];
			
			double x2 = src_x_data[iter2];
			double y2 = src_y_data[iter2];

			// Perpendicular vector
			double dx = -y2 + y1;
			// (dx,dy) is the segment direction turned +90°, the left-hand normal: +extent offsets
			// to the left and -extent to the right.
			double dy =  x2 - x1;
			
			double len = Math.sqrt(dx * dx + dy * dy);
			
			// A zero-length segment has no normal, so it is skipped without touching dx1 or dx2,
			// and the join is then computed between the non-degenerate segments on either side.
			if(len == 0)
			{
				// Skip
				iter += (start < end ? 1 : -1);
				continue;
			}
			
			// dx1/dy1 keep the previous segment's unit normal for the join test below; on the
			// first segment they are unused.
			dx1 = dx2;
			dy1 = dy2;
			
			dx2 = dx / len;
			dy2 = dy / len;

			if(first_point)
			{
				first_point = false;
				
				// Starting on the right side lets an optional round cap sweep behind the start
				// point over to the left side.
				trg.addLinearCurve(x1 - extent * dx2, y1 - extent * dy2);
				
				if(cap_style == CAP_ROUND)
				{
					// Add start cap
					addRoundJoin(x1, y1, -dx2, -dy2, dx2, dy2, trg);
				}
				
				trg.addLinearCurve(x1 + extent * dx2, y1 + extent * dy2);
			}else
			{
				// Cross product of the two unit normals, which is the sine of the turn angle:
				// positive for a left turn, where the left offset is on the inside, and negative
				// for a right turn. When it lies within plus or minus EPS, no point is added at
				// this vertex.
				double det = dx1 * dy2 - dy1 * dx2;
				if(det > EPS)
				{
					// Inner bend
					trg.addLinearCurve(x1 + extent * dx1, y1 + extent * dy1);
					// Both offset points are added without a join, so the offset edges cross near
					// the vertex and that small overlap stays in the outline.
					trg.addLinearCurve(x1 + extent * dx2, y1 + extent * dy2);
				}else
				if(det < -EPS)
				{
					// Outer bend
					trg.addLinearCurve(x1 + extent * dx1, y1 + extent * dy1);
					
					if(join_style == JOIN_ROUND)
					{
						// Add round join
						addRoundJoin(x1, y1, dx1, dy1, dx2, dy2, trg);
					}
					
					// With JOIN_BEVEL, the straight edge between the two offset points forms the
					// bevel.
					trg.addLinearCurve(x1 + extent * dx2, y1 + extent * dy2);
				}
			}
			
			iter += (start < end ? 1 : -1);
		}
	}

	private final void
	convertLineMulti(DoubleGeometry src, int start, int end, DoubleGeometry trg)
	{
		if(Math.abs(end-start) < 2) return; // Need at least two points to form a line
		
		double[] src_x_data = src.x;
		double[] src_y_data = src.y;
		
		double dx = 10;
		double dy = 0;
		double dx1 = 0;
		double dy1 = 0;
		// 10 marks that no segment has been processed yet
		double dx2 = 10;
		double dy2 = 0;
		
		double x1 = src_x_data[start];
		double y1 = src_y_data[start];
		
		double x2 = 0;
		double y2 = 0;
		
		int iter = start + 1;
		outer_while:
		while(iter != end)
		{
			x2 = src_x_data[iter];
			y2 = src_y_data[iter];
		
			// Perpendicular vector
			dx = -y2 + y1;
			dy =  x2 - x1;
			
			double len = Math.sqrt(dx * dx + dy * dy);
			
			if(len == 0)
			{
				// Skip
				iter++;
				continue outer_while;
			}
			
			dx1 = dx2;
			dy1 = dy2;
			
			dx2 = dx / len;
			dy2 = dy / len;

			// Between the segments
			trg.newArea(x1 - extent * dx2, y1 - extent * dy2);
			
			// Unit normal components lie within [-1,1], so a dx1 still equal to 10 marks the first
			// non-zero segment, which gets the start cap instead of a join.
			if(dx1 == 10)
			{
				if(cap_style == CAP_ROUND)
				{
					addRoundJoin(x1, y1, -dx2, -dy2, dx2, dy2, trg);
				}
			}else
			{
				// Each segment's area also covers the wedge on the outer side of the turn at its
				// start vertex. For a left turn (det > 0) that is the right side, from -d2 back to
				// -d1; for a right turn it is the left side, from d1 to d2.
				double det = dx1 * dy2 - dy1 * dx2;
				if(det > EPS)
				{
					// Inner bend
					if(join_style == JOIN_ROUND)
					{
						// Add round join
						addRoundJoin(x1, y1, -dx2, -dy2, -dx1, -dy1, trg);
					}
					trg.addLinearCurve(x1 - extent * dx1, y1 - extent * dy1);
				}else
				if(det < -EPS)
				{
					// Outer bend
					trg.addLinearCurve(x1 + extent * dx1, y1 + extent * dy1);
					
					if(join_style == JOIN_ROUND)
					{
						// Add round join
						addRoundJoin(x1, y1, dx1, dy1, dx2, dy2, trg);
					}
				}
			}
			
			// The area's point order is: right at x1 (the newArea point), the optional wedge, left
			// at x1, left at x2, right at x2.
			trg.addLinearCurve(x1 + extent * dx2, y1 + extent * dy2);
			trg.addLinearCurve(x2 + extent * dx2, y2 + extent * dy2);
			trg.addLinearCurve(x2 - extent * dx2, y2 - extent * dy2);
			
			x1 = x2;
			y1 = y2;
			
			iter++;
			
		}
			
		if(cap_style == CAP_ROUND)
		{
			// The loop runs at most once and acts as an if: it needs at least one drawn segment
			// (dx2 != 10) and a point to remove. The right end point is removed so that the arc
			// from d2 to -d2 around the last vertex falls between the left and right end points;
			// the point is then re-added.
			while(trg.size > 1 && dx2 != 10)
			{
				// Remove last point
				trg.removePoint(trg.size-1);
				
				// Add round join
				addRoundJoin(x2, y2, dx2, dy2, -dx2, -dy2, trg);
				
				// Add last point
				trg.addLinearCurve(x2 - extent * dx2, y2 - extent * dy2);
				
				break;
			}
		}
	}
	
}
