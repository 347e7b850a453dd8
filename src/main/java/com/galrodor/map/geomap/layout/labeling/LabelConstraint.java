package com.galrodor.map.geomap.layout.labeling;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.render.RenderEngine;

/**
 * The restrictions defining wether a specific label can be placed or not.
 * 
 * 
 */
public class LabelConstraint
	{
	/** the minimum x coordinate of the constraint bounding box */
	protected double		min_x;

	/** the minimum y coordinate of the constraint bounding box */
	protected double		min_y;

	/** the maximum x coordinate of the constraint bounding box */
	protected double		max_x;

	/** the maximum y coordinate of the constraint bounding box */
	protected double		max_y;

	/** the parts list, four values per part in the order min x, min y, max x, max y */
	protected double	parts[]	= null;

	/** the number of parts in the parts list */
	protected int		parts_num;

	/** Do general initialization. */
	protected void init()
		{
		parts_num = 0;
		}
	
	/**
	 * Reset the constraints and set the size to 0. After calling this method, the parts are set as if no value was written to the list.
	 */
	public void reset()
		{
		parts_num = 0;
		}

	/**
	 * Add a constraint bounding box part to the list of parts.
	 * 
	 * @param x
	 *            the x coordinate of the part
	 * @param y
	 *            the y coordinate of the part
	 * @param dx
	 *            the width of the part
	 * @param dy
	 *            the height of the part
	 */
	public void addBBPart(double x, double y, double dx, double dy)
		{
		// Post-increment: index is the slot of the part being added, and parts_num already counts
		// it.
		final int index = (parts_num++) * 4;

		// dx and dy are reused as the max corner from here on.
		dx = x + dx;
		dy = y + dy;

		if(parts == null)
			{
			// The first allocation holds exactly one part.
			parts = new double[4];
			}
		else
			{
			if(parts.length <= index)
				{
				// One doubling is enough: the length is always a multiple of 4 and index grows by
				// 4 per call, so capacity goes 1, 2, 4 parts.
				int new_len = parts.length * 2;
				double new_parts[] = new double[new_len];
				System.arraycopy(parts, 0, new_parts, 0, parts.length);
				parts = new_parts;
				}
			}

		// The first part after reset or setBB replaces the overall box instead of growing it, so a
		// box set by setBB is discarded here.
		if(parts_num == 1)
			{
			min_x = x;
			min_y = y;
			max_x = dx;
			max_y = dy;
			}
		else
			{
			if(x < min_x) min_x = x;
			if(y < min_y) min_y = y;
			if(dx > max_x) max_x = dx;
			if(dy > max_y) max_y = dy;
			}

		final double[] myparts = parts;
		int end = index;
		myparts[end++] = x;
		myparts[end++] = y;
		myparts[end++] = dx;
		myparts[end++] = dy;
		}

	/**
	 * Set the bounding box of the constraint and remove all parts.
	 * 
	 * @param x
	 *            the x coordinate of the bounding box
	 * @param y
	 *            the y coordinate of the bounding box
	 * @param dx
	 *            the width of the bounding box
	 * @param dy
	 *            the height of the bounding box
	 */
	public void setBB(double x, double y, double dx, double dy)
		{
		// With no parts, the overall box alone is used by the intersection tests.
		parts_num = 0;

		min_x = x;
		min_y = y;
		max_x = x + dx;
		max_y = y + dy;
		}

	/** Set the bounding box */
	public void setBB(BoundingBox argBB)
		{
		setBB(argBB.x, argBB.y, argBB.dx, argBB.dy);
		}

	/**
	 * Wether this label intersects any of the parts of the provided label constraint.
	 */
	public final boolean intersectsConstraint(LabelConstraint constraint)
		{
		return intersectsExtension(constraint, 0.0);
		}

	/**
	 * Wether this label constraint intersects the constraint provided as a parameter (using the other's bounding boxes) extended by the lateral amount provided by a third parameter for checking against a line of label density.
	 */
	protected final boolean intersectsExtension(LabelConstraint constraint, double extension)
		{
		// test the total bounding boxes for intersection
		if(!intersectsBoundingBox(constraint.min_x - extension, constraint.min_y - extension, constraint.max_x + extension, constraint.max_y + extension))
			{
			return false;
			}

		// if the other label constraint has no parts, the bounding box tests above was enough
		if(constraint.parts_num == 0) return true;

		double[] c_parts = constraint.parts;
		int index = 0;
		for(int j = 0; j < constraint.parts_num; j++)
			{
			// Each of the other constraint's parts, widened by extension, is tested against this
			// box and this constraint's parts.
			if(intersectsBoundingBox(c_parts[index + 0] - extension, c_parts[index + 1] - extension, c_parts[index + 2] + extension, c_parts[index + 3] + extension))
				{
				return true;
				}
			index += 4;
			}

		return false;
		}

	/**
	 * Tell wether the given bounding box touches the bounding box of this constraint and any of the bounding boxes of this object's parts.
	 * 
	 * @param bb_min_x
	 *            the minimum x coordinate of the bounding box
	 * @param bb_min_y
	 *            the minimum y coordinate of the bounding box
	 * @param bb_max_x
	 *            the maximum x coordinate of the bounding box
	 * @param bb_max_y
	 *            the maximum y coordinate of the bounding box
	 */
	protected final boolean intersectsBoundingBox(double bb_min_x, double bb_min_y, double bb_max_x, double bb_max_y)
		{
		// check total bounding box
		if(bb_max_x < min_x || bb_max_y < min_y || bb_min_x > max_x || bb_min_y > max_y) return false;

		// no parts, check total bounding
		if(parts_num == 0) return true;

		double[] myparts = parts;
		int index = 0;
		for(int i = 0; i < parts_num; i++)
			{
			// The part test is inclusive like the box test above.
			if(bb_max_x >= myparts[index + 0] && bb_max_y >= myparts[index + 1] && bb_min_x <= myparts[index + 2] && bb_min_y <= myparts[index + 3])
				{
				return true;
				}
			index += 4;
			}

		return false;
		}

	/**
	 * Return wether or not this label constraint is completely inside the rectangle described by the other BoundingBox.
	 */
	public final boolean insideBoundingBox(BoundingBox bb)
		{
		// Only the overall box is checked, not the parts, and touching the border still counts as
		// inside.
		if(min_x < bb.x) return false;
		if(min_y < bb.y) return false;
		if(bb.x + bb.dx < max_x) return false;
		if(bb.y + bb.dy < max_y) return false;
		return true;
		}

	/**
	 * Call {@link #paintConstraint(RenderEngine, double, double)} without expansion.
	 */
	public void paintConstraint(RenderEngine engine)
		{
		paintConstraint(engine, 0, 0);
		}

	/**
	 * Paint the label constraint for debug painting.
	 * 
	 * @param engine
	 *            the render engine to use for painting
	 * @param ex
	 *            the distance by which the bounding box has to be increased/decreased
	 * @param ey
	 *            the distance by which the bounding box has to be increased/decreased
	 */
	protected void paintConstraint(RenderEngine engine, double ex, double ey)
		{
		double ex2 = ex * 2.0;
		double ey2 = ey * 2.0;
		// The origin shifts by ex/ey and the size grows by twice that, so the box grows on each
		// side. Negative values shrink it.
		engine.renderRectangle(min_x - ex, min_y - ey, max_x - min_x + ex2, max_y - min_y + ey2);
		for(int index = 0, co = 0; co < parts_num; co++)
			{
			engine.renderRectangle(parts[index] - ex, parts[index + 1] - ey, parts[index + 2] - parts[index] + ex2, parts[index + 3] - parts[index + 1] + ey2);
			index += 4;
			}
		}

	/** Create a string representation of this object which can be printed to a print stream. */
	public String toString()
		{
		String result = min_x + "," + min_y + " " + max_x + " " + max_y + "\n";

		for(int co = 0; co < parts_num; co++)
			{
			int index = co * 4;
			result += parts[index] + "," + parts[index + 1] + "," + parts[index + 2] + "," + parts[index + 3] + "\n";
			}

		return result;
		}
	}
