/*
 * Draws a vector image through an affine transform that scales it, rotates it by the angle in
 * radians and puts the anchor point on (x,y). paint, getDrawArea and isInside each rebuild the one
 * shared transform from their own arguments before using it, so the matrix always reflects the
 * latest call. A vector image must be set before any of them, as they use it without a null check.
 * Resource loading and the listener are no-ops here.
 */
package com.galrodor.map.geomap.layout.street.symbol;

import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.layout.svg.VectorImage;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.util.ResourcesLoadedListener;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

public class SymbolPainterVector
  implements SymbolPainter
{
  /**
   * Image-space point that is moved onto (x,y); initTransformMatrix multiplies it by scale.
   */
  protected DoublePoint  anchor    = new DoublePoint();
  protected VectorImage  image     = null;
  protected AffineMatrix transform = new AffineMatrix();

  public void init(SDFNode props, StreamLocator locator)
    throws Exception
  {
  }

  public void setVectorImage(VectorImage image)
  {
    this.image = image;
  }

  public void setAnchor(double x, double  y)
  {
    anchor.x = x;
    anchor.y = y;
  }

  public void getDrawArea(double x, double y,
                          double scale, double rotation,
                          BoundingBox bb)
  {

    initTransformMatrix(x,y,scale,rotation);
    // The area is the image's bounding box mapped through the transform, so for rotated symbols it
    // is the transformed box, not the exact shape.
    bb.setTo(image.getBoundingBox());
    transform.apply(bb);
  }

  /**
   * Hit-tests against the transformed bounding box rather than the exact shape. Here (x,y) is the
   * symbol position and (pos_x,pos_y) the tested point; a positive tolerance enlarges the box
   * through extend.
   */
  public boolean isInside(double x, double y,
                          double scale, double rotation,
                          double pos_x, double pos_y,
                          double tolerance)
  {
    initTransformMatrix(x,y,scale,rotation);
    BoundingBox tmp = new BoundingBox(image.getBoundingBox());
    transform.apply(tmp);
    if(tolerance > 0)
      tmp.extend(tolerance, tolerance);

    return tmp.contains(pos_x,pos_y);
  }

  /**
   * Builds scale times a rotation plus a translation t = (x,y) - R*(scale*anchor), so the anchor
   * lands on (x,y): anchor (2,0), scale 3 and rotation 0 give tx = x-6 and ty = y.
   */
  protected void initTransformMatrix(double x, double y, double scale, double rotation)
  {
    double ax = anchor.x*scale;
    double ay = anchor.y*scale;
    double sin = Math.sin(rotation);
    double cos = Math.cos(rotation);

    transform.xx =  scale * cos;
    transform.xy = -scale * sin;

    transform.yx = scale * sin;
    transform.yy = scale * cos;

    transform.tx = x - ax*cos + ay*sin;
    transform.ty = y - ay*cos - ax*sin;
  }

  public void paint(RenderEngine engine, double x, double y,
                    double scale, double rotation)
  {
    initTransformMatrix(x,y,scale,rotation);
    image.paint(engine, transform);
  }

  public void loadResources()
  {
  }

  public void setResourcesLoadedListener(ResourcesLoadedListener listener)
  {
  }
}
