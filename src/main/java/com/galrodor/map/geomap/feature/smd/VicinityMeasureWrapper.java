/*
 * Turns an integer-rectangle measure into a double-coordinate one by multiplying each bound by
 * precision before delegating. For example, with precision 0.5 a min_x of 10 becomes 5.0.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.feature.vicinity.VicinityMeasure;
import com.galrodor.map.geomap.geo.rtree.VicinityMeasureRect;

class VicinityMeasureWrapper implements VicinityMeasureRect
{
  VicinityMeasure measure = null;
  double precision = 1.0;

  public VicinityMeasureWrapper(VicinityMeasure measure, double precision)
  {
    this.measure = measure;
    this.precision = precision;
  }

  public double getMeasure(int min_x, int min_y, int max_x, int max_y)
  {
    return measure.getMeasure(min_x*precision, min_y*precision, max_x*precision, max_y*precision);
  }
}
