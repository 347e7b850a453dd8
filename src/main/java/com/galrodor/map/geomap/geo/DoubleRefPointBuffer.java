package com.galrodor.map.geomap.geo;

/**
 * Growable array of DoublePoint references. Entries 0..size-1 are valid, and positions beyond may
 * hold stale references. Subclasses hook in by overriding setCapacity and remove, which the base
 * methods call virtually.
 */
public class DoubleRefPointBuffer
// ---------------------------------------------------------------------------------- 
{
  /**
   * This Object is used for save all the points in the field points. 
   * It can add points ,delete points, change points ...
   */
  public DoublePoint[] points = null;
  public int           size   = 0;                     // number of points

  public DoubleRefPointBuffer()
  // ---------------------------------------------------------------------------------- 
  {
  }

  /*
   * This Method crate a empty DoublePointBuffer with a special size of points (size).
   */
  public DoubleRefPointBuffer(int argCapacity)
  // ---------------------------------------------------------------------------------- 
  {
    setCapacity(argCapacity);
  }

  /*
   * This Method crate a empty DoublePointBuffer with a special size of points (size).
   * This method has the same function as his partner with one parameter. 
   * The second parameter is only used for distinguish between this two methods.
   * 
   */
  public DoubleRefPointBuffer(int argCapacity, boolean argHasZ)
  // ---------------------------------------------------------------------------------- 
  {
    setCapacity(argCapacity);
  }

  /*
   * This method creates a copy of a Object of the the class DoubleRefPointBuffer;
   * the points themselves are copied if argDeepCopy is set
   */
  public DoubleRefPointBuffer(DoubleRefPointBuffer argGeo, boolean argDeepCopy)
  // ---------------------------------------------------------------------------------- 
  {
    // Capacity is set to exactly the source size, so the copy never grows the array.
    if (argGeo.size > 0)
    {
      setCapacity(argGeo.size);
      addPoints(argGeo, argDeepCopy);
    }
  }

  /*
   * creates a point with the default coordinates
   */
  public DoublePoint createPoint()
  // ---------------------------------------------------------------------------------- 
  {
    // All point creation goes through this method, so a subclass can supply its own point objects.
    return (new DoublePoint());
  }

  /*
   * creates a point with the with the given coordinates
   */
  public DoublePoint createPoint(double ax, double ay)
  // ---------------------------------------------------------------------------------- 
  {
    DoublePoint p = createPoint();
    p.x = ax;
    p.y = ay;
    return (p);
  }

  /*
   * creates a point with the with the given coordinates
   */
  public DoublePoint createPoint(DoublePoint p)
  // ---------------------------------------------------------------------------------- 
  {
    DoublePoint rp = createPoint();
    rp.x = p.x;
    rp.y = p.y;
    return (rp);
  }

  /*
   * This method copy the content out of a given DoublePointBuffer (argGeo) into
   * our vacant DoublePointBuffer
   */
  public void copyFrom(DoubleRefPointBuffer argGeo, boolean argDeepCopy)
  // ---------------------------------------------------------------------------------- 
  {
    clear();
    // Without argDeepCopy both buffers share the same point objects.
    addPoints(argGeo, argDeepCopy);
  }

  /*
   * This method copy the content out of a given DoublePointBuffer (argGeo) into
   * our DoublePointBuffer, but only behind the content we already have in our 
   * DoublePointBuffer.
   */
  public void addPoints(DoubleRefPointBuffer argGeo, boolean argDeepCopy)
  // ---------------------------------------------------------------------------------- 
  {
    if (argGeo.size != 0)
    {
      // In a shallow copy a coordinate changed through one buffer shows in the other.
      ensureCapacity(size + argGeo.size);

      if (argDeepCopy)  // deep copy of points
      {
        for (int i = 0; i < argGeo.size; i++)
        {
          points[size + i] = createPoint(argGeo.points[i]);
          DoublePoint p = new DoublePoint(argGeo.points[i]);
        }
      }
      else
        System.arraycopy(argGeo.points, 0, points, this.size, argGeo.size);

      size = size + argGeo.size;
    }
  }

  /*
   * get the current size (all used points)
   */
  public final int getSize()
  // ---------------------------------------------------------------------------------- 
  {
    return (size);
  }  


  public final boolean isEmpty()
  // ---------------------------------------------------------------------------------- 
  {
    return(size == 0);
  }
  

  public final void setSize(int argSize)
  // ---------------------------------------------------------------------------------- 
  // Caution: positions added by growing the size are not filled with points
  {
    // Shrinking keeps the references beyond the new size in the array.
    if (points == null || argSize > points.length)
      ensureCapacity(argSize);

    size = argSize;
  }

  /*
   *  resets the number of points; the point array is kept
   */
  public void clear()
  // ---------------------------------------------------------------------------------- 
  {
    size = 0;
  }
  

  public final int addPoint(double ax, double ay)
  // ---------------------------------------------------------------------------------- 
  {
    return (addPoint(createPoint(ax, ay)));

  }

  /*
   * add a new Point at the end of the point-buffer 
   * @return the index of the added point in the pointbuffer
   */
  public final int addPoint(DoublePoint p)
  // ---------------------------------------------------------------------------------- 
  {
    // ensureCapacity grows by about half, so repeated appends cost amortized constant time.
    if (points == null || size >= points.length)
      ensureCapacity(size + 1);

    points[size] = p;
    return (size++);
  }
  

  public final int insertPoint(int argIndex, double ax, double ay)
  // ---------------------------------------------------------------------------------- 
  {
    return (insertPoint(argIndex, createPoint(ax, ay)));
  }

  /*
   * insert a new point into the points-buffer at a certain index and
   * copy them up 
   * @return the former size of the pointbuffer
   */
  public final int insertPoint(int argIndex, DoublePoint p)
  // ---------------------------------------------------------------------------------- 
  {
    if (points == null || size >= points.length)
      ensureCapacity(size + 1);

    // argIndex must lie in 0..size.
    if (argIndex < size)
      System.arraycopy(points, argIndex, points, argIndex + 1, size - argIndex);

    points[argIndex] = p;

    return (size++);
  }

  /*
   * sets the capacity of the pointbuffer; the actual points are kept
   * up to the new capacity
   */
  public void setCapacity(int argCapacity)
  // ---------------------------------------------------------------------------------- 
  {

    // The same capacity is a no-op. size is clamped before the copy, so shrinking discards
    // trailing points.
    if (points == null || argCapacity != points.length)
    {
      DoublePoint[] new_points = new DoublePoint[argCapacity];

      if (size > argCapacity)
        size = argCapacity;

      if (points != null)
        if (size > 0)
          System.arraycopy(points, 0, new_points, 0, size);

      points = new_points;
    }
  }

  /*
   * sets the new size of the buffer so that there are no available
   * positions in the buffer
   */
  public void trim()
  // ---------------------------------------------------------------------------------- 
  {
    setCapacity(size);

  }

  /*
   * grows the capacity of the buffer if it is smaller than the
   * required capacity
   */
  public final void ensureCapacity(int argRequiredCapacity)
  // ---------------------------------------------------------------------------------- 
  {
    int toCapacity;
    int new_capacity;

    // Starts at 2 and grows by half until large enough. Example: empty buffer, required 10 gives
    // 2, 3, 4, 6, 9, 13, so the capacity becomes 13. Nothing changes when the capacity already
    // suffices.
    if (points == null || points.length < argRequiredCapacity)
    {
      if (points == null || points.length < 2)
        toCapacity = 2;
      else
        toCapacity = points.length;

      for (new_capacity = toCapacity; new_capacity < argRequiredCapacity;)
        new_capacity += new_capacity >> 1;

      setCapacity(new_capacity);
    }
  }

  
  public void removePoint(int argIndex)
  // ---------------------------------------------------------------------------------- 
  {
    remove(argIndex, 1); // methods of subclasses may be different
  }

  /*
   * returns the index of the given DoublePoint object within this DoublePointBuffer
   */
  public int indexOf(DoublePoint argP)
  // ---------------------------------------------------------------------------------- 
  {
    // Matches by identity (==), not by equals.
    for (int i = 0; i < size; i++)
      if (points[i] == argP)
        return (i);

    return (-1);
  }

  /*
   * delete a given DoublePoint object which is in the DoublePointBuffer
   */
  public void removePoint(DoublePoint argP)
  // ---------------------------------------------------------------------------------- 
  {
    // Matches by identity, like indexOf.
    for (int i = size - 1; i >= 0; i--)
      if (points[i] == argP)
        removePoint(i);
  }

  /*
   * This method extends the given bounding box by the points in the DoublePointBuffer
   */
  public final void addToBoundingBox(BoundingBox bb)
  // ---------------------------------------------------------------------------------- 
  {
    for (int i = 0; i < size; i++)
      bb.addPoint(points[i]);
  }

  /*
   *  delete a certain number of points out of the buffer
   */
  public void remove(int argIndex, int argCount)
  // -----------------------------------------------------------------------------------
  {
    // Example: size 10, remove(2,3) leaves size 7; a range reaching the end truncates at argIndex.
    if (argCount >= 1 && argIndex < size)
    {
      if (argIndex + argCount >= size)
        size = argIndex;
      else
      {
        int end_index = argIndex + argCount;
        System.arraycopy(points, end_index, points, argIndex, size - end_index);
        size -= argCount;
      }
    }
  }

  /*
   * release the point-array, and the size
   */
  public void release()
  // ---------------------------------------------------------------------------------- 
  // method which is needed to release memory (i.e. setting to null all references)
  {
    // The buffer stays usable; the next addPoint recreates the array.
    size = 0;
    points = null;
  }
  
  // to support debugging
  public String toString()
  // ----------------------------------------------------------------------------------- 
  {
    StringBuffer result = new StringBuffer();

    result.append("[");
    for (int i = 0; i < size; i++)
    {
      if (i > 0)
        result.append(",");

      result.append("(");
      result.append(points[i].x);
      result.append(",");
      result.append(points[i].y);
      result.append(")");
    }
    result.append("]");

    return (result.toString());
  }

}
