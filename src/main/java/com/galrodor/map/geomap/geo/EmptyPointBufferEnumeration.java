/*
 * Reports no point buffers at all; one stateless shared INSTANCE serves every caller.
 */
package com.galrodor.map.geomap.geo;

public class EmptyPointBufferEnumeration implements PointBufferEnumeration
{
  public final static EmptyPointBufferEnumeration INSTANCE = new EmptyPointBufferEnumeration();
  
  
  public boolean nextPointBuffer(DoublePointBuffer buffer)
  // --------------------------------------------------------  
  {
    return false;
  }
}
