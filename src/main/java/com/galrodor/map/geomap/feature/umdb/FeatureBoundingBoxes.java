/*
 * Keeps parallel arrays of feature ids and float bounding-box extents, with a count and a loaded
 * flag.
 */
package com.galrodor.map.geomap.feature.umdb;

class FeatureBoundingBoxes
{
  boolean loaded = false;

  int feature_num = 0;
  int[] feature_ids = null;

  float[] bb_min_x = null;
  float[] bb_min_y = null;
  float[] bb_max_x = null;
  float[] bb_max_y = null;
}
