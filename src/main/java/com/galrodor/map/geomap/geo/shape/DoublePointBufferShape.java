package com.galrodor.map.geomap.geo.shape;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePointBuffer;

/**
 * Point buffer whose points all share one type; per-point types appear only in getGeometry.
 */
public class DoublePointBufferShape extends DoublePointBuffer implements Shape
{
	protected double bb_x = 0.0f;
	protected double bb_y = 0.0f;
	protected double bb_dx = -1.0f;
	protected double bb_dy = -1.0f;
	
	protected byte type = 0;
	
	public DoublePointBufferShape(byte type)
	{
		this.type = type;
	}
	
	public int getType()
	{
		return type;
	}

	public void getGeometry(DoubleGeometry geometry)
	{
		if (size==0)
			geometry.clear();
		else
		{
			geometry.copyFrom(this);
			// Any other type value keeps whatever types copyFrom produced.
			if (type==1)
			{
				for (int i=0; i<size; i++)
					geometry.types[i] = 1; 
			}
			else if (type==2)
			{
				// first point starts the part, the rest continue it
				geometry.types[0] = 2;
				for (int i=1; i<size; i++)
					geometry.types[i] = 5; 
			}
			else if (type==3)
			{
				// Same layout as type 2, which is also the layout CompressedShape.set writes for a
				// point buffer.
				geometry.types[0] = 3;
				for (int i=1; i<size; i++)
					geometry.types[i] = 5; 
			}
		}
	}
	
	public void resetBoundingBox()
	{
		bb_dx = -1;
	}
	
	public void getBoundingBox(BoundingBox bb)
	{
		// The box stays cached until resetBoundingBox, which merge calls after rewriting the
		// points.
		if (bb_dx<0)
		{
			bb.clear();
			addToBoundingBox(bb);
			bb_x  = bb.x;
			bb_y  = bb.y;
			bb_dx = bb.dx;
			bb_dy = bb.dy;
		}
		else
		{
			bb.x = bb_x;
			bb.y = bb_y;
			bb.dx = bb_dx;
			bb.dy = bb_dy;
		}
	}
}
