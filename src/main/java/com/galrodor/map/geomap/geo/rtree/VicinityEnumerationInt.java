/*
 * Int vicinity step that reports region and measure through output arguments; END equals
 * Integer.MIN_VALUE.
 */
package com.galrodor.map.geomap.geo.rtree;

import com.galrodor.map.geomap.util.holder.DoubleHolder;

public interface VicinityEnumerationInt
{

	public final static int END = 0x80000000; // IS_NAN
	
	public int
	nextInt(
			Rectangle region_out,
			DoubleHolder measure_out);

}
