package com.galrodor.map.geomap.geo;

/**
* This class represents a rectangle (bounding box). The coordinates
* defines the left upper edge and the extension (dx,dy).
*/
public class BoundingBox
{
	/**
	* x- and y- coordinate of the left, upper edge.
	*/
  public double x = Double.MAX_VALUE;
	public double y = Double.MAX_VALUE;	
	
	/**
	* extension of rectangle
  */
  public double dx = -1.; 
	/**
	 * A negative dx marks an empty box. addPoint and addBoundingBox test only dx, while isEmpty
	 * tests both dx and dy.
	 */
	public double dy = -1.;
	
  public BoundingBox()
  {
    
  }

  public BoundingBox(double argX, double argY, double argDX, double argDY)
  {
    x = argX;
    y = argY;
    dx = argDX;
    dy = argDY;
  }

  public BoundingBox(BoundingBox other)
  {
    x = other.x; y = other.y; dx = other.dx; dy = other.dy;
  }
  
  public boolean equals(Object obj)
  {
    if (!(obj instanceof BoundingBox))
      return false;
    BoundingBox b = (BoundingBox)obj;
    return (x == b.x) && (y == b.y) && (dx == b.dx) && (dy == b.dy);
  }

  public int hashCode()
  {
    int h = hashOf(x);
    h = 31*h + hashOf(y);
    h = 31*h + hashOf(dx);
    return 31*h + hashOf(dy);
  }

  private static int hashOf(double v)
  {
    // Adding 0.0 maps -0.0 to 0.0, matching the == comparison in equals.
    long bits = Double.doubleToLongBits(v + 0.0);
    return (int)(bits ^ (bits >>> 32));
  }
  
  public final String toString()
  {
    return x +","+ y +","+dx+","+dy;
  }
  
  /**
  * Sets the coordinates of the BoundingBox to the coordinates
  * of the argument bb. This method has no special format or well
  * defined sense of correctness of the argument bb.
  */
  public final void setTo(BoundingBox bb)
   {
    x = bb.x;
		y = bb.y;
		dx = bb.dx;
		dy = bb.dy;
  }
  
  /**
  * Returns the bounding box to an uninitialized
  * state overwriting all elements with neutral
  * values.
  */
  public final void clear()
  {
     x = Double.MAX_VALUE;
		 y = Double.MAX_VALUE;
		 dx = -1.; dy = -1.; 
  }
  
  /**
  * Add a point to a already specified bounding box.
  * If the bounding box is not initialized, only one point
  * will be represented (i.e. x, y but no dx, dy).
  */
  public final void addPoint(DoublePoint p)
  {
     if (p == null) return;
     addPoint(p.x, p.y);
  }

  /**
  * Add a point to a already specified bounding box.
  * If the bounding box is not initialized, only the 
  * first point will be represented (i.e. x, y but no dx, dy).
  */
  public final void addPoint(double px, double py)
  {
     // The first point gives a zero-size box, which isEmpty() reports as not empty. Example:
     // adding (2,3) then (0,5) gives x=0, dx=2, y=3, dy=2.
     if (dx<0.)
	  {  // First Point
 		  x = px;
		  y = py;
		  dx = 0.;
		  dy = 0.;
	  }
	  else // following points
	  {   
		  double xdiff = px - x;
		  // Growing to the left keeps the right edge, so dx grows by the distance x moves.
		  if (xdiff < 0)
		  {
			dx -= xdiff;
			x = px;
		  }
		  else
		  {
			if (dx < xdiff)
			  dx = xdiff;
		  }

		  double ydiff = py - y;
		  if (ydiff < 0)
		  {
			dy -= ydiff;
			y = py;
		  }
		  else
		  {
			if (dy < ydiff)
			  dy = ydiff;
		  }
	  }
  }


   /**
   * Add the first point of a bounding box.
   * Conforms to addNextPoint().
   */
  public final void addFirstPoint(DoublePoint p)
  {
    addFirstPoint(p.x, p.y);
  }

  /**
   * Add the first point of a bounding box.
   * Conforms to addNextPoint().
   */
  public final void addFirstPoint(double px, double py)
  {
 		  // Overwrites regardless of the current content, unlike addPoint.
 		  x = px;
		  y = py;
		  dx = 0;
		  dy = 0;
  }

  /**
   * Add any point to an already existing bounding box.
   * NOT! WORKING WITH EMPTY BOUNDINGBOX!
   */
  public final void addNextPoint(DoublePoint p)
  {
    addNextPoint(p.x, p.y);
  }
  
  /**
   * Add any point to an already existing bounding box.
   * NOT! WORKING WITH EMPTY BOUNDINGBOX!
   */
  public final void addNextPoint(double px, double py)
  {
		  // Skips the dx<0 test of addPoint, so callers start the box with addFirstPoint.
		  double xdiff = px - x;
		  if (xdiff < 0)
		  {
			dx -= xdiff;
			x = px;
		  }
		  else
		  {
			if (dx < xdiff)
			  dx = xdiff;
		  }

		  double ydiff = py - y;
		  if (ydiff < 0)
		  {
			dy -= ydiff;
			y = py;
		  }
		  else
		  {
			if (dy < ydiff)
			  dy = ydiff;
		  }
  }
	
  /**
  * Add a BoundingBox to the current BoundingBox.
  * The result is the smallest BoundingBox covering too
  * areas. If the given BoundingBox is uninitialized,
  * there won't be any change done.
  */
  public final void addBoundingBox(BoundingBox bb)
  {
	  // Only dx is tested for the empty marker.
	  if (bb.dx < 0) return; // no initialized boundingbox, no change

	  if (dx < 0)
	  { // no former points added
		x = bb.x; y = bb.y; dx = bb.dx; dy = bb.dy;
	  }
	  else
	  {
		// The left and top edges move first, with dx and dy grown to keep the old far edge. The
		// far-edge checks then use the updated x and y. Example: x=0,dx=2 merged with x=-1,dx=5
		// gives x=-1,dx=3 first, then dx=5.
		if (bb.x < x)
		{
		  dx = x+dx-bb.x;
		  x = bb.x;
		}
		if (bb.y < y)
		{
		  dy = y+dy-bb.y;
		  y = bb.y;
		}
		if (bb.x+bb.dx > x+dx)
		  dx = bb.x+bb.dx-x;
		if (bb.y+bb.dy > y+dy)
		  dy = bb.y+bb.dy-y;
	  }
	}
	
	/**
	* Returns whether an intersection area exist between this
	* boundingbox and bb. 
	  @return false if the BoundingBoxes are disjoint. true otherwise.
	*/
	public boolean intersects(BoundingBox bb)
	{
		// The comparisons are strict, so boxes that only touch at an edge or corner count as
		// intersecting.
		if (bb.x + bb.dx < x) return false;
		if (bb.y + bb.dy < y) return false;
		if (x + dx < bb.x) return false;
		if (y + dy < bb.y) return false;
		// intersecting
		return true;
	}
	
  /**
	* Returns whether an intersection area exist between this
	* boundingbox and bb. The intersection area may be increased with the expansion
  * values ex, ey.
	  @return false if the BoundingBoxes are disjoint. true otherwise.
	*/
	public boolean inVicinity(BoundingBox bb, double ex, double ey)
	{
		// Boxes up to ex apart in x and ey apart in y still report true.
		if (bb.x + bb.dx + ex < x) return false;
		if (x + dx + ex < bb.x) return false;
		if (bb.y + bb.dy + ey < y) return false;
		if (y + dy + ey < bb.y) return false;
		// intersecting
		return true;
	}


  /**
	* Calculates the intersection of this BoundingBox with bb.
	* The method creates and returns a new BoundingBox
	* representing the intersection, if one exists. 
  * If both bounding boxes are disjoint, a null reference will be returned.
	*/
  public final BoundingBox getIntersection(BoundingBox bb)
  {
	  double x1 = bb.x > this.x ? bb.x : this.x;
	  double x2 = bb.x+bb.dx < this.x+this.dx ? bb.x+bb.dx : this.x+this.dx;
	  // Touching boxes give a box of zero width or height, not null.
	  if (x2 < x1) return null;

	  double y1 = bb.y > this.y ? bb.y : this.y;
	  double y2 = bb.y+bb.dy < this.y+this.dy ? bb.y+bb.dy : this.y+this.dy;
	  if (y2 < y1) return null;

	  return new BoundingBox(x1,y1,x2-x1,y2-y1);
  }
	  
  /**
  * Returns whether the boundingbox describes a
  * bounding box object or any point object (x,y).
  @return true if the boundingbox is uninitialized.
  */
  public final boolean isEmpty()
  {
    // A single point (dx=dy=0) is not empty.
    return (dx < 0.) || (dy < 0.);
  }
	
  /**
  * Test whether the argument bounding box bb lies
  * fully inside the current bounding box.
  */
  public final boolean contains(BoundingBox bb)
  {
    // Edges are inclusive: an identical box is contained.
    return (x <= bb.x) && (y <= bb.y) && (bb.x+bb.dx <= x+dx) && (bb.y+bb.dy <= y+dy);
  }

  /**
   * Test whether the argument point
   * lies fully inside the current bounding box.
   */
  public final boolean contains(DoublePoint p)
  {
     return (x <= p.x) && (y <= p.y) && (p.x <= x+dx) && (p.y <= y+dy);
  }

  /**
   * Test whether the argument point
   * lies fully inside the current bounding box.
   */
  public final boolean contains(double px, double py)
  {
     return (x <= px) && (y <= py) && (px <= x+dx) && (py <= y+dy);
  }
  
  /**
  * Enlarge the bounding box the amount of the specified distances
  * around the original bounding box.
  */
  public final void extend(double xdist, double ydist)
  {
     // Negative distances shrink the box. Shrinking past zero extent makes dx or dy negative, and
     // isEmpty() then returns true.
     this.x -= xdist;
     this.y -= ydist;
     this.dx += 2.*xdist;
     this.dy += 2.*ydist;
  }

  /**
   * Enlarge the bounding box the amount of the specified distance
   * around the original bounding box.
   */
  public final void extend(double dist)
  {
     this.extend(dist, dist);
  }
  
  /**
  * Shrink this bounding box so that it lies within
  * the original bounding box and the specified bounding box. 
  */
  public void clip(BoundingBox bb)
  {
    // The far edges are captured before x and y are moved.
    double x2 = this.x+this.dx;
    double y2 = this.y+this.dy;
    
    if (bb.x > this.x)
      this.x = bb.x;
    
    if (bb.y > this.y)
      this.y = bb.y;

    this.dx = (bb.x+bb.dx < x2 ? bb.x+bb.dx : x2)-this.x;
    
    this.dy = (bb.y+bb.dy < y2 ? bb.y+bb.dy : y2)-this.y;
  }
	
  /**
   @return area of bounding box (dx*dy)
   */
  public final double getArea()
  {
    return dx*dy;
  }

  /**
   @return length of largest extension 
   */
  public final double getMaxExtension()
  {
    return dx>dy ? dx : dy; 
  }
}
