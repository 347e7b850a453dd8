/*
 * Paints a symbol as a circle or rectangle with optional fill and outline, or as an image,
 * configured by init from an SDF node. For shapes the scale argument is used directly as width and
 * height, while an image uses its own pixel size and ignores scale. The image is resolved lazily
 * through the locator on first use and cached in the image field. While it is not loaded, paint,
 * getWidth and getHeight request loading with the observer and treat the size as zero.
 * loadResources resolves and waits for the image up front. The copy constructor takes the parent's
 * references for type, colours, image, locator and observer.
 */
package com.galrodor.map.geomap.layout.street.symbol;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.util.ResourcesLoadedListener;
import com.galrodor.map.geomap.util.locator.ImageLocator;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

public class SymbolPainterClassic
  implements SymbolPainter
{
  // Type constants
  static final int TYPE_CIRCLE = 1;
  static final int TYPE_IMAGE  = 3;
  static final int TYPE_RECT   = 2;

  /**
   * Shapes paint a centred box of side scale; images use their own size.
   */
  int            type         = TYPE_CIRCLE;
  double         size         = -1;
  double         real_size    = 0;
  RenderColor    border_color = null;
  RenderColor    fill_color   = null;

  /**
   * Name looked up through the locator; set to null after a failed lookup so later calls stop
   * retrying.
   */
  String         image_resource = null;
  String         image_property = null;
  RenderImage    image          = null;
  /**
   * Fraction of the width and height that lies left of and above the paint point: with width 20
   * and 0.5, an image painted at x=100 starts at 90.
   */
  double         imageAnchorX   = 0.5;
  double         imageAnchorY   = 0.5;

  /**
   * getImage casts this to ImageLocator, so image symbols need a locator of that kind.
   */
  StreamLocator       resource_locator= null;
  /**
   * Passed to requestLoading whenever an image is found not yet loaded.
   */
  ResourcesLoadedListener image_observer  = null; 

  public SymbolPainterClassic()
  {}

  /**
   * The copy takes the parent's colour and image instances, not copies of them; anchors and
   * image_property keep their defaults.
   */
  public SymbolPainterClassic(SymbolPainterClassic parent)
  {
    size             = parent.size;
    resource_locator = parent.resource_locator;

    type             = parent.type;
    image_resource   = parent.image_resource;
    image            = parent.image;
    border_color     = parent.border_color;
    fill_color       = parent.fill_color;
    image_observer   = parent.image_observer;
  }

  /**
   * With an image given here and no image_resource, getImage returns it directly and never uses
   * the locator.
   */
  public SymbolPainterClassic(RenderImage image)
  {
    this.image = image;
    type = TYPE_IMAGE;
  }

  public void setImageAnchor(double x, double y)
  {
    imageAnchorX = x;
    imageAnchorY = y;
  }

  /**
   * The locator is stored before the type is checked, so an unknown type throws after it is
   * already set.
   */
  public void init(SDFNode props, StreamLocator locator)
    throws Exception
  {
    resource_locator = locator;

    String type_str = props.getString("type");
    if(type_str.equals("image"))
    {
      type = TYPE_IMAGE;

      image_resource = props.getString("url", null);
      image_property = props.getString("property", null);
	
      // Both checks only warn and init still succeeds; with neither set no image is ever found,
      // and with both set getImage uses only the url.
      if((image_resource == null) && (image_property == null))
        Debug.warning("url or property must defined for symbol");
      if((image_resource != null) && (image_property != null))
        Debug.warning("either url or property are allowed for symbol");
    }
    else
    {
      if(type_str.equals("circle"))type = TYPE_CIRCLE;
      else if(type_str.equals("rect"))type = TYPE_RECT;
      else throw new Exception("unknown symbol type '"+type_str+"'");
      
      // Either colour may be absent; paint then skips that fill or outline, so a shape with
      // neither draws nothing.
      border_color = SDFUtil.getColor(props, "borderColor", null);
      fill_color   = SDFUtil.getColor(props, "fillColor",   null);
    }
  }

  public void paint(RenderEngine engine, double x, double y,
                    double scale, double rotation)
  {
    // For shapes both equal scale; for images they are the pixel size, or 0 while the image is
    // missing or not loaded.
    double paint_width  = getWidth(scale);
    double paint_height = getHeight(scale);
    if(type == TYPE_CIRCLE)
    {
      if(fill_color != null)
      {
        engine.setColor(fill_color);
        // Shapes are centred on (x,y): scale 10 at (50,50) gives a box from 45 to 55 on each axis.
        engine.renderFilledEllipse(x-paint_width/2, y-paint_height/2, paint_width, paint_height);
      }
      if(border_color != null)
      {
        // best guess to improve the line width in large coordinate scales
        engine.setPolylineWidth((scale>10)?scale/10:1);

        engine.setColor(border_color);
        engine.renderEllipse(x-paint_width/2, y-paint_height/2, paint_width, paint_height);
      }
    }
    else if(type == TYPE_RECT)
    {
      if(fill_color != null)
      {
        engine.setColor(fill_color);
        engine.renderFilledRectangle(x-paint_width/2, y-paint_height/2, paint_width, paint_height);
      }
      if(border_color != null)
      {
        // best guess to improve the line width in large coordinate scales
        engine.setPolylineWidth((scale>10)?scale/10:1);
     
        engine.setColor(border_color);
        engine.renderRectangle(x-paint_width/2, y-paint_height/2, paint_width, paint_height);
      }
    }
    else if((type == TYPE_IMAGE) && (paint_width > 0) && (paint_height > 0))
    {
      RenderImage symbol = getImage();

      if(symbol != null)
      {
        if(symbol.isLoaded())
        {
          // The anchor point of the image lands on (x,y): a 20x10 image with default anchors at
          // (100,50) is drawn from (90,45).
          engine.renderImage(symbol, x-imageAnchorX*paint_width, y-imageAnchorY*paint_height);
        }
        else
        {
          symbol.requestLoading(image_observer);
        }
      }
    }
  }

  public void getDrawArea(double x, double y,
                          double scale, double rotation,
                          BoundingBox bb)
  {
    double width  = getWidth(scale);
    double height = getHeight(scale);
    
    // Uses the same anchors for shapes, so with the defaults the box matches paint's centring;
    // each side gets one extra unit, and a missing or unloaded image yields a 1x1 box at (x,y).
    bb.x = x - imageAnchorX*width;
    bb.y = y - imageAnchorY*height;
    bb.dx = 1 + width;
    bb.dy = 1 + height;
  }

  /**
   * Reuses the scale parameter as the result; for an unloaded image every call issues another load
   * request as a side effect.
   */
  public double getWidth(double scale)
  {
    if(type == TYPE_IMAGE)
    {
      RenderImage symbol = getImage();
      if(symbol == null)
      {
        scale = 0;
      }
      else if(!symbol.isLoaded())
      {
          symbol.requestLoading(image_observer);
          scale = 0;
      }
      else
      {
        scale = symbol.getWidth();
      }
    }
    return scale;
  }

  /**
   * Same rules as getWidth for the vertical size.
   */
  public double getHeight(double scale)
  {
    if(type == TYPE_IMAGE)
    {
      RenderImage symbol = getImage();
      if(symbol == null)
      {
        scale = 0;
      }
      else if(!symbol.isLoaded())
      {
          symbol.requestLoading(image_observer);
          scale = 0;
      }
      else
      {
        scale = symbol.getHeight();
      }
    }
    return scale;
  }

  /**
   * (pos_x,pos_y) is the symbol position and (x,y) the tested point; tolerance and rotation are
   * not used. With width 20, anchor 0.5 and pos_x 100, x passes from 90 to 110.
   */
  public boolean isInside(double x, double y,
                          double scale, double rotation,
                          double pos_x, double pos_y,
                          double tolerance)
  {
    double width  = getWidth(scale);
    double height = getHeight(scale);
    return ((pos_x-(1-imageAnchorX)*width <= x) && (x <= imageAnchorX*width+pos_x) &&
            (pos_y-(1-imageAnchorY)*height <= y) && (y <= imageAnchorY*height+pos_y));
  }

  /**
   * The cast and the lookup sit inside the try, so a locator of the wrong type, a null locator or
   * a lookup error all end as a warning-free null with image_resource cleared.
   */
  RenderImage getImage()
  {
    if(image != null)
    {
      return image;
    }
    else
    {
      if(image_resource == null)
        return null;
      try
      {
        image = ((ImageLocator)resource_locator).getImage(image_resource);
        if(image == null)
        {
          Debug.warning("Could not load image "+image_resource);
          image_resource = null;
          return null;
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
        image_resource = null;
        return null;
      }
      return image;
    }
  }

  /**
   * Blocking counterpart to the lazy path, so that later paint calls find the image loaded. A
   * failure while waiting drops the cached image but keeps image_resource, so the next getImage
   * asks the locator again.
   */
  public void loadResources()
  {
    if(type != TYPE_IMAGE)
      return;

    getImage();
    try
    {
      if(image != null)
      {
        image.waitForLoaded();
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
      image = null;
    }
  }

  public void setResourcesLoadedListener(ResourcesLoadedListener listener)
  {
    image_observer = listener;
  }
}
