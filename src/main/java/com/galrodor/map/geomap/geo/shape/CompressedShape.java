/*
 * Encodes a list of typed points into this byte buffer on an integer grid of cells, each
 * `precision` wide, and decodes it back. `set` writes a header: min cell x and y, the cell span in
 * x and y, then the point count. After that come runs of equal types, each a type byte plus, for
 * runs longer than one, a count. Each point is stored as its cell's offset from the previous
 * point's cell. `getBoundingBox` and `getGeometry` reset `position` to 0 and parse the inherited
 * `data` directly, so they only work after `set` has filled the buffer.
 */
package com.galrodor.map.geomap.geo.shape;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.compression.NumberCompressorV2;

public class CompressedShape extends DataBuffer implements Shape
{
	public double precision = 1.0;
	
	public CompressedShape()
	{
	}
	
	public CompressedShape(double precision, DoubleGeometry geometry)
	{
		set(precision, geometry);
	}

	public CompressedShape(double precision, DoublePointBufferShape shape)
	{
		set(precision, shape);
	}

	/**
	 * Finds the min and max corners first, so the header can be written before any point. The
	 * first point's delta is then measured from the min cell, which starts `last_xl`/`last_yl`.
	 * The `(int)` cast truncates toward zero, so with precision 0.5, x 2.3 lands in cell 4 and
	 * -1.3 lands in cell -2.
	 */
	public void set(double precision, DoubleGeometry geometry)
	{
		clear();
		this.precision = precision;
		double min_x=Double.MAX_VALUE, min_y=Double.MAX_VALUE;
		double max_x=-Double.MAX_VALUE, max_y=-Double.MAX_VALUE;
		for (int i=0; i<geometry.size; i++)
		{
			double x = geometry.x[i];
			double y = geometry.y[i];
			if (x<min_x) min_x=x;
			if (y<min_y) min_y=y;
			if (x>max_x) max_x=x;
			if (y>max_y) max_y=y;
		}
		// write dimensions:
		int xl, yl;
		int last_xl = (int)(min_x/precision);
		int last_yl = (int)(min_y/precision);
		NumberCompressorV2.writeCompressedSInt(this, last_xl);
		NumberCompressorV2.writeCompressedSInt(this, last_yl);
		NumberCompressorV2.writeCompressedUInt(this, (int)(max_x/precision)-last_xl);
		NumberCompressorV2.writeCompressedUInt(this, (int)(max_y/precision)-last_yl);
		// write number of points:
		NumberCompressorV2.writeCompressedUInt(this, geometry.size);
		// write points:
		int cur_type, cur_type_end = 0;
		for (int i=0; i<geometry.size; i++)
		{
			// write a new type?
			if (i==cur_type_end)
			{
				cur_type = geometry.types[i];
				// Scans forward to where the current type changes. For example, types [1,2,2,2]
				// stop at index 1 for the first run and at 4 for the second.
				for (cur_type_end=i+1; (cur_type_end<geometry.size) && (geometry.types[cur_type_end]==cur_type); cur_type_end++);
				// A run of one point writes the bare type byte. A longer run sets bit 0x80 and
				// follows it with the run length, so [1,2,2,2] encodes as byte 1, then byte 0x82
				// and count 3. The decoder strips bit 0x80 as the flag, so only types below 0x80
				// survive a round trip.
				if (cur_type_end==i+1)
					writeByte(cur_type);
				else
				{
					writeByte(cur_type | 0x80);
					NumberCompressorV2.writeCompressedUInt(this, cur_type_end-i);
				}
			}
			
			// calc data:
			xl = (int)(geometry.x[i]/precision);
			yl = (int)(geometry.y[i]/precision);
			
			// Stores the signed cell difference from the previous point, so nearby points give
			// small numbers. With cells x 2 then 4, the deltas are 0 (from the min cell 2) and 2.
			NumberCompressorV2.writeCompressedSInt(this, xl-last_xl);
			NumberCompressorV2.writeCompressedSInt(this, yl-last_yl);
			last_xl = xl;
			last_yl = yl;
		}
		trim();
	}

	/**
	 * Writes the same layout as the geometry variant, but the buffer carries one shape type. The
	 * first point is a single-point run of `shape.type`, and every later point falls into one run
	 * of type 5.
	 */
	public void set(double precision, DoublePointBufferShape shape)
	{
		clear();
		this.precision = precision;
		double min_x=Double.MAX_VALUE, min_y=Double.MAX_VALUE;
		double max_x=-Double.MAX_VALUE, max_y=-Double.MAX_VALUE;
		for (int i=0; i<shape.size; i++)
		{
			double x = shape.x[i];
			double y = shape.y[i];
			if (x<min_x) min_x=x;
			if (y<min_y) min_y=y;
			if (x>max_x) max_x=x;
			if (y>max_y) max_y=y;
		}
		// write dimensions:
		int xl, yl;
		int last_xl = (int)(min_x/precision);
		int last_yl = (int)(min_y/precision);
		NumberCompressorV2.writeCompressedSInt(this, last_xl);
		NumberCompressorV2.writeCompressedSInt(this, last_yl);
		NumberCompressorV2.writeCompressedUInt(this, (int)(max_x/precision)-last_xl);
		NumberCompressorV2.writeCompressedUInt(this, (int)(max_y/precision)-last_yl);
		// write number of points:
		NumberCompressorV2.writeCompressedUInt(this, shape.size);
		// write points:
		for (int i=0; i<shape.size; i++)
		{
			// write a new type?
			if (i==0)
				writeByte(shape.type);
			else if (i==1)
			{
				// type 5 with the run flag (0x80) for all remaining points
				writeByte(133);
				NumberCompressorV2.writeCompressedUInt(this, shape.size-1);
			}
			
			// calc data:
			xl = (int)(shape.x[i]/precision);
			yl = (int)(shape.y[i]/precision);
			
			NumberCompressorV2.writeCompressedSInt(this, xl-last_xl);
			NumberCompressorV2.writeCompressedSInt(this, yl-last_yl);
			last_xl = xl;
			last_yl = yl;
		}
		trim();
	}

	public void getBoundingBox(BoundingBox bb)
	{
		/// Bounding Box:
		position = 0;
		// min_x
		int min_x=0, b;
		do
		{
			b = data[position++];
			min_x = (min_x << 7) | (b & 0x7F);
		}
		while ((b & 0x80) == 0x80);
		// Undoes the signed encoding: a set low bit marks a negative value stored as `~(v>>>1)`.
		// Raw 5 decodes to -3 and raw 4 to 2.
		if ((min_x & 0x01)==0x01) min_x = ~(min_x >>> 1);
		else min_x = min_x >>> 1;
		// min_y
		int min_y = 0;
		do
		{
			b = data[position++];
			min_y = (min_y << 7) | (b & 0x7F);
		}
		while ((b & 0x80) == 0x80);
		if ((min_y & 0x01)==0x01) min_y = ~(min_y >>> 1);
		else min_y = min_y >>> 1;
		// dx
		int dx = 0;
		do
		{
			b = data[position++];
			dx = (dx << 7) | (b & 0x7F);
		}
		while ((b & 0x80) == 0x80);
		// dy
		int dy = 0;
		do
		{
			b = data[position++];
			dy = (dy << 7) | (b & 0x7F);
		}
		while ((b & 0x80) == 0x80);
		
		bb.x = min_x * precision;
		bb.y = min_y * precision;
		// Adds one cell so the box covers the whole last cell. Min cell 2, span 3 and precision
		// 0.5 give x = 1.0 and dx = 6*0.5 - 1.0 = 2.0.
		bb.dx = ((min_x+dx+1)*precision)-bb.x;
		bb.dy = ((min_y+dy+1)*precision)-bb.y;
	}
	
	public void getGeometry(DoubleGeometry geometry)
	{
		position = 0;
		
		/// Bounding Box:
		// min_x
		int last_xl=0, b;
		do
		{
			b = data[position++];
			last_xl = (last_xl << 7) | (b & 0x7F);
		}
		while ((b & 0x80) == 0x80);
		if ((last_xl & 0x01)==0x01) last_xl = ~(last_xl >>> 1);
		else last_xl = last_xl >>> 1;
		// min_y
		int last_yl = 0;
		do
		{
			b = data[position++];
			last_yl = (last_yl << 7) | (b & 0x7F);
		}
		while ((b & 0x80) == 0x80);
		if ((last_yl & 0x01)==0x01) last_yl = ~(last_yl >>> 1);
		else last_yl = last_yl >>> 1;
		// dx
		do
		{
			// The two span values are read only to advance `position` past them. Point decoding
			// starts from the min cell, as in `set`.
			b = data[position++];
		}
		while ((b & 0x80) == 0x80);
		// dy
		do
		{
			b = data[position++];
		}
		while ((b & 0x80) == 0x80);
		
		/// Points:
		// size
		int size = 0;
		do
		{
			b = data[position++];
			size = (size << 7) | (b & 0x7F);
		}
		while ((b & 0x80) == 0x80);
		geometry.setSize(size);
		// data
		byte cur_type=0x00;
		int cur_type_end = 0;
		for (int i=0; i<size; i++)
		{
			// read a new type?
			if (i==cur_type_end)
			{
				cur_type = data[position++];
				// At this point `cur_type_end` equals `i`. A type byte without the run flag
				// therefore covers just point `i`, while a flagged byte adds the count that
				// follows it.
				if ((cur_type & 0x80)==0x00)
					cur_type_end++;
				else
				{
					cur_type = (byte)(cur_type & 0x7F);
					int add = 0;
					do
					{
						b = data[position++];
						add = (add << 7) | (b & 0x7F);
					}
					while ((b & 0x80) == 0x80);
					cur_type_end+=add;
				}
			}
			geometry.types[i] = cur_type;
			// read point
			// x
			int xl = 0;
			do
			{
				b = data[position++];
				xl = (xl << 7) | (b & 0x7F);
			}
			while ((b & 0x80) == 0x80);
			if ((xl & 0x01)==0x01) xl = ~(xl >>> 1);
			else xl = xl >>> 1;
			// Deltas accumulate onto the previous cell, which rebuilds the absolute cells written
			// by `set`.
			xl += last_xl;
			// y
			int yl = 0;
			do
			{
				b = data[position++];
				yl = (yl << 7) | (b & 0x7F);
			}
			while ((b & 0x80) == 0x80);
			if ((yl & 0x01)==0x01) yl = ~(yl >>> 1);
			else yl = yl >>> 1;
			yl += last_yl;
			// set result:
			geometry.x[i] = precision*xl;
			geometry.y[i] = precision*yl;
			last_xl = xl;
			last_yl = yl;
		}
	}
}
