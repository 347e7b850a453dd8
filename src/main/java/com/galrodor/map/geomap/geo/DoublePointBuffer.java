package com.galrodor.map.geomap.geo;

public class DoublePointBuffer
{
	/** the x coordinates of the geometry */
	public double[]	x;

	/** the y coordinates of the geometry */
	public double[]	y;

	/** the nuber of points in this object */
	public int		size;


	/** creates an empty <code>DoublePointBuffer</code>
	 */
	public DoublePointBuffer()
	{
		x = null;
		y = null;
		size = 0;
	}


	/** constucts a <code>DoublePointBuffer</code> object and allocates
	 *  space for a given number of coordinates
	 */
	public DoublePointBuffer(int capacity)
	{
		// Calls the overridable setCapacity, so a subclass allocates its own arrays here too.
		setCapacity(capacity);
	}


	/** constucts a <code>DoublePointBuffer</code> object and allocates
	 *  space for a given number of coordinates
	 */
	public DoublePointBuffer(int capacity, boolean has_z)
	{
		setCapacity(capacity);
	}


	/** constructs a copy of a <code>DoublePointBuffer</code> */
	public DoublePointBuffer(DoublePointBuffer pb)
	{
		// An empty source leaves x and y null.
		if (pb.size > 0)
		{
			setCapacity(pb.size);
			this.size = pb.size;

			System.arraycopy(pb.x, 0, x, 0, size);
			System.arraycopy(pb.y, 0, y, 0, size);
		}
	}


	/** copy this <code>DoublePointBuffer</code> from a other <code>DoublePointBuffer</code>
	 */
	public void copyFrom(DoublePointBuffer pb)
	{
		copyFrom(pb, 0, pb.size);
	}


	/** copy a <code>DoublePointBuffer</code>
	 */
	public void copyFrom(DoublePointBuffer pb, int startIdx, int numPoints)
	{
		// setSize only grows capacity, so the arrays keep their length when numPoints is smaller.
		setSize(numPoints);

		if (numPoints > 0)
		{
			System.arraycopy(pb.x, startIdx, x, 0, numPoints);
			System.arraycopy(pb.y, startIdx, y, 0, numPoints);
		}
	}


	/** add a <code>DoublePointBuffer</code> to this <code>DoublePointBuffer</code>
	 */
	protected void addPoints(DoublePointBuffer pb)
	{
		if (pb.size == 0)
			return;

		ensureCapacity(size + pb.size);
		System.arraycopy(pb.x, 0, x, size, pb.size);
		System.arraycopy(pb.y, 0, y, size, pb.size);
		size += pb.size;
	}


	/** get the number of coordinates in this <code>DoublePointBuffer</code>
	 */
	public final int getSize()
	{
		return size;
	}


	/** are there any coordinates in this <code>DoublePointBuffer</code>
	 */
	public final boolean isEmpty()
	{
		return (size == 0);
	}


	/** set the number of coordinates in this <code>DoublePointBuffer</code>
	 */
	public final void setSize(int newSize)
	{
		// A smaller size never shrinks the arrays, and entries beyond size keep their old values.
		if (x == null || newSize > x.length)
			ensureCapacity(newSize);

		size = newSize;
	}


	/** remove all coordinates from this <code>DoublePointBuffer</code>
	 */
	public void clear()
	{
		size = 0;
	}


	/** adds a coordinate to the object at the end
	 */
	public final int addPoint(double argX, double argY)
	{
		if (x == null || size >= x.length)
			ensureCapacity(size+1);

		x[size] = argX;
		y[size] = argY;
		return size++;
	}


	/** insert a coordinate to the object
	 */
	public final int insertPoint(int index, double argX, double argY)
	{
		if (x == null || size >= x.length)
			ensureCapacity(size+1);

		if (index < size)
		{
			System.arraycopy(x, index, x, index+1, size-index);
			System.arraycopy(y, index, y, index+1, size-index);
		}

		x[index] = argX;
		y[index] = argY;
		return size++;
	}


	/** set the capacity of the object
	 */
	public void setCapacity(int argCapacity)
	{
		if (x == null || argCapacity != x.length)
		{
			// create new arrays
			double[] new_x = new double[argCapacity];
			double[] new_y = new double[argCapacity];

			// Shrinking below size drops the points past the new capacity.
			if (size > argCapacity)
				size = argCapacity;

			// copy from existing arrays
			if (x != null && size > 0)
			{
				System.arraycopy(x, 0, new_x, 0, size);
				System.arraycopy(y, 0, new_y, 0, size);
			}

			// use this arrays
			x = new_x;
			y = new_y;
		}
	}


	/** free as much memory as possible
	 */
	public void trim()
	{
		setCapacity(size);
	}


	/** increase the capacity of the object if necessary
	 *
	 *  @param capacity new minimal capacity
	 */
	public final void ensureCapacity(int capacity)
	{
		if(x != null && x.length >= capacity)
			return;

		// Starting at 2 avoids a growth step of zero, since for lengths 0 and 1 the value
		// length>>1 is 0.
		int new_capacity = (x == null || x.length < 2) ? 2 : x.length;

		// Grows by half each step until large enough, for example 2 -> 3 -> 4 -> 6 -> 9.
		while(new_capacity < capacity)
			new_capacity += (new_capacity>>1);

		setCapacity(new_capacity);
	}


	/** append the first point again if it is different from the
	 *  last one. The resulting object is a closed geometry area.
	 */
	public void close()
	{
		// Exact comparison: a first and last point that differ only by rounding still get a
		// closing point.
		if (size >= 2 && (x[0] != x[size-1] || y[0] != y[size-1]))
			addPoint(x[0], y[0]);
	}


	/** removes a coordinate from this <code>DoublePointBuffer</code>
	 *  @param pos the position of the coordinate to be removed
	 */
	public void removePoint(int pos)
	{
		// Dispatches to the overridable remove, so a subclass shifts its own arrays too.
		remove(pos, 1);
	}


	/** enlarges the given bounding box by the points of this <code>DoublePointBuffer</code>
	 */
	public final void addToBoundingBox(BoundingBox bb)
	{
		if (size == 0)
		return;

		double minx = Double.MAX_VALUE;
		double miny = Double.MAX_VALUE;
		double maxx = -Double.MAX_VALUE;
		double maxy = -Double.MAX_VALUE;

		double[] Xs = x;
		double[] Ys = y;
		for (int i = 0; i < size; i++)
		{
			double lx = Xs[i];
			double ly = Ys[i];
			if (lx < minx)
			minx = lx;
			if (ly < miny)
			miny = ly;
			if (lx > maxx)
			maxx = lx;
			if (ly > maxy)
			maxy = ly;
		}

		// A negative dx marks an empty box, whose position is then ignored and replaced by the
		// points' extent.
		if (bb.dx >= 0)
		{
			double bb_max_x = bb.x + bb.dx;
			double bb_max_y = bb.y + bb.dy;
			if (bb.x < minx)
			minx = bb.x;
			if (bb.y < miny)
			miny = bb.y;
			if (bb_max_x > maxx)
			maxx = bb_max_x;
			if (bb_max_y > maxy)
			maxy = bb_max_y;
		}

		bb.x = minx;
		bb.y = miny;
		bb.dx = maxx - minx;
		bb.dy = maxy - miny;
	}


	/** remove a range of points from this <code>DoublePointBuffer</code>
	 *  @param startIdx start index
	 *  @param numPoints number of points to remove
	 */
	public void remove(int startIdx, int numPoints)
	{
		if (numPoints < 1)
			return;

		if (startIdx >= size)
			return;

		if (startIdx + numPoints >= size)
			size = startIdx;
		else
		{
			int e = startIdx + numPoints;
			System.arraycopy(x, e, x, startIdx, size - e);
			System.arraycopy(y, e, y, startIdx, size - e);
			size -= numPoints;
		}
	}


	/** swap the content of two <code>DoublePointBuffer</code> objects
	 */
	public final void swap(DoublePointBuffer p)
	{
		double[] tmx = p.x;
		double[] tmy = p.y;
		int ts = p.size;
		p.x = x;
		p.y = y;
		p.size = size;
		x = tmx;
		y = tmy;
		size = ts;
	}


	/** frees the memory the arrays
	 */
	public void release()
	{
		size = 0;
		x = null;
		y = null;
	}


	/** convert the geometry to a string
	 */
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		result.append("[");

		for (int i = 0; i < size; i++)
		{
			if (i > 0)
				result.append(",");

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
