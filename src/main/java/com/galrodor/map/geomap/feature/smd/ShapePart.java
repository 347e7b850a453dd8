/*
 * Holds one level's slice of a split shape, with its shape id, scale and level.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.geo.shape.DoubleGeometryMergeShape;

public class ShapePart extends DoubleGeometryMergeShape
{
  int    shape_id = -1;
  public double ppu      = 0;
  public int    level    = 0;
}
