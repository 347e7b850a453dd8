/*
 * A float point buffer with an `ids` array holding one int per point, plus an in-place merge by
 * id. Unlike the double geometry version it carries no per-point types, only x, y and id. Merging
 * interleaves both shapes by id, and an id present in both keeps this shape's point. The result is
 * sorted only when both inputs are in ascending id order.
 */
package com.galrodor.map.geomap.geo.shape;

public class FloatMergeShape extends FloatPointBufferShape
{
	public int[] ids = null;
	
	public FloatMergeShape(int type)
	{
		super(type);
	}

	public FloatMergeShape(FloatMergeShape other)
	{
		super(other);
		// An empty source leaves `ids` null.
		if (size>0)
		{
			ids = new int[size];
			System.arraycopy(other.ids, 0, ids, 0, size);
		}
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
	
	public void addIdPoint(int id, float ax, float ay)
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
	public void merge(FloatMergeShape other)
	{
		// Merging an empty shape changes nothing, and the cached bounding box stays valid.
		if (other.size>0)
		{
			// ensure buffer:
			final int sum_size = size+other.size;
			// Resizes all arrays to exactly the combined size, which gives room to move this
			// shape's points to the back.
			setCapacity(sum_size);

			// put data of this shape into the last half  of this shapes arrays:
			System.arraycopy(x, 0, x, other.size, size);
			System.arraycopy(y, 0, y, other.size, size);
			System.arraycopy(ids, 0, ids, other.size, size);
			
			float[] lx=x, ly=y;
			int[] li=ids;
	
			float[] ox=other.x, oy=other.y;
			int[] oi=other.ids;
			
			// merge halves:
			int this_i = other.size;
			int other_i = 0;
			int i=0;
			while ((this_i<sum_size)||(other_i<other.size))
			{
				// Takes the other shape's point when this side is done or its id is not smaller,
				// and on equal ids keeps this shape's point and skips the other's. For example,
				// ids [1,3] merged with [2,3] give [1,2,3].
				if ((other_i<other.size)&&((this_i>=sum_size)||(li[this_i]>=oi[other_i])))
				{
					if ((this_i<sum_size)&&(li[this_i]<=oi[other_i]))
					{
						// duplicate - use data from this shape:
						lx[i] = lx[this_i];
						ly[i] = ly[this_i];
						li[i] = li[this_i];
						this_i++;
						other_i++;
					}
					else
					{
						lx[i] = ox[other_i];
						ly[i] = oy[other_i];
						li[i] = oi[other_i];
						other_i++;
					}
				}
				else
				{
					lx[i] = lx[this_i];
					ly[i] = ly[this_i];
					li[i] = li[this_i];
					this_i++;
				}
				i++;
			}
			
			// Equal ids collapse into one point, so the final size can be below `sum_size`. The
			// slots after it are left as they are.
			size = i;
			resetBoundingBox();
		}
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
