/*
 * Object vicinity step that reports region and measure through output arguments and returns the
 * value.
 */
package com.galrodor.map.geomap.geo.rtree;

import com.galrodor.map.geomap.util.holder.DoubleHolder;

public interface VicinityEnumerationObject
{

	public Object
	nextObject(
			Rectangle region_out,
			DoubleHolder measure_out);
}
