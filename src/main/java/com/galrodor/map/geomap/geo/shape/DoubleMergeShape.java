package com.galrodor.map.geomap.geo.shape;

/**
 * Point buffer of one type with an id per point, kept parallel to x and y.
 */
public class DoubleMergeShape extends DoublePointBufferShape
{
	public int[] ids = null;
	
	public DoubleMergeShape(byte type)
	{
		super(type);
	}

	public void setCapacity(int capacity)
	{
		super.setCapacity(capacity);
		if ((ids==null)||(capacity != ids.length))
		{
			int[] new_ids = new int[capacity];
			if (ids!=null)
				System.arraycopy(ids, 0, new_ids, 0, size);
			ids = new_ids;
		}
	}
	
	public void addIdPoint(int id, double ax, double ay)
	{
		addPoint(ax, ay);
		ids[size-1] = id;
	}
	
	/**
	 * Merges another shape with this object.
	 * This is done in-place... and quickly...!
	 * 
	 * @param other the shape to merge with
	 */
	public void merge(DoubleMergeShape other)
	{
		// ensure buffer:
		final int sum_size = size+other.size;
		// Capacity must cover both shapes before this shape's points are shifted.
		ensureCapacity(sum_size);

		// put data of this shape into the last half  of this shapes arrays:
		System.arraycopy(x, 0, x, other.size, size);
		System.arraycopy(y, 0, y, other.size, size);
		System.arraycopy(ids, 0, ids, other.size, size);
		
		// merge halves:
		int this_i = other.size;
		int other_i = 0;
		int i=0;
		// Same sorted-union merge as the geometry variant: both inputs are sorted by id, this
		// shape wins on equal ids, and i never overtakes this_i.
		while ((this_i<sum_size)||(other_i<other.size))
		{
			if ((other_i<other.size)&&((this_i>=sum_size)||(ids[this_i]>=other.ids[other_i])))
			{
				if ((this_i<sum_size)&&(ids[this_i]<=other.ids[other_i]))
				{
					// duplicate - use data from this shape:
					x[i] = x[this_i];
					y[i] = y[this_i];
					ids[i] = ids[this_i];
					this_i++;
					other_i++;
				}
				else
				{
					x[i] = other.x[other_i];
					y[i] = other.y[other_i];
					ids[i] = other.ids[other_i];
					other_i++;
				}
			}
			else
			{
				x[i] = x[this_i];
				y[i] = y[this_i];
				ids[i] = ids[this_i];
				this_i++;
			}
			i++;
		}
		
		size = i;
		// Clears the cached box so the next query reflects the merged points.
		resetBoundingBox();
	}

	public String toString()
	{
		StringBuffer result = new StringBuffer();
		result.append("SIZE=");
		result.append(size);
		result.append(" [");
		for (int i=0; i<size; i++)
		{
			if (i>0) result.append(",");
			result.append("ID:");
			result.append(ids[i]);
			result.append("(");
			result.append(x[i]);
			result.append(",");
			result.append(y[i]);
			result.append(")");
		}
		result.append("]");
		return result.toString();
	}
}
