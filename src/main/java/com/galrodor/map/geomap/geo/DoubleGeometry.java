package com.galrodor.map.geomap.geo;

import com.galrodor.map.geomap.util.buffer.ObjectBuffer;

import java.util.StringTokenizer;

/**
 * Every point carries a type; types runs parallel to x and y, and the setCapacity override keeps
 * its length equal to theirs.
 */
public class DoubleGeometry extends DoublePointBuffer
{
	public static final byte TYPE_NONE = -1;

	public static final byte TYPE_POINT = 1;

	public static final byte TYPE_LINE = 2;

	public static final byte TYPE_AREA = 3;

	public static final byte TYPE_AREA_PART = 4;

	public static final byte TYPE_COORD = 5;

	public static final byte TYPE_REF_COORD = 6;

	/** max angle to use for spline-approximation of a circle */
	static final double ANGLE_LIMIT = 1.5711104860602556;

	protected static final double	EPS = 1e-20;

	public byte[]	types;


	public DoubleGeometry()
	{
		// No arrays yet; the first add allocates x, y and types together through ensureCapacity.
		types = null;
	}


	/** constucts a <code>Geometry</code> object space for a given number of points */
	public DoubleGeometry(int capacity)
	{
		setCapacity(capacity);
	}


	/** constructs a copy of a <code>Geometry</code> */
	public DoubleGeometry(DoubleGeometry pb)
	{
		super(pb);

		// An empty source leaves types null, matching the null x and y the base constructor
		// leaves.
		if (size > 0)
		{
			this.types = new byte[size];
			System.arraycopy(pb.types, 0, types, 0, size);
		}
		else
			types = null;
	}


	/**
	 * Returns the index of the next point that starts a new point, line or area, so an area and
	 * its parts count as one segment. Returns size when none is left.
	 */
	public final int nextSegment(int ptr)
	{
		for (int i = ptr; i < size; i++)
			if (!(types[i] == TYPE_COORD || types[i] == TYPE_REF_COORD || types[i] == TYPE_AREA_PART))
				return i;

		return size;
	}


	/**
	 * Like nextSegment, but an area part also starts a primitive.
	 */
	public final int nextPrimitive(int ptr)
	{
		for (int i = ptr; i < size; i++)
			if (!(types[i] == TYPE_COORD || types[i] == TYPE_REF_COORD))
				return i;

		return size;
	}


	public final int nextIndex(int ptr, int type)
	{
		for (int i = ptr; i < size; i++)
			if (types[i] == type)
				return i;

		return size;
	}


	/** finds the type of points in this <code>Geometry</code>. If multiple
	 *  objects of different type are in this <code>Geometry</code> <code>TYPE_NONE</code>
	 *  is returned.
	 */
	public final int getType()
	{
		// An area part counts as an area, so an area with parts still reports TYPE_AREA. An empty
		// geometry yields TYPE_NONE.
		int res = TYPE_NONE;
		int i;
		for (i = 0; i < size; i++)
		{
			int ct = types[i];
			if (!(ct == TYPE_COORD || ct == TYPE_REF_COORD))
			{
				if (ct == TYPE_AREA_PART)
					ct = TYPE_AREA;

				if (res == TYPE_NONE)
					res = ct;
				else if (ct != res)
					return TYPE_NONE;
			} // if ... actual point
		} // for ... over all points

		return res;
	}


	public void newPoint(double argX, double argY)
	{
		// ensureCapacity reaches the overridden setCapacity, so types grows along with x and y.
		if (x == null || size >= x.length)
			ensureCapacity(size+1);

		x[size] = argX;
		y[size] = argY;
		types[size++] = TYPE_POINT;
	}


	public void newLine(double argX, double argY)
	{
		if (x == null || size >= x.length)
			ensureCapacity(size+1);

		x[size] = argX;
		y[size] = argY;
		types[size++] = TYPE_LINE;
	}


	public void newArea(double argX, double argY)
	{
		if (x == null || size >= x.length)
			ensureCapacity(size+1);

		x[size] = argX;
		y[size] = argY;
		types[size++] = TYPE_AREA;
	}


	public void newAreaPart(double argX, double argY)
	{
		if (x == null || size >= x.length)
			ensureCapacity(size+1);

		x[size] = argX;
		y[size] = argY;
		types[size++] = TYPE_AREA_PART;
	}


	public void addLinearCurve(double argX, double argY)
	{
		if (x == null || size >= x.length)
			ensureCapacity(size+1);

		x[size] = argX;
		y[size] = argY;
		types[size++] = TYPE_COORD;
	}


	public void addQuadraticCurve(double refX, double refY, double argX, double argY)
	{
		addPoint(TYPE_REF_COORD, refX, refY);
		addPoint(TYPE_COORD, argX, argY);
	}


	public void addCubicCurve(double ref1X, double ref1Y, double ref2X, double ref2Y, double argX, double argY)
	{
		addPoint(TYPE_REF_COORD, ref1X, ref1Y);
		addPoint(TYPE_REF_COORD, ref2X, ref2Y);
		addPoint(TYPE_COORD, argX, argY);
	}


	/**
	 * Appends an elliptic arc from the last point to (tx, ty) as cubic curves, so at least one
	 * point must exist. Work is done in a space where the ellipse is a unit circle.
	 */
	public void addEllipticCurve(double rad_x, double rad_y, double rot, boolean clockwise, boolean short_way, double tx, double ty)
	{
		AffineMatrix tm = new AffineMatrix();
		tm.scale(1.0/rad_x, 1.0/rad_y);
		tm.rotate(-rot);

		double x1 = x[size-1] * tm.xx + y[size-1] * tm.xy + tm.tx;
		double y1 = x[size-1] * tm.yx + y[size-1] * tm.yy + tm.ty;
		double x4 = tx * tm.xx + ty * tm.xy + tm.tx;
		double y4 = tx * tm.yx + ty * tm.yy + tm.ty;

		double mx = (x4-x1)/2;
		double my = (y4-y1)/2;

		double mh2 = mx*mx+my*my;
		// If the endpoints are farther apart than the diameter, the radii are scaled up until they
		// just fit, so the center becomes the chord midpoint.
		if (mh2 > 1)
		{
			double s = 1/Math.sqrt(mh2);
			x1 *= s; y1 *= s; x4 *= s; y4 *= s; mx *= s; my *= s;
			tm.scale(s, s);
			mh2 = 1;
		}

		// Coinciding endpoints define no arc, so nothing is added.
		if (mh2 < EPS)
			return;

		// Distance from the chord midpoint to the center, in units of the half chord: sqrt(1 - d²)
		// / d. The sign picks which of the two possible centers is used.
		mh2 = Math.sqrt((1-mh2)/mh2);
		if (short_way ^ clockwise)
			mh2 = -mh2;

		double xc = x1 + mx - my * mh2;
		double yc = y1 + my + mx * mh2;

		x1 -= xc;
		y1 -= yc;
		x4 -= xc;
		y4 -= yc;

		// transformation into the unit circle around the center
		AffineMatrix ctm = new AffineMatrix();
		ctm.translate(-xc, -yc);
		ctm.multiply(tm);

		double a1 = GeometryUtils.getRadAngle(x1, y1);
		double a2 = GeometryUtils.getRadAngle(x4, y4);
		double aa = a2 - a1;
		// With clockwise set the sweep is made non-negative, otherwise non-positive.
		if (clockwise && aa < 0)
			aa += 2*Math.PI;
		if (!clockwise && aa > 0)
			aa -= 2*Math.PI;

		int num_segments = (int)(Math.abs(aa) / ANGLE_LIMIT) + 1;
		double sa = aa / num_segments;

		double sqp = 1 + Math.cos(sa);
		// Control arm length for one segment, equal to 4/3 * tan(sa/4). For sa = pi/2 this gives
		// about 0.5523.
		double h = (4.0/3.0 * (Math.sqrt(2*sqp) - sqp)) / Math.sin(sa);

		// compute inverse matrix
		tm = ctm.invert();
		double xc1 = x1;
		double yc1 = y1;
		for (int i = 1; i <= num_segments; i++)
		{
			double xc2, yc2;
			// The last segment ends on the exact target, so rounding in cos and sin cannot drift
			// the endpoint.
			if (i == num_segments)
			{
				xc2 = x4;
				yc2 = y4;
			}
			else
			{
				xc2 = Math.cos(i*sa+a1);
				yc2 = Math.sin(i*sa+a1);
			}

			// add reference coordinates and destination coordinate
			double TX1 = xc1 - h*yc1;
			double TY1 = yc1 + h*xc1;
			double TX2 = xc2 + h*yc2;
			double TY2 = yc2 - h*xc2;

			if (i == num_segments)
				addCubicCurve(
                    tm.xx * TX1 + tm.xy * TY1 + tm.tx,
                    tm.yx * TX1 + tm.yy * TY1 + tm.ty,
                    tm.xx * TX2 + tm.xy * TY2 + tm.tx,
                    tm.yx * TX2 + tm.yy * TY2 + tm.ty,
                    tx,
                    ty);
			else
				addCubicCurve(
                    tm.xx * TX1 + tm.xy * TY1 + tm.tx,
                    tm.yx * TX1 + tm.yy * TY1 + tm.ty,
                    tm.xx * TX2 + tm.xy * TY2 + tm.tx,
                    tm.yx * TX2 + tm.yy * TY2 + tm.ty,
                    tm.xx * xc2 + tm.xy * yc2 + tm.tx,
                    tm.yx * xc2 + tm.yy * yc2 + tm.ty);

			xc1 = xc2;
			yc1 = yc2;
		}
	}


	/** adds a coordinate to the object at the end
	 */
	public final int addPoint(byte type, double argX, double argY)
	{
		if (x == null || size >= x.length)
			ensureCapacity(size+1);

		x[size] = argX;
		y[size] = argY;
		types[size] = type;
		return size++;
	}


	/** insert a coordinate to the object
	 */
	public final int insertPoint(int index, byte type, double argX, double argY)
	{
		// All three arrays are shifted together. The return value is the size before insertion,
		// not index.
		if (x == null || size >= x.length)
			ensureCapacity(size+1);

		if (index < size)
		{
			System.arraycopy(x, index, x, index+1, size-index);
			System.arraycopy(y, index, y, index+1, size-index);
			System.arraycopy(types, index, types, index+1, size-index);
		}

		x[index] = argX;
		y[index] = argY;
		types[index] = type;
		return size++;
	}


	/** remove a range of points from this <code>Geometry</code>
	 *  @param startIdx start index
	 *  @param numPoints number of points to remove
	 */
	public final void remove(int startIdx, int numPoints)
	{
		if (numPoints < 1)
			return;
		if (startIdx >= size)
			return;

		// A range that reaches the end is dropped by shrinking size alone, with nothing moved.
		if (startIdx + numPoints >= size)
			size = startIdx;
		else
		{
			int e = startIdx + numPoints;
			System.arraycopy(types, e, types, startIdx, size - e);
			System.arraycopy(x, e, x, startIdx, size - e);
			System.arraycopy(y, e, y, startIdx, size - e);
			size -= numPoints;
		}
	}


	/** set the capacity of the <code>Geometry</code>
	 */
	public void setCapacity(int argCapacity)
	{
		// The base call may already cut size to argCapacity, so only surviving entries are copied
		// below.
		super.setCapacity(argCapacity);

		if (types == null || argCapacity != types.length)
		{
			// create new arrays
			byte[] new_types = new byte[argCapacity];

			// copy from existing arrays
			if (types != null && size > 0)
				System.arraycopy(types, 0, new_types, 0, size);

			// use this arrays
			types = new_types;
		}
	}


	/** sets all point's type to <code>TYPE_LINE</code>
	 */
	public void convertToLine()
	{
		for (int i = 0; i < size; i++)
			if (types[i] == TYPE_AREA || types[i] == TYPE_AREA_PART)
			types[i] = TYPE_LINE;
	}


	/** sets all point's type to <code>TYPE_AREA</code>
	 */
	public void convertToArea()
	{
		for (int i = 0; i < size; i++)
			if (types[i] == TYPE_LINE)
			types[i] = TYPE_AREA;
	}


	/** copy a <code>Geometry</code>
	*/
	public void copyFrom(DoublePointBuffer pb)
	{
		super.copyFrom(pb);
	}


	/** copy a <code>DoublePointBuffer</code>
	*/
	public void copyFrom(DoublePointBuffer pb, int startIdx, int numPoints)
	{
		super.copyFrom(pb, startIdx, numPoints);

		// Types are copied only when the source is a DoubleGeometry.
		if (numPoints > 0 && pb instanceof DoubleGeometry)
			System.arraycopy(((DoubleGeometry) pb).types, startIdx, types, 0, numPoints);
	}


	/**
	 * Exchanges array references and sizes, without copying any data.
	 */
	public final void swap(DoubleGeometry g)
	{
		double[] tmpX = g.x;
		double[] tmpY = g.y;
		byte[] tmpT = g.types;
		int tmpS = g.size;
		g.x = this.x;
		g.y = this.y;
		g.types = this.types;
		g.size = this.size;
		this.x = tmpX;
		this.y = tmpY;
		this.types = tmpT;
		this.size = tmpS;
	}


	/** add a <code>Geometry</code>
	*/
	public void addGeometry(DoubleGeometry pb)
	{
		if (pb.size == 0)
			return;

		// The size before the append marks where the source types go. addPoints has already grown
		// types through the setCapacity override.
		int org_size = size;
		super.addPoints(pb);
		System.arraycopy(pb.types, 0, types, org_size, pb.size);
	}


	/** free memory occupied by this object
	 */
	public void release()
	{
		super.release();
		types = null;
	}


	/** free as much memory as possible
	 */
	public void trim()
	{
		super.trim();

		if (size < types.length)
		{
			// copy from existing arrays
			byte[] new_types = new byte[size];
			System.arraycopy(types, 0, new_types, 0, size);

			// use this arrays
			types = new_types;
		}
	}


	/** restore the geometry from a string representation
	 *
	 *  @param s the string representation
	 */
	public void fromString(String s) throws Exception
	{
		// Format: a single letter sets the type of the next point (p, l, a, s, c, r), and two
		// numbers form one point. A number that fails to parse throws NumberFormatException.
		clear();

		StringTokenizer st = new StringTokenizer(s, " ");
		byte current_type = TYPE_POINT;
		while (st.hasMoreTokens())
		{
			String token = st.nextToken();

			if (token.length() == 1)
				switch (token.charAt(0))
			{
				case 'p':
				current_type = TYPE_POINT;
				continue;
				case 'l':
				current_type = TYPE_LINE;
				continue;
				case 'a':
				current_type = TYPE_AREA;
				continue;
				case 's':
				current_type = TYPE_AREA_PART;
				continue;
				case 'c':
				current_type = TYPE_COORD;
				continue;
				case 'r':
				current_type = TYPE_REF_COORD;
				continue;
			}

			double tx = Double.parseDouble(token);
			// A lone trailing number is ignored.
			if (!st.hasMoreTokens())
				break;
			double ty = Double.parseDouble(st.nextToken());
			addPoint(current_type, tx, ty);

			// After the first point of a line, area, part or reference, the points that follow
			// default to TYPE_COORD. Plain points keep TYPE_POINT.
			if (current_type != TYPE_POINT)
				current_type = TYPE_COORD;
		}
	}


	/** get a compressed string representation of this <code>Geometry</code>
	 *  @return string representation
	 */
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		// The output type mirrors the type fromString would assume, so a letter is written only
		// where it changes. Leading plain points therefore get no letter.
		int output_type = TYPE_POINT, cur_type;

		for (int i = 0; i < size; i++)
		{
			cur_type = types[i];

			if (cur_type != output_type)
			{
				if (cur_type == TYPE_POINT)
				{
					result.append("p ");
					output_type = TYPE_POINT;
				}
				else if (cur_type == TYPE_LINE)
				{
					result.append("l ");
					output_type = TYPE_COORD;
				}
				else if (cur_type == TYPE_AREA)
				{
					result.append("a ");
					output_type = TYPE_COORD;
				}
				else if (cur_type == TYPE_AREA_PART)
				{
					result.append("s ");
					output_type = TYPE_COORD;
				}
				else if (cur_type == TYPE_COORD)
				{
					result.append("c ");
					output_type = TYPE_COORD;
				}
				else if (cur_type == TYPE_REF_COORD)
				{
					result.append("r ");
					output_type = TYPE_COORD;
				}
			}

			result.append(x[i]);
			result.append(' ');
			result.append(y[i]);
			result.append(' ');
		}

		return result.toString();
	}


	/**
	 * The geometry is pooled as is, without clearing, so an allocated instance may still hold
	 * points.
	 */
	public final void recycle()
	{
		synchronized(instances)
		{
			instances.addObject(this);
		}
	}


	private final static ObjectBuffer	instances = new ObjectBuffer();


	/** allocate a cycable <code>DoubleGeometry</code>. call the <code>recycle()</code> method
	 *  to pass this <code>DoubleGeometry</code> back to the cache where it is retrieved
	 *  from in this method
	 */
	public final static DoubleGeometry allocate()
	{
		// look if cache is empty
		synchronized(instances)
		{
			if (instances.size == 0)
				return new DoubleGeometry();

			// get and return instance
			instances.size--;
			DoubleGeometry instance = (DoubleGeometry) instances.obj[instances.size];
			// Clears the slot so the pool no longer references the instance it hands out.
			instances.obj[instances.size] = null;
			return instance;
		}
	}
}
