/*
 * Mutable 3D point with public coordinates, changed in place by AffineTransform3D.transform and
 * kept as reusable slots in Point3DVector.
 */
package com.galrodor.map.geomap.geo3D;

public class DoublePoint3D
{
  public double x;
  public double y;
  public double z;

  public DoublePoint3D()
  {
    x = 0.0D;
    y = 0.0D;
    z = 0.0D;
  }

  public DoublePoint3D(double argX, double argY, double argZ)
  {
    x = argX;
    y = argY;
    z = argZ;
  }

  public DoublePoint3D(DoublePoint3D p)
  {
    x = p.x;
    y = p.y;
    z = p.z;
  }

  /**
   * Copies values, not the reference.
   */
  public final void setTo(DoublePoint3D p)
  {
    x = p.x;
    y = p.y;
    z = p.z;
  }

  public final String toString()
  {
    return "x:" + x + " y:" + y + " z:" + z;
  }
}
