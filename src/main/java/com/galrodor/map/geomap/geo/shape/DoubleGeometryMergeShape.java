/*
 * Extends `DoubleGeometryShape` with an `ids` array holding one int per point, which `setCapacity`
 * keeps the same length as the coordinate arrays. `addIdPoint` appends a point and its id. `merge`
 * combines another shape into this one in place: points from both sides are interleaved by id, and
 * an id present in both keeps this shape's point. The result is only sorted by id when both inputs
 * are already in ascending id order.
 */
package com.galrodor.map.geomap.geo.shape;

public class DoubleGeometryMergeShape extends DoubleGeometryShape
{
	public int[] ids = null;
	
	public DoubleGeometryMergeShape()
	{
		super();
	}

	public DoubleGeometryMergeShape(DoubleGeometryMergeShape other)
	{
		super(other);
		// An empty source leaves `ids` null. Otherwise the copy is exactly `size` long.
		if (size>0)
		{
			ids = new int[size];
			System.arraycopy(other.ids, 0, ids, 0, size);
		}
	}
	
	public void setCapacity(int capacity)
	{
		super.setCapacity(capacity);
		// Replaces `ids` whenever its length differs from the new capacity, keeping the first
		// `size` ids.
		if ((ids==null)||(capacity != ids.length))
		{
			int[] new_ids = new int[capacity];
			if (ids!=null)
				System.arraycopy(ids, 0, new_ids, 0, size);
			ids = new_ids;
		}
	}
	
	public void addIdPoint(int id, byte type, double ax, double ay)
	{
		addPoint(type, ax, ay);
		ids[size-1] = id;
	}
	
	/**
	 * Merges another shape with this object.
	 * This is done in-place... and quickly...!
	 * 
	 * @param other the shape to merge with
	 */
	public void merge(DoubleGeometryMergeShape other)
	{
		// ensure buffer:
		final int ls = size;
		final int os = other.size;
		final int sum_size = ls+os;
		if ((x==null)||(x.length<sum_size))
			ensureCapacity(sum_size);
		
		double[] lx=x, ly=y;
		byte[] lt=types;
		int[] li=ids;

		double[] ox=other.x, oy=other.y;
		byte[] ot=other.types;
		int[] oi=other.ids;
		
		// put data of this shape into the last half  of this shapes arrays:
		for (int si=ls-1, di=sum_size-1; si>=0; si--, di--)
		{
			// Copies from the end backwards, so this shape's points move to indices `os` and up
			// without overwriting entries not yet moved. The front `os` slots are left free for
			// the merge.
			lx[di] = lx[si];
			ly[di] = ly[si];
			lt[di] = lt[si];
			li[di] = li[si];
		}
		
		// merge halves:
		int this_i = other.size;
		int other_i = 0;
		int i=0;
		// The write index `i` never passes `this_i`, because at least `os - other_i` free slots
		// remain ahead of it. Writing in place therefore never destroys an unread point.
		while ((this_i<sum_size)||(other_i<os))
		{
			// Takes the other shape's point when this side is used up or its id is not smaller.
			// When the ids are equal, this shape's point wins and both indices advance. For
			// example, ids [1,3] merged with [2,3] give [1,2,3] with size 3.
			if ((other_i<os)&&((this_i>=sum_size)||(li[this_i]>=oi[other_i])))
			{
				if ((this_i<sum_size)&&(li[this_i]<=oi[other_i]))
				{
					// duplicate - use data from this shape:
					lx[i] = lx[this_i];
					ly[i] = ly[this_i];
					lt[i] = lt[this_i];
					li[i] = li[this_i];
					this_i++;
					other_i++;
				}
				else
				{
					lx[i] = ox[other_i];
					ly[i] = oy[other_i];
					lt[i] = ot[other_i];
					li[i] = oi[other_i];
					other_i++;
				}
			}
			else
			{
				lx[i] = lx[this_i];
				ly[i] = ly[this_i];
				lt[i] = lt[this_i];
				li[i] = li[this_i];
				this_i++;
			}
			i++;
		}
		
		size = i;
		// A negative `bb_dx` marks the cached bounding box as stale.
		bb_dx = -1.0f;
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
			result.append(types[i]);
			result.append(",");
			result.append(x[i]);
			result.append(",");
			result.append(y[i]);
			result.append(")");
		}
		result.append("]");
		return result.toString();
	}
}
