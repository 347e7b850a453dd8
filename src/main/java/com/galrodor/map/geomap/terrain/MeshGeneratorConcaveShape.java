/*
 * Fills a closed outline with horizontal quad strips on a power-of-two grid. init turns the points
 * into edges and snaps the bounding box to that grid. Each nextVertices call has findNextScanline
 * move cur_y up to the first row that computeScanline accepts, then emits that row's span as
 * bottom/top vertex pairs. cur_y is the only state carried between calls, and reset puts it back
 * at ymin.
 */
package com.galrodor.map.geomap.terrain;

import com.galrodor.map.geomap.geo.DoublePointBuffer;

/**
 *	This class scans a concave shape and generates vertices for
 *	successive horizontal quad strips.
 */
public class MeshGeneratorConcaveShape implements MeshGenerator
{
	double step;
	double cur_y;
	double scan_begin, scan_end;
	double xmin, ymin;
	double xmax, ymax;
	
	ConcaveVertex		vertices[] = null;
	
	
	public MeshGeneratorConcaveShape()
	{
	}
	
	
	public MeshGeneratorConcaveShape(DoublePointBuffer buffer, double astep)
	{
		init(buffer, astep);
	}
	
	
	public void init(DoublePointBuffer buffer, double astep)
	{
		int		len = buffer.size;
		double	p[][] = new double[2][];
		
		p[0] = buffer.x;
		p[1] = buffer.y;
		
		vertices = new ConcaveVertex[buffer.size];
		xmin = Double.MAX_VALUE;
		xmax = -Double.MAX_VALUE;
		ymin = Double.MAX_VALUE;
		ymax = -Double.MAX_VALUE;
		
		for (int i=0 ; i<len ; i++)
		{
			// The last point wraps to index 0, so the outline is closed; with three points, vertex
			// 2 stores the edge back to point 0.
			int	next = i==len-1 ? 0 : i+1;
			
			ConcaveVertex	v = new ConcaveVertex();
			v.x = p[0][i];
			v.y = p[1][i];
			v.dx = p[0][next] - p[0][i];
			v.dy = p[1][next] - p[1][i];

			vertices[i] = v;
			if (v.x < xmin)	xmin = v.x;
			if (v.x > xmax)	xmax = v.x;
			if (v.y < ymin)	ymin = v.y;
			if (v.y > ymax)	ymax = v.y;
		}

		step = MeshGeneratorRect.discretizeStep(astep);
		xmin = MeshGeneratorRect.discretizeCoord(xmin, step);
		xmax = MeshGeneratorRect.discretizeCoord(xmax, step);
		ymin = MeshGeneratorRect.discretizeCoord(ymin, step);
		ymax = MeshGeneratorRect.discretizeCoord(ymax, step);
		reset();
	}
	
	
	protected boolean computeScanline()
	{
		scan_begin = xmin;
		scan_end   = xmax;
		int i;

		for (i=0 ; i<vertices.length ; i++)
		{
			ConcaveVertex	v = vertices[i];
			// A horizontal edge running right below the row, or running left above it, stops the
			// loop early, and the row is rejected.
			if (v.dy==0.0 && (v.dx>0.0 && v.y<cur_y || v.dx<0.0 && v.y>cur_y))
				break;
				
			// Rising edges push the span start right and falling edges pull its end left; e.g.
			// edge (0,0)->(4,8) at cur_y 2 gives fac 0.25 and x 1.
			if (v.dy > 0.0)
			{
				double	fac = (cur_y - v.y) / v.dy;
				double	candidate = v.x + v.dx * fac;
				if (candidate > scan_begin)
					scan_begin = candidate;
			}
			if (v.dy < 0.0)
			{
				double	fac = (cur_y - v.y) / v.dy;
				double	candidate = v.x + v.dx * fac;
				if (candidate < scan_end)
					scan_end = candidate;
			}
		}

		if (i < vertices.length)
			return false;

		// Both ends snap down to the grid, so a span narrower than one step can collapse to begin
		// == end and be rejected.
		scan_begin = MeshGeneratorRect.discretizeCoord(scan_begin, step);
		scan_end   = MeshGeneratorRect.discretizeCoord(scan_end, step);
				
		return !(scan_begin >= scan_end);
	}
	
	
	protected boolean findNextScanline()
	{
		while (cur_y <= ymax)
		{
			if (computeScanline())
				break;
				
			cur_y += step;
		}

		return cur_y <= ymax;
	}
	
	
	@Override
	public int nextVertices(DoublePointBuffer buffer)
	{	
		if (cur_y > ymax)
			return TYPE_END;
		if (findNextScanline())
		{
			// Columns include both ends: begin 0, end 8 and step 2 give 5 columns and 10 vertices,
			// each a bottom vertex at cur_y followed by a top one.
			int	step_num = (int)((scan_end - scan_begin) / step + 1.0);
			buffer.setSize(step_num * 2);
			
			double x_data[] = buffer.x;
			double y_data[] = buffer.y;
			double cur_x = scan_begin;

			for (int i=0 ; i<step_num ; i++)
			{
				x_data[i*2] = cur_x;
				y_data[i*2] = cur_y;
				x_data[i*2+1] = cur_x;
				y_data[i*2+1] = cur_y + step;

				cur_x += step;
			}
			
			cur_y += step;
			return TYPE_STRIP;
		}
		else
			return TYPE_END;
	}
	
	
	@Override
	public void reset()
	{
		cur_y = ymin;
	}
}
