/*
 * Integer axis-aligned bounding box in which IS_NAN fields mark an empty rectangle; enlargeRect
 * grows the box to cover another rectangle.
 */
package com.galrodor.map.geomap.geo.rtree;

public class Rectangle
{
	/**
	 * Equal to Integer.MIN_VALUE, the same value as the END constants of the int enumerations.
	 */
	public final static int IS_NAN = 0x80000000;
	
	public int min_x = 0;
	public int min_y = 0;
	
	public int max_x = 0;
	public int max_y = 0;
	
	public
	Rectangle()
	{
		min_x = IS_NAN;
		min_y = IS_NAN;
		
		max_x = IS_NAN;
		max_y = IS_NAN;
	}

	public
	Rectangle(Rectangle r)
	{
		this.min_x = r.min_x;
		this.min_y = r.min_y;
		
		this.max_x = r.max_x;
		this.max_y = r.max_y;
	}

	public void
	clear()
	{
		min_x = IS_NAN;
		min_y = IS_NAN;
		
		max_x = IS_NAN;
		max_y = IS_NAN;
	}
	
	public void
	enlargeRect(Rectangle r)
	{
		// Only min_x is checked for emptiness; an empty rectangle simply copies r's bounds.
		if(min_x == IS_NAN)
		{
			min_x = r.min_x;
			min_y = r.min_y;
			
			max_x = r.max_x;
			max_y = r.max_y;
			
		}else
		{
			if(r.min_x < min_x) min_x = r.min_x;
			if(r.min_y < min_y) min_y = r.min_y;
			if(r.max_x > max_x) max_x = r.max_x;
			if(r.max_y > max_y) max_y = r.max_y;
		}
	}
	
	@Override
	public String
	toString()
	{
		return "("+min_x+","+min_y+") -> ("+max_x+","+max_y+")";
	}

}
