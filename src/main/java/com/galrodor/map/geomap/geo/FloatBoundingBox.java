package com.galrodor.map.geomap.geo;

/**
 * provides all methods needed for a bounding box with floating point coordinates
 */
public class FloatBoundingBox
{
  /**
   * The box spans x..x+dx and y..y+dy. A negative dx marks the empty box, as set here and by
   * clear().
   */
  public float x  = Float.MAX_VALUE;
  public float y  = Float.MAX_VALUE;
  public float dx = -1f;
  public float dy = -1f;

  /**
   * creates an empty bounding box
   */
  public FloatBoundingBox()
  {
  }

  /**
   * creates a new bounding box
   */
  public FloatBoundingBox(float argX, float argY, float argDx, float argDy)
  {
    x = argX;
    y = argY;
    dx = argDx;
    dy = argDy;
  }

  /**
   * equals() method
   * @param obj FloatBoundingBox
   * @return boolean
   */
  public boolean equals(Object obj)
  {
    if (!(obj instanceof FloatBoundingBox))
      return false;
    FloatBoundingBox b = (FloatBoundingBox) obj;
    return x == b.x && y == b.y && dx == b.dx && dy == b.dy;
  }

  public int hashCode()
  {
    // Adding 0f maps -0f to 0f, matching the == comparison in equals.
    int h = Float.floatToIntBits(x + 0f);
    h = 31 * h + Float.floatToIntBits(y + 0f);
    h = 31 * h + Float.floatToIntBits(dx + 0f);
    return 31 * h + Float.floatToIntBits(dy + 0f);
  }

  /**
   *
   * @param r FloatBoundingBox
   */
  public FloatBoundingBox(FloatBoundingBox r)
  {
    x = r.x;
    y = r.y;
    dx = r.dx;
    dy = r.dy;
  }

  public final String toString()
  {
    return x + "," + y + "," + dx + "," + dy;
  }

  /**
   * setTo method
   * @param bb FloatBoundingBox
   */
  public final void setTo(FloatBoundingBox bb)
  {
    x = bb.x;
    y = bb.y;
    dx = bb.dx;
    dy = bb.dy;
  }

  /**
   * clear method
   */
  public final void clear()
  {
    x = Float.MAX_VALUE;
    y = Float.MAX_VALUE;
    dx = -1f;
    dy = -1f;
  }

  /**
   * addPoint method
   * @param p FloatPoint
   */
  public final void addPoint(FloatPoint p)
  {
    if (p != null)
      addPoint(p.x, p.y);
  }

  /**
   * adds a point to the bounding box
   * @param px float
   * @param py float
   */
  public final void addPoint(float px, float py)
  {
    // The first point added to an empty box gives a zero-size box at that point.
    if (dx < 0)
    {
      x = px;
      y = py;
      dx = 0;
      dy = 0;
    }
    else
    {
      // Example: box (0,0,2,2) plus point (-1,3) gives x = -1, dx = 3 and dy = 3.
      float xdiff = px - x;
      if (xdiff < 0)
      {
        dx -= (xdiff);
        x = px;
      }
      else if (dx < xdiff)
        dx = xdiff;

      float ydiff = py - y;
      if (ydiff < 0)
      {
        dy -= (ydiff);
        y = py;
      }
      else if (dy < ydiff)
        dy = ydiff;

    }
  }

  /**
   * adds a bounding box to the actual bounding box (enlarging it)
   * @param bb FloatBoundingBox
   */
  public final void addBoundingBox(FloatBoundingBox bb)
  {
    // An empty argument is ignored; an empty box takes the argument as it is.
    if (bb.dx < 0.0)
      return;
    if (dx < 0.0)
    {
      x = bb.x;
      y = bb.y;
      dx = bb.dx;
      dy = bb.dy;
      return;
    }
    if (bb.x < x)
    {
      dx = x + dx - bb.x;
      x = bb.x;
    }
    if (bb.y < y)
    {
      dy = y + dy - bb.y;
      y = bb.y;
    }
    if (bb.x + bb.dx > x + dx)
      dx = bb.x + bb.dx - x;
    if (bb.y + bb.dy > y + dy)
      dy = bb.y + bb.dy - y;
  }

  /**
   * @param bb FloatBoundingBox
   * @return boolean
   */
  public boolean intersects(FloatBoundingBox bb)
  {
    // Edges are closed, so boxes that only touch count as intersecting.
    if (bb.x + bb.dx < x)
      return false;
    if (bb.y + bb.dy < y)
      return false;
    if (x + dx < bb.x)
      return false;
    if (y + dy < bb.y)
      return false;
    return true;
  }

  /**
   * Like intersects, but allows a gap of up to ex horizontally and ey vertically.
   */
  public boolean inVicinity(FloatBoundingBox bb, float ex, float ey)
  {
    if (bb.x + bb.dx + ex < x)
      return false;
    if (x + dx + ex < bb.x)
      return false;
    if (bb.y + bb.dy + ey < y)
      return false;
    if (y + dy + ey < bb.y)
      return false;
    return true;
  }

  /**
   * @param bb FloatBoundingBox
   * @return FloatBoundingBox
   */
  public final FloatBoundingBox getIntersection(FloatBoundingBox bb)
  {
    // Returns null when the boxes are disjoint; touching boxes give a zero-width or zero-height
    // result.
    float x1 = bb.x > x ? bb.x : x;
    float x2 = bb.x + bb.dx < x + dx ? bb.x + bb.dx : x + dx;

    if (x2 < x1)
      return null;

    float y1 = bb.y > y ? bb.y : y;
    float y2 = bb.y + bb.dy < y + dy ? bb.y + bb.dy : y + dy;

    if (y2 < y1)
      return null;
    return new FloatBoundingBox(x1, y1, x2 - x1, y2 - y1);
  }

  public final boolean contains(FloatBoundingBox bb)
  {
    // Bounds are inclusive on all sides.
    return x <= bb.x && y <= bb.y && bb.x + bb.dx <= x + dx && bb.y + bb.dy <= y + dy;
  }

  public final boolean contains(DoublePoint p)
  {
    return x <= p.x && y <= p.y && p.x <= x + dx && p.y <= y + dy;
  }

  public final boolean contains(float px, float py)
  {
    return x <= px && y <= py && px <= x + dx && py <= y + dy;
  }

  /**
   * @param xdist float
   * @param ydist float
   */
  public final void extend(float xdist, float ydist)
  {
    // Moves every side out by the distance; negative values shrink the box.
    x -= xdist;
    y -= ydist;
    dx += (2 * xdist);
    dy += (2 * ydist);
  }

  /**
   * @param dist float
   */
  public final void extend(float dist)
  {
    extend(dist, dist);
  }

  /**
   * keeps the parts which are inside the given bounding box and kicks out the ones which are outside
   * @param bb FloatBoundingBox
   */
  public void clip(FloatBoundingBox bb)
  {
    // The far edges are saved before x and y move. Example: (0,0,10,10) clipped by (2,3,5,4) gives
    // (2,3,5,4).
    float x2 = x + dx;
    float y2 = y + dy;

    if (bb.x > x)
      x = bb.x;
    if (bb.y > y)
      y = bb.y;

    dx = (bb.x + bb.dx < x2 ? bb.x + bb.dx : x2) - x;
    dy = (bb.y + bb.dy < y2 ? bb.y + bb.dy : y2) - y;
  }

  /**
   * @return float
   */
  public final float getArea()
  {
    return dx * dy;
  }

  /**
   * returns true if dx < 0 or dy < 0
   * @return boolean
   */
  public final boolean isEmpty()
  {
    // A single-point box (dx = dy = 0) is not empty.
    return dx < 0 || dy < 0;
  }

  public final float getMaxExtension()
  {
    return dx > dy ? dx : dy;
  }
}
