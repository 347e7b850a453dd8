/*
 * Supplies successive point arrays by filling a caller-given Point3DVector.
 */
package com.galrodor.map.geomap.geo3D;

public abstract interface Point3DVectorEnumeration
{
  public abstract boolean nextArray(Point3DVector v);
}
