/*
 * Fills a caller-given buffer with the next point set and returns false once none remain.
 */
package com.galrodor.map.geomap.geo;

public interface PointBufferEnumeration {
   public boolean nextPointBuffer( DoublePointBuffer point_array );
}
