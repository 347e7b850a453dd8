/*
 * Measures a candidate against a fixed shape by passing both shapes to the builder's distance
 * method. Every object given to getMeasure must be a Feature, or the cast fails.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.geo.rtree.VicinityMeasureObject;
import com.galrodor.map.geomap.geo.shape.Shape;

class VicinityMeasureFeature implements VicinityMeasureObject
{
  Shape shape;
  SMDNameIndexBuilder builder;

  public VicinityMeasureFeature(SMDNameIndexBuilder builder, Shape shape)
  {
    this.shape = shape;
    this.builder = builder;
  }

  public double getMeasure(Object o)
  {
    Shape another_shape = ((Feature)o).shape;
    return builder.distance(shape, another_shape);
  }
}
