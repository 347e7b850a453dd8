/*
 * Growable list of preallocated DoublePoint3D slots, where setPoint and addPoint overwrite
 * coordinates of an existing object instead of storing the caller's. size marks how many slots are
 * in use; clear only resets it, so later slots keep old values for reuse.
 */
package com.galrodor.map.geomap.geo3D;

public class Point3DVector
{
  DoublePoint3D[] points;
  int size = 0;

  public Point3DVector(int init_size)
  {
    setBufferSize(10);
  }

  public Point3DVector()
  {
    this(10);
  }

  public Point3DVector(Point3DVector p)
  {
    this(10);
    clone(p);
  }

  public final void clone(Point3DVector p)
  {
    setSize(p.getSize());
    // Copies coordinates into this vector's own points, so the two vectors share no point objects.
    for (int idx = 0; idx < this.size; idx++) {
      this.points[idx].x = p.points[idx].x;
      this.points[idx].y = p.points[idx].y;
      this.points[idx].z = p.points[idx].z;
    }
  }

  public final int getSize()
  {
    return this.size;
  }

  public final DoublePoint3D[] getPoints()
  {
    // The array can be longer than getSize; only the first size entries are in use, and they are
    // live.
    return this.points;
  }

  public final DoublePoint3D getPoint(int index)
  {
    return this.points[index];
  }

  public final void setSize(int argSize)
  {
    ensureCapacity(argSize);
    this.size = argSize;
  }

  public final void ensureCapacity(int argSize)
  {
    if (this.points.length < argSize)
      setBufferSize(argSize);
  }

  private final void setBufferSize(int newSize)
  {
    DoublePoint3D[] newObj = new DoublePoint3D[newSize];
    if (this.points != null) {
      int theSize = this.points.length;

      int i = 0;
      // Existing point objects carry over so references from getPoint stay attached; only new
      // slots get fresh points.
      for (; (i < theSize) && (i < newSize); i++) {
        newObj[i] = this.points[i];
      }
      for (i = theSize; i < newSize; i++)
        newObj[i] = new DoublePoint3D();
    }
    else {
      for (int i = 0; i < newSize; i++) {
        newObj[i] = new DoublePoint3D();
      }
    }
    this.points = newObj;
  }

  public final void clear()
  {
    this.size = 0;
  }

  public final void setPoint(int index, double x, double y, double z)
  {
    // Growth doubles the index: writing index 10 into a length-10 array resizes it to 20.
    if (index >= this.points.length)
      setBufferSize(index * 2);
    if (index >= this.size)
      this.size = (index + 1);
    DoublePoint3D bp = this.points[index];
    bp.x = x;
    bp.y = y;
    bp.z = z;
  }

  public final void setPoint(int index, DoublePoint3D p)
  {
    setPoint(index, p.x, p.y, p.z);
  }

  public final void addPoint(DoublePoint3D p)
  {
    setPoint(this.size, p.x, p.y, p.z);
  }

  public final void addPoint(double x, double y, double z)
  {
    setPoint(this.size, x, y, z);
  }
}
