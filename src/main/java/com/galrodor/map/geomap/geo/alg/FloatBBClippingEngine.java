package com.galrodor.map.geomap.geo.alg;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.FloatGeometry;

/**
 * Rectangle clipping engine.
 * This engine can be used multiple times, setting everytime a new clipping rectangle.
 *
 * Clipping an area temporarily modifies the source geometry, so it is important not to use the same geometry as input and output.
 */
public class FloatBBClippingEngine
{
	public static final int	ZONE_NONE	= -1;
	public static final int	ZONE_BB		= 0;
	public static final int	ZONE_TOP	= 1;
	public static final int	ZONE_BOTTOM	= 2;
	public static final int	ZONE_LEFT	= 3;
	public static final int	ZONE_RIGHT	= 4;

	// Working variables
	protected FloatGeometry source				= null;
	protected int           source_index        = 0;
	protected int           source_start_index  = 0;
	protected int           source_end_index    = 0;

	/**
	 * Clipping rectangle
	 */
	protected float minX				= 0;
	/**
	 * Clipping rectangle
	 */
	protected float maxX				= 0;
	/**
	 * Clipping rectangle
	 */
	protected float minY				= 0;
	/**
	 * Clipping rectangle
	 */
	protected float maxY				= 0;

	/**
	 * Define the clipping rectangle to be applied by this engine.
	 */
	public final synchronized void setClippingRect(float x, float y, float dx, float dy)
	{
		this.minX = x;
		this.minY = y;
		// dx and dy are width and height. For example, (10, 20, 5, 5) clips to x 10..15 and y
		// 20..25. With a negative dx or dy, no point passes the inclusion test.
		this.maxX = x + dx;
		this.maxY = y + dy;
	}
	public final synchronized void setClippingRect(BoundingBox bb)
	{
		// Coordinates are narrowed to float here.
		setClippingRect((float)bb.x, (float)bb.y, (float)bb.dx, (float)bb.dy);
	}

	/**
	 * Clip the given geometry and store the resulting geometry.
	 */
	public final void clip(FloatGeometry source, FloatGeometry target)
	{
		// Enlarge the destination buffer to hold the clipped result
		target.ensureCapacity(source.size * 4);
		// clipLine and clipArea write into target.x, target.y and target.types directly without
		// growing them, so the capacity has to be reserved before they run.
		target.size = 0; // Reset the result buffer, so that we resume from the start.

		// Get all the geometric parts
		this.source = source;
		this.source_index  = 0;
		int source_size = source.size;
		float[] source_x = source.x;
		float[] source_y = source.y;

		// Each handler must move source_index past its whole geometry, or this loop never ends.
		while(source_index < source_size)
		{
			byte type = source.types[source_index];
			switch(type)
			{
			case FloatGeometry.TYPE_POINT: // point
				float x = source_x[source_index];
				float y = source_y[source_index];
				source_index++;

				// Borders are inclusive, so points on the edge are kept.
				if(x >= minX && y >= minY && x <= maxX && y <= maxY)
					target.newPoint(x, y);
				break;

			case FloatGeometry.TYPE_LINE: // line start
				clipLine(target);
				break;

			case FloatGeometry.TYPE_AREA: // area start, followed by its parts
				boolean area_added = clipArea(target, false);
				// If the outer area clipped to nothing, the next part is emitted as a new area
				// (type 3), so a part is never attached to an area that is absent from the target.
				while(source_index < source_size && source.types[source_index] == FloatGeometry.TYPE_AREA_PART) {
					if(area_added)
						clipArea(target, true);
					else
						area_added = clipArea(target, false);
				}
				break;

			default:
				// Any other type, including a type 4 or 5 with no start before it, is skipped one
				// entry at a time.
				source_index++;
			}
		}
	}

	/**
	 * Clips the line starting at source_index. Its vertices are the start and all following type 5
	 * entries. Only the parts inside the rectangle are appended, each beginning with type 2.
	 */
	protected final void clipLine(FloatGeometry target)
	{
		// Skip continuation
		int source_size = source.size;
		int start_index = source_index;
		// end_index is exclusive, meaning it is the first index after the run of type 5 vertices.
		int end_index = start_index+1;
		byte[] source_types = source.types;
		while(end_index < source_size && source_types[end_index] == FloatGeometry.TYPE_COORD)
			end_index++;

		// Grab the context: geometry and its range
		int index = start_index;
		float[] source_x = source.x;
		float[] source_y = source.y;
		int insert_index = target.size;
		float[] target_x = target.x;
		float[] target_y = target.y;
		byte[] target_types = target.types;

		// Grab the context: clipping rectangle
		float min_x = this.minX;
		float min_y = this.minY;
		float max_x = this.maxX;
		float max_y = this.maxY;

		// Read first point data.
		float cur_x = source_x[index];
		float cur_y = source_y[index];

		// Treat each point until the end of the line
		while(true)
		{
			// First skip the succession of points that are on the same outer side of the clipping rectangle.
			if(cur_x < min_x) // out on the left
			{
				// Move to the first vertex that is no longer on the left.
				index++;
				// Only x is tested, so a vertex that is also above or below still counts as left.
				// Its y is handled once the edge reaches the border.
				while(index != end_index && source_x[index] < min_x) // fast loop
					index++;
				// If we reach the end, we will stay in this mode
				if(index == end_index)
					break;

				// Coordinates of the last vertex on the left
				float last_x = source_x[index-1];
				float last_y = source_y[index-1];

				// Coordinates of the first vertex no longer on the left (ie the one that broke the loop)
				cur_x = source_x[index];
				cur_y = source_y[index];

				// Compute intersection with left border of the clip rectangle. Ie (min_x,something)
				cur_y = ((min_x - cur_x) * last_y + (last_x - min_x) * cur_y) / (last_x - cur_x);
				cur_x = min_x;

				// Rewind the index so that the intersection point is treated as the current vertex
				index--;
			}
			else if(cur_x > max_x) // out on the right
			{
				index++;
				while(index != end_index && source_x[index] > max_x) // fast loop
					index++;
				// All remaining vertices are on this side, so the tail of the line produces
				// nothing.
				if(index == end_index)
					break;

				float last_x = source_x[index-1];
				float last_y = source_y[index-1];
				cur_x = source_x[index];
				cur_y = source_y[index];

				cur_y = ((cur_x - max_x) * last_y + (max_x - last_x) * cur_y) / (cur_x - last_x);
				cur_x = max_x;

				// The rewind makes the intersection the current point while index sits on the
				// previous vertex, so the next index++ returns to the real vertex.
				index--;

			}
			else if(cur_y < min_y) // out on the top
			{
				index++;
				while(index != end_index && source_y[index] < min_y) // fast loop
					index++;
				// Reach the end, we will stay in this mode.
				if(index == end_index)
					break;

				float last_x = source_x[index-1];
				float last_y = source_y[index-1];
				cur_x = source_x[index];
				cur_y = source_y[index];

				cur_x = ((min_y - cur_y) * last_x + (last_y - min_y) * cur_x) / (last_y - cur_y);
				cur_y = min_y;

				index--;

			}
			else if(cur_y > max_y) // out on the bottom
			{
				index++;
				while(index != end_index && source_y[index] > max_y) // fast loop
					index++;
				// Reach the end, we will stay in this mode.
				if(index == end_index)
					break;

				float last_x = source_x[index-1];
				float last_y = source_y[index-1];
				cur_x = source_x[index];
				cur_y = source_y[index];

				cur_x = ((cur_y - max_y) * last_x + (max_y - last_y) * cur_x) / (cur_y - last_y);
				cur_y = max_y;

				index--;

			}
			// We are inside the clipping rectangle here
			else
			{
				// Store the first point as the start of a new line
				target_x[insert_index] = cur_x;
				target_y[insert_index] = cur_y;
				// Each re-entry starts a new target line, so a source line that crosses the
				// rectangle several times yields several lines.
				target_types[insert_index] = FloatGeometry.TYPE_LINE;
				insert_index++;

				// Store all the following points that are inside the clipping rectangle
				index++;
				while(index != end_index)
				{
					// Only store the points inside the clipping rectangle.
					cur_x = source_x[index];
					cur_y = source_y[index];
					// The first outside vertex ends the run, and index stays on it.
					if(cur_x > max_x || cur_x < min_x || cur_y > max_y || cur_y < min_y)
						break;

					target_x[insert_index] = cur_x;
					target_y[insert_index] = cur_y;
					target_types[insert_index] = FloatGeometry.TYPE_COORD;
					insert_index++;
					index++;
				}
				if(index == end_index)
					break;

				// The last stored point is inside, so the exit intersection lies on this segment.
				float last_x = target_x[insert_index-1];
				float last_y = target_y[insert_index-1];

				// Compute intersection for the first out vertex of the series.
				if(cur_x < min_x)
				{
					// Compute intersection with left border of the clip rectangle. Ie (min_x,something)
					cur_y = ((min_x - cur_x) * last_y + (last_x - min_x) * cur_y) / (last_x - cur_x);
					cur_x = min_x;
				}
				// These tests are not else-if. A vertex beyond a corner is first clipped in x, and
				// if the result is still outside in y it is clipped again.
				if(cur_x > max_x)
				{
					// Compute intersection with right border of the clip rectangle. Ie (max_x,something)
					cur_y = ((cur_x - max_x) * last_y + (max_x - last_x) * cur_y) / (cur_x - last_x);
					cur_x = max_x;
				}
				if(cur_y < min_y)
				{
					// Compute intersection with top border of the clip rectangle. Ie (something,min_y)
					cur_x = ((min_y - cur_y) * last_x + (last_y - min_y) * cur_x) / (last_y - cur_y);
					cur_y = min_y;
				}
				if(cur_y > max_y)
				{
					// Compute intersection with bottom border of the clip rectangle. Ie (something,max_y)
					cur_x = ((cur_y - max_y) * last_x + (max_y - last_y) * cur_x) / (cur_y - last_y);
					cur_y = max_y;
				}

				target_x[insert_index] = cur_x;
				target_y[insert_index] = cur_y;
				target_types[insert_index] = FloatGeometry.TYPE_COORD;
				insert_index++;

				// The outside vertex is reloaded and index is not advanced, so the side branch of
				// the outer loop steps past it with its own index++.
				cur_x = source_x[index];
				cur_y = source_y[index];
			}
		}

		// Remember it for the next clipping
		source_start_index = end_index;
		// clip resumes at the next geometry.
		source_index = end_index;
		target.size = insert_index;
	}

	/**
	 * @param target
	 * @param is_part if true, the clipped area is stored as a part of the previous area.
	 * @return true if there is actually something added to the target.
	 */
	protected final boolean clipArea(FloatGeometry target, final boolean is_part)
	{
		// Skip continuation
		int source_size = source.size;
		// Parts of an area (type 4) are handled by further calls from clip, one call for each
		// part.
		int start_index = source_index;
		int end_index = start_index+1;
		byte[] source_types = source.types;
		while(end_index < source_size && source_types[end_index] == FloatGeometry.TYPE_COORD)
			end_index++;

		// Grab the context: geometry and its range
		int index = start_index;
		float[] source_x = source.x;
		float[] source_y = source.y;

		// Close the polygon temporarily by writing its first point after its last one.
		// The overwritten point is remembered, so that it can be restored after clipping.
		boolean closed = false;
		float store_x = Float.MAX_VALUE;
		float store_y = Float.MAX_VALUE;
		// An area is not closed in its data when its first and last vertices differ, so the first
		// vertex is copied after the last one and the walk also clips the closing edge. This
		// writes into the source, which is why source and target must be different geometries.
		if(source_x[start_index] != source_x[end_index-1] || source_y[start_index] != source_y[end_index-1])
		{
			closed = true;
			// ensureCapacity may replace the coordinate arrays, so the local references are read
			// again.
			source.ensureCapacity(end_index+1);
			source_x = source.x;
			source_y = source.y;
			// When end_index is inside the data, that slot holds the first vertex of the next
			// geometry, so it is saved here and written back after clipping.
			if(source.size > end_index)
			{
				store_x = source_x[end_index];
				store_y = source_y[end_index];
			}
			source_x[end_index] = source_x[start_index];
			source_y[end_index] = source_y[start_index];
			end_index++;
		}

		// start_write marks where this area begins in the target.
		int start_write = target.size;
		int insert_index = start_write;
		float[] target_x = target.x;
		float[] target_y = target.y;
		byte[] target_types = target.types;

		// Grab the context: clipping rectangle
		float min_x = this.minX;
		float min_y = this.minY;
		float max_x = this.maxX;
		float max_y = this.maxY;

		// Read first point data.
		float cur_x = source_x[index];
		float cur_y = source_y[index];

		// If the first point lies in a corner zone, start the polygon with that corner.
		if(cur_x < min_x)
		{
			// A first vertex lying diagonally outside contributes the matching rectangle corner,
			// so the clipped outline keeps following the rectangle.
			if(cur_y < min_y) {target_x[insert_index] = min_x;target_y[insert_index] = min_y;insert_index++;target_types[insert_index-1] = FloatGeometry.TYPE_COORD;}
			else if(cur_y > max_y) {target_x[insert_index] = min_x;target_y[insert_index] = max_y;insert_index++;target_types[insert_index-1] = FloatGeometry.TYPE_COORD;}
		}
		else if(cur_x > max_x)
		{
			if(cur_y < min_y) {target_x[insert_index] = max_x;target_y[insert_index] = min_y;insert_index++;target_types[insert_index-1] = FloatGeometry.TYPE_COORD;}
			else if(cur_y > max_y) {target_x[insert_index] = max_x;target_y[insert_index] = max_y;insert_index++;target_types[insert_index-1] = FloatGeometry.TYPE_COORD;}
		}

		// Treat each point until the end of the polygon
		while(true)
		{
			// First skip the succession of points that are on the same outer side of the clipping rectangle.
			if(cur_x < min_x) // out on the left
			{
				// Move to the first vertex that is no longer on the left.
				index++;
				while(index != end_index && source_x[index] < min_x) // fast loop
					index++;
				// If we reach the end, we will stay in this mode
				if(index == end_index)
					break;

				// Coordinates of the last vertex on the left
				float last_x = source_x[index-1];
				float last_y = source_y[index-1];

				// Coordinates of the first vertex no longer on the left (ie the one that broke the loop)
				cur_x = source_x[index];
				cur_y = source_y[index];

				// Compute intersection with left border of the clip rectangle. Ie (min_x,something)
				cur_y = ((min_x - cur_x) * last_y + (last_x - min_x) * cur_y) / (last_x - cur_x);
				cur_x = min_x;

				// Fill in the polygon, including corner points.
				if(cur_y < min_y)
				{
					// The edge meets the border outside the rectangle's y range, so the polygon
					// follows the rectangle through that corner instead.
					target_x[insert_index] = min_x;
					target_y[insert_index] = min_y;
					insert_index++;
					target_types[insert_index-1] = FloatGeometry.TYPE_COORD;
				}
				else if(cur_y > max_y)
				{
					target_x[insert_index] = min_x;
					target_y[insert_index] = max_y;
					insert_index++;
					target_types[insert_index-1] = FloatGeometry.TYPE_COORD;
				}

				// Rewind the index so that the intersection point is treated as the current vertex
				index--;
			}
			else if(cur_x > max_x) // out on the right
			{
				index++;
				while(index != end_index && source_x[index] > max_x) // fast loop
					index++;
				if(index == end_index)
					break;

				float last_x = source_x[index-1];
				float last_y = source_y[index-1];
				cur_x = source_x[index];
				cur_y = source_y[index];

				cur_y = ((cur_x - max_x) * last_y + (max_x - last_x) * cur_y) / (cur_x - last_x);
				cur_x = max_x;

				if(cur_y < min_y)
				{
					target_x[insert_index] = max_x;
					target_y[insert_index] = min_y;
					insert_index++;
					target_types[insert_index-1] = FloatGeometry.TYPE_COORD;
				}
				else if(cur_y > max_y)
				{
					target_x[insert_index] = max_x;
					target_y[insert_index] = max_y;
					insert_index++;
					target_types[insert_index-1] = FloatGeometry.TYPE_COORD;
				}
				index--;
			}
			else if(cur_y < min_y) // out on the top
			{
				index++;
				while(index != end_index && source_y[index] < min_y) // fast loop
					index++;
				if(index == end_index)
					break;

				float last_x = source_x[index-1];
				float last_y = source_y[index-1];
				cur_x = source_x[index];
				cur_y = source_y[index];

				cur_x = ((min_y - cur_y) * last_x + (last_y - min_y) * cur_x) / (last_y - cur_y);
				cur_y = min_y;

				if(cur_x < min_x)
				{
					target_x[insert_index] = min_x;
					target_y[insert_index] = min_y;
					insert_index++;
					target_types[insert_index-1] = FloatGeometry.TYPE_COORD;
				}
				else if(cur_x > max_x)
				{
					target_x[insert_index] = max_x;
					target_y[insert_index] = min_y;
					insert_index++;
					target_types[insert_index-1] = FloatGeometry.TYPE_COORD;
				}

				index--;
			}
			else if(cur_y > max_y) // out on the bottom
			{
				index++;
				while(index != end_index && source_y[index] > max_y) // fast loop
					index++;
				if(index == end_index)
					break;

				float last_x = source_x[index-1];
				float last_y = source_y[index-1];
				cur_x = source_x[index];
				cur_y = source_y[index];

				cur_x = ((cur_y - max_y) * last_x + (max_y - last_y) * cur_x) / (cur_y - last_y);
				cur_y = max_y;

				if(cur_x < min_x)
				{
					target_x[insert_index] = min_x;
					target_y[insert_index] = max_y;
					insert_index++;
					target_types[insert_index-1] = FloatGeometry.TYPE_COORD;
				}
				else if(cur_x > max_x)
				{
					target_x[insert_index] = max_x;
					target_y[insert_index] = max_y;
					insert_index++;
					target_types[insert_index-1] = FloatGeometry.TYPE_COORD;
				}

				index--;
			}
			// We are inside the clipping rectangle here
			else
			{
				// Store the first point
				target_x[insert_index] = cur_x;
				target_y[insert_index] = cur_y;
				insert_index++;
				// Every point is written as a continuation (5). The first one is retyped once it
				// is known that something was written.
				target_types[insert_index-1] = FloatGeometry.TYPE_COORD;

				index++;
				while(index != end_index)
				{
					// Only store the points inside the clipping rectangle.
					cur_x = source_x[index];
					cur_y = source_y[index];
					if(cur_x > max_x || cur_x < min_x || cur_y > max_y || cur_y < min_y)
						break;

					target_x[insert_index] = cur_x;
					target_y[insert_index] = cur_y;
					insert_index++;
					target_types[insert_index-1] = FloatGeometry.TYPE_COORD;
					index++;
				}
				if(index == end_index)
					break;

				float last_x = target_x[insert_index-1];
				float last_y = target_y[insert_index-1];

				// Compute intersection for the first out vertex of the series.
				if(cur_x < min_x)
				{
					cur_y = ((min_x - cur_x) * last_y + (last_x - min_x) * cur_y) / (last_x - cur_x);
					cur_x = min_x;
				}
				if(cur_x > max_x)
				{
					cur_y = ((cur_x - max_x) * last_y + (max_x - last_x) * cur_y) / (cur_x - last_x);
					cur_x = max_x;
				}
				if(cur_y < min_y)
				{
					cur_x = ((min_y - cur_y) * last_x + (last_y - min_y) * cur_x) / (last_y - cur_y);
					cur_y = min_y;
				}
				if(cur_y > max_y)
				{
					cur_x = ((cur_y - max_y) * last_x + (max_y - last_y) * cur_x) / (cur_y - last_y);
					cur_y = max_y;
				}

				target_x[insert_index] = cur_x;
				target_y[insert_index] = cur_y;
				insert_index++;
				target_types[insert_index-1] = FloatGeometry.TYPE_COORD;

				// Fill in the corner point, before resuming.
				cur_x = source_x[index];
				cur_y = source_y[index];
				// If the vertex that left the rectangle lies in a corner zone, that corner is
				// added before the walk continues outside.
				if(cur_x < min_x)
				{
					if(cur_y < min_y) {target_x[insert_index] = min_x;target_y[insert_index] = min_y;insert_index++;target_types[insert_index-1] = FloatGeometry.TYPE_COORD;}
					else if(cur_y > max_y) {target_x[insert_index] = min_x;target_y[insert_index] = max_y;insert_index++;target_types[insert_index-1] = FloatGeometry.TYPE_COORD;}
				}
				else if(cur_x > max_x)
				{
					if(cur_y < min_y) {target_x[insert_index] = max_x;target_y[insert_index] = min_y;insert_index++;target_types[insert_index-1] = FloatGeometry.TYPE_COORD;}
					else if(cur_y > max_y) {target_x[insert_index] = max_x;target_y[insert_index] = max_y;insert_index++;target_types[insert_index-1] = FloatGeometry.TYPE_COORD;}
				}
			}
		}

		// Undo the temporary closing of the polygon
		if(closed)
		{
			// This restores the original end, so source_index lands on the next geometry and not
			// on the temporary closing vertex.
			end_index--;
			if(store_x != Float.MAX_VALUE)
			{
				source_x[end_index] = store_x;
				source_y[end_index] = store_y;
			}
		}

		// Remember it for the next clipping
		source_start_index = end_index;
		source_index = end_index;
		target.size = insert_index;
		// When nothing was written, this returns false and clip treats the next part as a new
		// area.
		if(target.size > start_write)
		{
			// Only the first written point marks the start. It becomes 3 for a new area or 4 for a
			// part of the previous one.
			target.types[start_write] = is_part ? FloatGeometry.TYPE_AREA_PART : FloatGeometry.TYPE_AREA;
			return true;
		}
		else
			return false;
	}
}
