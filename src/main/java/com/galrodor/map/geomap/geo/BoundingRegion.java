package com.galrodor.map.geomap.geo;

import com.galrodor.map.geomap.geo.shape.Shape;

/**
 * This class combines more than one bounding box to
 * represent a more accurate region than a single bounding box.
 */
public class BoundingRegion implements Shape
{
  /**
   * Slots 0..bounding_boxes_size-1 are in use. Every slot up to the array length holds its own
   * non-null instance, which setTo and addBoundingBox write into instead of allocating.
   */
  public BoundingBox bounding_boxes[] = null; // array of bounding boxes
  public int bounding_boxes_size = 0; // number of valid bounding boxes

  public BoundingRegion()
  {}

  public BoundingRegion(double x, double y, double dx, double dy)
  {
    addBoundingBox(x, y, dx, dy);
  }

  public BoundingRegion(BoundingBox bb)
  {
    addBoundingBox(bb);
  }

  public BoundingRegion(BoundingRegion other)
  {
    setTo(other);
  }

  /**
   * Change the size of the internal bounding boxes array
   * to a new size, only growing the array. The number of
   * elements within the new array are instantly also
   * set to this new size.
   *
   * @param size The new size of the array.
   */
  protected void setBoundingBoxesSize(int size)
  {
    // The array only grows. Shrinking just lowers the count and keeps the instances for reuse.
    if (bounding_boxes == null || size > bounding_boxes.length)
    {
      // grow new Array to a power of 2
      int new_size;
      // Picks the smallest power of two that is at least size. Size 5 gives 8, and size 0 or 1
      // gives 1.
      for (new_size = 1; new_size < size; new_size <<= 1)
      {
      }

      BoundingBox new_bounding_boxes[] = new BoundingBox[new_size];
      if (bounding_boxes != null)
      {
        System.arraycopy(bounding_boxes, 0, new_bounding_boxes, 0,
                bounding_boxes.length);
      }
      // Only the new tail is filled. Copied slots keep their existing instances.
      for (int i = ((bounding_boxes == null) ? 0 : bounding_boxes.length);
           i < new_size;
           i++)
      {
        new_bounding_boxes[i] = new BoundingBox();
      }
      bounding_boxes = new_bounding_boxes;
    }
    bounding_boxes_size = size;
  }

  /**
   * Reset the current BoundingRegion to contain no bounding boxes.
   * The internal array is kept for reuse.
   */
  public void clear()
  {
    bounding_boxes_size = 0;
  }

  public int getBoundingBoxNum()
  {
    return bounding_boxes_size;
  }

  public BoundingBox getBoundingBoxAt(int i)
  {
    return bounding_boxes[i];
  }

  public void setTo(BoundingBox bb)
  {
    setBoundingBoxesSize(1);
    bounding_boxes[0].setTo(bb);
  }

  public void setTo(BoundingRegion other)
  {
    setBoundingBoxesSize(other.bounding_boxes_size);
    for (int i = 0; i < bounding_boxes_size; i++)
    {
      bounding_boxes[i].setTo(other.bounding_boxes[i]);
    }
  }

  public void addBoundingBox(BoundingBox bb)
  {
    addBoundingBox(bb.x, bb.y, bb.dx, bb.dy);
  }

  /**
   * Remove a bounding box from the internal array. The removed
   * instance is moved behind the used elements so that it can be
   * reused. See the growing strategy in setBoundingBoxesSize!
   */
  public void removeBoundingBox(int index)
  {
    BoundingBox bb = bounding_boxes[index];
    // Shifts the later boxes down by one, keeping their order.
    System.arraycopy(bounding_boxes, index+1, bounding_boxes, index, bounding_boxes_size-index-1);
    bounding_boxes_size--;
    // Without this, the freed slot would still reference the box now one lower. A later add would
    // then overwrite that live box through the shared reference.
    bounding_boxes[bounding_boxes_size] = bb;
  }

  public void addBoundingRegion(BoundingRegion other)
  {
    for (int i = 0; i < other.bounding_boxes_size; i++)
    {
      BoundingBox bb = other.bounding_boxes[i];
      addBoundingBox(bb.x, bb.y, bb.dx, bb.dy);
    }
  }

  /**
   * Tries to determine whether both specified bounding boxes can be 
   * joined to one bounding box. If so, the joined box is stored in bb.
   * @return true if the bounding boxes were joined.
   */
  protected boolean join(BoundingBox bb, BoundingBox bb2)
  {
    double merge_x = (bb.x < bb2.x) ? bb.x : bb2.x;
    double merge_y = (bb.y < bb2.y) ? bb.y : bb2.y;
    double merge_dx = ((bb.x + bb.dx > bb2.x + bb2.dx) ? bb.x + bb.dx : bb2.x + bb2.dx) - merge_x;
    double merge_dy = ((bb.y + bb.dy > bb2.y + bb2.dy) ? bb.y + bb.dy : bb2.y + bb2.dy) - merge_y;
    double area_sum = (bb.dx*bb.dy)+(bb2.dx*bb2.dy);
    double area_merge = merge_dx*merge_dy;
    
    // Joins when the union area is at most 1% above the sum of both areas. Example: 1x1 boxes at
    // x=0 and x=1 give a union of 2, which is within 2.02, so they join. At x=0 and x=2 the union
    // is 3, so they stay separate. A box inside another always joins. Only bb is changed.
    if (area_merge <= 1.01*area_sum)
    {
      bb.x = merge_x;
      bb.y = merge_y;
      bb.dx = merge_dx;
      bb.dy = merge_dy;
      return true;
    }
    else
      return false;
  }

  public void addBoundingBox(double x, double y, double dx, double dy)
  {
    // Values are copied into a reused slot, so the caller's box is never referenced.
    setBoundingBoxesSize(bounding_boxes_size + 1);
    BoundingBox bb = bounding_boxes[bounding_boxes_size - 1];
    bb.x = x;
    bb.y = y;
    bb.dx = dx;
    bb.dy = dy;

    // try to find joins between bounding boxes and join them
    boolean join_found = true;
    // The loop repeats because the grown box may now join boxes that failed earlier. Each join
    // removes one box, so the loop ends.
    while (join_found)
    {
      // The new box sits in the last slot. Removing an earlier index shifts it down, so it is
      // re-read from the new last slot on each pass.
      BoundingBox new_bb = bounding_boxes[bounding_boxes_size - 1];

      // try to find join
      join_found = false;
      for (int i = 0; i < bounding_boxes_size - 1; i++)
      {
        bb = bounding_boxes[i];
        if (join(new_bb, bb))
        {
          join_found = true;
          removeBoundingBox(i);
          break;
        }
      }
    }
  }

  /**
   * Returns whether an intersection area exist between either
   * one boundingbox of this object and bb.
   * @return false if the BoundingBoxes are disjoint. true otherwise.
   */
  public boolean intersects(BoundingBox bb)
  {
    // Uses the same test as BoundingBox.intersects, where touching counts. An empty region returns
    // false.
    for (int i = 0; i < bounding_boxes_size; i++)
    {
      BoundingBox cur_bb = bounding_boxes[i];
      if (!(bb.x + bb.dx < cur_bb.x) &&
              !(bb.y + bb.dy < cur_bb.y) &&
              !(cur_bb.x + cur_bb.dx < bb.x) &&
              !(cur_bb.y + cur_bb.dy < bb.y))
      {
        return true;
      }
    }
    return false;
  }

  public boolean intersects(double x, double y, double dx, double dy)
  {
    for (int i = 0; i < bounding_boxes_size; i++)
    {
      BoundingBox cur_bb = bounding_boxes[i];
      if (!(x + dx < cur_bb.x) &&
              !(y + dy < cur_bb.y) &&
              !(cur_bb.x + cur_bb.dx < x) &&
              !(cur_bb.y + cur_bb.dy < y))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns whether an intersection area exist between either
   * one boundingbox of this object and one boundingbox of other.
   * @return false if the BoundingBoxes are disjoint. true otherwise.
   */
  public boolean intersects(BoundingRegion other)
  {
    for (int i = 0; i < other.bounding_boxes_size; i++)
    {
      BoundingBox other_bb = other.bounding_boxes[i];
      for (int j = 0; j < bounding_boxes_size; j++)
      {
        BoundingBox this_bb = bounding_boxes[j];
        if (!(other_bb.x + other_bb.dx < this_bb.x) &&
                !(other_bb.y + other_bb.dy < this_bb.y) &&
                !(this_bb.x + this_bb.dx < other_bb.x) &&
                !(this_bb.y + this_bb.dy < other_bb.y))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Test whether the argument bounding box bb lies
   * fully inside one bounding box of the current bounding region.
   */
  public boolean contains(BoundingBox bb)
  {
    // bb must fit inside a single box. Coverage by the union of adjacent boxes is not enough.
    for (int i = 0; i < bounding_boxes_size; i++)
    {
      BoundingBox this_bb = bounding_boxes[i];
      if ((this_bb.x <= bb.x) && (this_bb.y <= bb.y) &&
              (bb.x + bb.dx <= this_bb.x + this_bb.dx) &&
              (bb.y + bb.dy <= this_bb.y + this_bb.dy))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Test whether the argument point (x,y) lies
   * inside the current bounding region.
   */
  public boolean contains(double x, double y)
  {
    for (int i = 0; i < bounding_boxes_size; i++)
    {
      BoundingBox this_bb = bounding_boxes[i];
      if ((this_bb.x <= x) && (this_bb.y <= y) &&
              (x <= this_bb.x + this_bb.dx) &&
              (y <= this_bb.y + this_bb.dy))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Test whether any point in the array argument list lies
   * inside the current bounding region.
   */
  public boolean containsPoint(DoublePointBuffer points)
  {
    for (int j = 0; j < points.size; j++)
    {
      double x = points.x[j];
      double y = points.y[j];
      for (int i = 0; i < bounding_boxes_size; i++)
      {
        BoundingBox this_bb = bounding_boxes[i];
        if ((this_bb.x <= x) && (this_bb.y <= y) &&
                (x <= this_bb.x + this_bb.dx) &&
                (y <= this_bb.y + this_bb.dy))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Clips every bounding box of this region in place against each
   * bounding box of the other region. Please note, the method may
   * loose all precision of a more accurate region like a complex polygon!
   *
   * @param other another bounding region that regulates the outline of
   * the current bounding region
   * @return always false.
   */
  public boolean clip(BoundingRegion other)
  {
    // Every box of this region is clipped against each box of other in turn. The boxes are not
    // re-joined afterwards.
    for (int i = 0; i < other.bounding_boxes_size; i++)
    {
      BoundingBox other_bb = other.bounding_boxes[i];
      for (int j = 0; j < bounding_boxes_size; j++)
      {
        BoundingBox this_bb = bounding_boxes[j];
        this_bb.clip(other_bb);
      }
    }
    return false;
  }

  public void getBoundingBox(BoundingBox bb)
  {
    // bb is cleared first, so an empty region leaves bb empty.
    bb.clear();
    for (int i = 0; i < bounding_boxes_size; i++)
    {
      bb.addBoundingBox(bounding_boxes[i]);
    }
  }

  public void getGeometry(DoubleGeometry geometry)
  {
    BoundingBox this_bb;

    geometry.clear();
    for (int i = 0; i < bounding_boxes_size; i++)
    {
      this_bb = bounding_boxes[i];
      // Adds one area per box, with corners in the order (x,y), (x+dx,y), (x+dx,y+dy), (x,y+dy).
      geometry.newArea(this_bb.x, this_bb.y);
      geometry.addLinearCurve(this_bb.x + this_bb.dx, this_bb.y);
      geometry.addLinearCurve(this_bb.x + this_bb.dx, this_bb.y + this_bb.dy);
      geometry.addLinearCurve(this_bb.x, this_bb.y + this_bb.dy);
    }
  }

  public String toString()
  {
    String result = "";
    for (int i = 0; i < bounding_boxes_size; i++)
    {
      result += "[" + bounding_boxes[i] + "] ";
    }
    return result;
  }
}
