/*
 * Enumeration step for DataBuffer entries: each call takes a buffer and a Rectangle and returns a
 * long.
 */
package com.galrodor.map.geomap.geo.rtree;

import com.galrodor.map.geomap.util.DataBuffer;

public interface SpatialEnumerationDataBuffer
{
	public long
	nextDataBuffer(DataBuffer storage_buffer, Rectangle rect_check);
}
