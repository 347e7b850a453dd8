/*
 * Long-valued spatial enumeration; END is Long.MIN_VALUE, which has only the sign bit set.
 */
package com.galrodor.map.geomap.geo.rtree;

public interface SpatialEnumerationLong
{
	public final static long END = 0x8000000000000000l;
	
	public long
	nextLong(Rectangle rect_check);

}
