/*
 * Presents the points of a DoubleGeometry from start up to end to Java2D as a Shape, and serves as
 * its own PathIterator. setTo points the shape at the geometry's arrays and empties the cached
 * bounding box. getPathIterator captures an optional transform and rewinds the cursor, after which
 * currentSegment, next and isDone walk the points, each contour or polyline start becoming a move
 * and every other point a line. Because the iterator is the shape itself, only one iteration can
 * run at a time.
 */
package com.galrodor.map.geomap.render.awt;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.GeometryUtils;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

class AWTShape extends DoubleGeometry implements Shape, PathIterator {
  /**
   * First point index used; end is the index just after the last one.
   */
  int     start = 0;
  int     end = 0;
  int     winding_rule = 0;
  /**
   * Iteration cursor, rewound to start by getPathIterator.
   */
  int     index = 0;
  BoundingBox bb = null;
  AffineTransform at = null;
  double[] matrix = new double[6];
  /**
   * Transform coefficients copied from at; read only while at is non-null.
   */
  double xx = 1.0, xy = 0.0, tx = 0.0, yx = 1.0, yy = 0.0, ty = 0.0;

  public AWTShape() { }

/**
 * Sets the contents of this AWTShape.
 * This method does not copy the geometry, but uses the geometry directly! Thus,
 * be aware that the given DoubleGeometry must not be changed as long as it is
 * used in the AWTShape object!
 */
  public void setTo(DoubleGeometry g, int start, int end, int winding_rule) {
    this.x = g.x;
    this.y = g.y;
    this.types = g.types;
    this.start = start;
    this.end = end;
    this.winding_rule = winding_rule;
    // Empties the cached box so it no longer describes the previous geometry.
    if (bb != null) {
      bb.clear();
    }
  }

  public boolean contains(Point2D p) {
    return GeometryUtils.isInsideGeometryPolygon(this, start, end, p.getX(), p.getY());
  }

  public boolean contains(Rectangle2D r) {
    return contains(r.getX(), r.getY(), r.getWidth(), r.getHeight());
  }
  
  public boolean contains(double x, double y) {
    return GeometryUtils.isInsideGeometryPolygon(this, start, end, x, y);
  }

  /**
   * True only when all four corners of the rectangle test inside the polygon between start and
   * end.
   */
  public boolean contains(double x, double y, double w, double h) {
    return GeometryUtils.isInsideGeometryPolygon(this, start, end, x, y)
        && GeometryUtils.isInsideGeometryPolygon(this, start, end, x + w, y)
        && GeometryUtils.isInsideGeometryPolygon(this, start, end, x, y + h)
        && GeometryUtils.isInsideGeometryPolygon(this, start, end, x + w, y + h);
  }

  public boolean intersects(Rectangle2D r) {
    return false;
  }
		  
  public boolean intersects(double x, double y, double w, double h) {
    return false;
  }

  public BoundingBox getBoundingBox() {
    // A null box or a negative width counts as not yet computed, and the box is then rebuilt
    // through addToBoundingBox.
    if (bb == null || bb.dx < 0) {
      bb = new BoundingBox();
      addToBoundingBox(bb);
    }
    return bb;
  }

  public Rectangle getBounds() {
    BoundingBox bb = getBoundingBox();
    // Rectangle2D.getBounds rounds outward, so the integer box encloses the shape.
    return new Rectangle2D.Double(bb.x, bb.y, bb.dx, bb.dy).getBounds();
  }

  public Rectangle2D getBounds2D() {
    BoundingBox bb = getBoundingBox();
    return new Rectangle2D.Double(bb.x, bb.y, bb.dx, bb.dy);
  }

  public PathIterator getPathIterator(AffineTransform a) {
    this.at = a;
    if (this.at != null) {
      // getMatrix yields {m00, m10, m01, m11, m02, m12}, so x' = xx*x + xy*y + tx and y' = yx*x +
      // yy*y + ty; a translation by (10, 5) maps point (1, 2) to (11, 7).
      this.at.getMatrix(matrix);
      xx = matrix[0]; xy = matrix[2]; tx = matrix[4];
      yx = matrix[1]; yy = matrix[3]; ty = matrix[5];
    }
    index = start;
    return this;
  }

  /**
   * Flatness is ignored because every segment is already a straight line.
   */
  public PathIterator getPathIterator(AffineTransform a, double d) {
    return getPathIterator(a);
  }


  public int currentSegment(float[] coords) {
    int    segment;
    byte   type;
    
    type  = types[index];
    coords[0] = (float)(at == null ? x[index] : xx * x[index] + xy * y[index] + tx);
    coords[1] = (float)(at == null ? y[index] : yx * x[index] + yy * y[index] + ty);
    // polyline and contour starts (types 2, 3, 4) open a new subpath
    if (type == TYPE_AREA || type == TYPE_AREA_PART || type == TYPE_LINE)
      segment = PathIterator.SEG_MOVETO;
    else
      segment = PathIterator.SEG_LINETO;
    return segment;
  }

  public int currentSegment(double[] coords) {
    int    segment;
    byte   type;
    
    type  = types[index];
    coords[0] = at == null ? x[index] : xx * x[index] + xy * y[index] + tx;
    coords[1] = at == null ? y[index] : yx * x[index] + yy * y[index] + ty;
    // polyline and contour starts (types 2, 3, 4) open a new subpath
    if (type == TYPE_AREA || type == TYPE_AREA_PART || type == TYPE_LINE)
      segment = PathIterator.SEG_MOVETO;
    else
      segment = PathIterator.SEG_LINETO;
    return segment;
  }
  
  
  public int getWindingRule() {
    return winding_rule;
  }

  /**
   * Iteration covers indices start through end - 1; with start equal to end the path is empty.
   */
  public boolean isDone() {
    return index >= end;
  }
  
  public void next() {
    ++index;
  }
}
