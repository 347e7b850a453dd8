/*
 * Int-valued spatial enumeration; END equals Integer.MIN_VALUE, the same value as
 * Rectangle.IS_NAN.
 */
package com.galrodor.map.geomap.geo.rtree;

public interface SpatialEnumerationInt
{
	public final static int END = 0x80000000; // IS_NAN
	
	public int
	nextInt(Rectangle rect_check);

}
