/*
 * Draws an SVG image as a clickable map control and reports presses on it. init reads the image,
 * position, scale and rotation from an SDF node. render rebuilds the placement matrix from these
 * values and the current render bounds on every frame, and caches its inverse. hit and
 * handleMouseEvent use that cached inverse to map a press back into image coordinates, and call
 * buttonPressed on a hit. Presses are therefore only tested against the real placement once render
 * has run.
 */
package com.galrodor.map.geomap.gui.widget;

import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.gui.KeyEvent;
import com.galrodor.map.geomap.gui.MouseEvent;
import com.galrodor.map.geomap.layout.svg.SVGImage;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.SDFPool;
import com.galrodor.sdf.util.SDFStringTokenizer;

/**
 * Implementation of a simple renderable button. This button holds an 
 * image (SVG).
 * <p>
 * @see com.galrodor.map.geomap.layout.svg.SVGImage SVGImage
 * <p>
 *
 */
 public class Button extends Widget
{
/**
 * Separators for the position value, so "30 40" and "30,40" both give two tokens.
 */
public static final String SEPTOK_POS = " ,";

 SVGImage image = null; // of the button
 
 /**
  * Rebuilt on every render. inv_transform holds its inverse and is what hit uses, so hits follow
  * the placement of the last frame drawn.
  */
 AffineMatrix transform = new AffineMatrix();
 AffineMatrix inv_transform = new AffineMatrix();
 AffineMatrix over_transform = new AffineMatrix();

 boolean mouse_over = false;
 
 // helper to avoid allocation
 DoublePoint cp = new DoublePoint();

 // params
 double pos_x = 0, pos_y = 0;
 /**
  * Uniform factor applied to both axes; rotation is given in degrees.
  */
 double scale = 1.0;
 double rotation = 0.0;

 public Button()
 {
  }

 /**
  * init.
  * temp sdf example:
  *   (button("img" .."rotation" 0."position" 30 40 ."scale" 0.2))
  * <p>
  */
 public void init(SDFNode props, StreamLocator locator)
        throws Exception
 {
  image = new SVGImage();
  image.init(props, locator);
  
  // The pooled tokenizer goes back to the pool right after the two tokens are read and before
  // parsing, so a NumberFormatException from parseDouble cannot keep it out of the pool.
  SDFStringTokenizer tokenizer = SDFPool.borrowSDFStringTokenizer();
  tokenizer.reset(props.getString("position"), SEPTOK_POS);
  String px = tokenizer.nextToken();
  String py = tokenizer.nextToken();
  SDFPool.returnSDFStringTokenizer(tokenizer);
  
  pos_x = Double.parseDouble(px);
  pos_y = Double.parseDouble(py);  
  
  // Read without a fallback value, unlike rotation, which defaults to 0.0.
  scale = props.getDouble("scale");

  rotation = props.getDouble("rotation", 0.0);
  }


 /**
  * render.
  */
 public void render(RenderContext context, RenderEngine engine)
 {
  // force std rendering quality
  engine.setRenderQuality(RenderEngine.RENDER_QUALITY_HIGH);

  // calculate transform; negative positions are relative to the right/bottom edge
  BoundingBox bounds = engine.getRenderBounds();
  double cur_pos_x, cur_pos_y;
  // Example: pos_x -30 with bounds.x 0 and bounds.dx 240 gives cur_pos_x 210, which is 30 units in
  // from the right edge. A value of exactly 0 counts as a left or top position.
  if (pos_x >= 0) cur_pos_x = pos_x;
  else
  cur_pos_x = bounds.x + bounds.dx + pos_x;
  if (pos_y >= 0) cur_pos_y = pos_y;
  else
  cur_pos_y = bounds.y + bounds.dy + pos_y;
   
  BoundingBox image_bounds = image.getBoundingBox();

  transform.setToIdentity();
  transform.translate(cur_pos_x, cur_pos_y);
  transform.scale(scale, scale);
  // Converts degrees to radians, so 90 becomes PI/2.
  transform.rotate((rotation*Math.PI) / 180.0);
  // Shifts by half the image's width and height (dx, dy) only; image_bounds.x and image_bounds.y
  // are not used here.
  transform.translate(-image_bounds.dx / 2.0, -image_bounds.dy / 2.0);
  inv_transform = transform.invert();
  
  // now render image
  
  AffineMatrix cur_transform;
  
  if (mouse_over)
   {
   over_transform.setToIdentity();
   over_transform.multiply(transform);
   // Scales the button by 1.2 around the point (0.5, 0.5) and leaves transform itself untouched,
   // so hit still tests the unenlarged area.
   over_transform.translate(0.5, 0.5);
   over_transform.scale(1.2, 1.2);
   over_transform.translate(-0.5, -0.5);
   
   cur_transform = over_transform;
   }
  else
   cur_transform = transform;

  image.paint(engine, cur_transform);
  }
  
 protected boolean hit(double x, double y)
 {
  // Reuses cp so that no object is allocated per event; as a result, hit is not reentrant across
  // threads.
  cp.x = x;
  cp.y = y;
  inv_transform.apply(cp);
  BoundingBox image_bounds = image.getBoundingBox();
  // Edges are inclusive, so a point exactly on the image border counts as a hit.
  return (cp.x >= image_bounds.x && cp.x <= (image_bounds.x + image_bounds.dx) &&
          cp.y >= image_bounds.y && cp.y <= (image_bounds.y + image_bounds.dy));
  }
  
 // MouseListener impl.
 public boolean handleMouseEvent(MouseEvent event)
 {
  // Only presses are handled. A hit returns true, which makes WidgetRenderable stop passing the
  // event to later widgets.
  if (event.type == MouseEvent.TYPE_PRESS)
   {
   if (hit(event.pos_x, event.pos_y))
    {
    buttonPressed();
    return true;
   }
   }

  return false;
  }

 public boolean handleKeyEvent(KeyEvent event)
 {
  // Key events are never consumed, so WidgetRenderable keeps offering them to the widgets that
  // follow.
  return false;
  }


 /**
  * Called when the button is pressed; does nothing by default.
  */       
 public void buttonPressed()
 {
  
  
  }

 }
