/*
 * Vicinity step for DataBuffer entries: each call takes output arguments for the value, its region
 * and its measure, and returns a long.
 */
package com.galrodor.map.geomap.geo.rtree;

import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.holder.DoubleHolder;

public interface VicinityEnumerationDataBuffer
{

	public long
	nextDataBuffer(
			DataBuffer value_out,
			Rectangle region_out,
			DoubleHolder measure_out);

}
