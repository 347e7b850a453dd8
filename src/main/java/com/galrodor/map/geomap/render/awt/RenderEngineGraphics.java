package com.galrodor.map.geomap.render.awt;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.geo.alg.PolylineSplitter;
import com.galrodor.map.geomap.geo.alg.StrokeConverter;
import com.galrodor.map.geomap.render.BufferedRenderImage;
import com.galrodor.map.geomap.render.OfflineRenderImage;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.util.locator.awt.AWTRenderImage;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.util.Hashtable;
import java.util.Vector;

/**
 Renders on a Java Graphics object.
 */
public class RenderEngineGraphics extends RenderEngine {
/** The Graphics object to use for rendering. */
  Graphics     graphics = null;
  Component    awt_component = null;
  /**
   * These arrays are reused across calls. fillXYArrays grows them but never shrinks them, so their
   * length can exceed the point count and callers must pass the count explicitly.
   */
  int[]        x_points = new int[10];
  int[]        y_points = new int[10];
  DoublePointBuffer p_array = new DoublePointBuffer();
  DoublePointBuffer split_p_array = new DoublePointBuffer();
  Vector       p_vec;
  FontMetrics  font_metrics = null;
  /**
   * Keyed by RenderFont.toString(). Entries are never removed.
   */
  Hashtable    font_cache = new Hashtable();

  StrokeConverter stroke_converter = new StrokeConverter();
  
  DoubleGeometry geometry = new DoubleGeometry();
  DoubleGeometry stroke = new DoubleGeometry();
  /**
   * Dash pattern: both entries equal the segment length; the first is drawn and the second is a
   * gap.
   */
  double[] dash_lengths = new double[2];
  boolean[] dash_enabled = new boolean[] { true, false };


/**
 * Constructs an empty RenderEngineGraphics object.
 * Rendering is not possible until a Graphics object is set with
 * @see #setGraphics
 */
  public RenderEngineGraphics() {
    super();
    stroke_converter.enableNoOverlap(true);
  }

/**
 * Constructs a RenderEngineGraphics object.
 * Rendering is done on the given Graphics object, using targets dimensions
 * the given width and height.
 */
  public RenderEngineGraphics(Graphics g, double width, double height) {
    super();
    stroke_converter.enableNoOverlap(true);
    setGraphics(g, width, height);
  }
  
/**
 * Sets the Graphics object and target dimensions to use for rendering.
 */
  public void setGraphics(Graphics g, double width, double height) {
    this.graphics = g;
    setRenderBounds(0, 0, width, height);
  }
  
/**
 * Returns the AWT Graphics object used for rendering.
 */
  public Graphics getGraphics() {
    return graphics;
  }
  
/**
 * Sets the AWT Component for this engine.
 */
  public void setAWTComponent(Component c) {
    this.awt_component = c;
  }

/**
 * Returns <code>true</code>, this engine supports the creation
 * of {@link com.galrodor.map.geomap.render.OfflineRenderImage}.
 * @see #createOfflineRenderImage
 */
  public boolean supportsOfflineImages() {
    return true;
  }
  
/**
 * Creates an OfflineRenderImage.
 * The image is created by the AWT Component set for this engine.
 * @param width The width of the Image to create.
 * @param height The heaight of the Image to create.
 * @return A <code>OfflineRenderImage</code>.
 * @see #supportsOfflineImages
 * @see #setAWTComponent
 * @see com.galrodor.map.geomap.render.OfflineRenderImage
 */
  public OfflineRenderImage createOfflineRenderImage(int width, int height) {
  	// setAWTComponent must have been called first, because awt_component starts out null.
  	Image awt_image = awt_component.createImage(width, height);
  	return new AWTOfflineRenderImage(awt_image);
  }
  
/**
 * Clears the output.
 */
  public void clear() {
    // Fills the render bounds with the current color, so the background color must be set before
    // calling this.
    renderFilledRectangle(render_bounds.x, render_bounds.y, render_bounds.dx, render_bounds.dy);
  }

/**
 * Sets the current rendering color.
 */
  public void setColor(RenderColor c) {
    super.setColor(c);
    // Only r, g and b are passed, so the AWT color is opaque.
    graphics.setColor(new Color(c.r, c.g, c.b));
  }

/**
 * Sets the current line width to use when rendering graphics primitives.
 */
  public void setPolylineWidth(double w) {
    super.setPolylineWidth(w);
    stroke_converter.setStrokeWidth(w);
  }
  
/**
 * Sets the dash length for dashed line rendering.
 */
  public void setPolylineSegmentLength(double l) {
    super.setPolylineSegmentLength(l);
    dash_lengths[0] = l;
    dash_lengths[1] = l;
  }
  
/**
 * Sets the join and cap rules for rendering polylines.
 * A rule value of 1 selects the round style, any other value the default style.
 */
  public void setJoinCapRule(int join, int cap) {
    super.setJoinCapRule(join, cap);
    // create stroke to use given join and cap rules
    if (join == JOIN_ROUND)
      stroke_converter.setJoinStyle(StrokeConverter.JOIN_ROUND);
    else
      stroke_converter.setJoinStyle(StrokeConverter.JOIN_BEVEL);
    if (cap == CAP_ROUND)
      stroke_converter.setCapStyle(StrokeConverter.CAP_ROUND);
    else
      stroke_converter.setCapStyle(StrokeConverter.CAP_BUTT);
  }

/**
 * Renders a line using the current render color.
 */
  public void renderLine(double x1, double y1, double x2, double y2) {
    // Adding 0.5 before the cast rounds non-negative values to the nearest pixel, e.g. 2.5 becomes
    // 3 and 2.4 becomes 2. Negative values truncate toward zero, e.g. -1.7 becomes -1.
    graphics.drawLine((int)(x1 + 0.5), (int)(y1 + 0.5), (int)(x2 + 0.5), (int)(y2 + 0.5));
  }

/**
 * Renders a rectangle using the current render color.
 */
  public void renderRectangle(double x, double y, double dx, double dy) {
    // drawRect covers width+1 pixels, so subtracting 1 makes the outline span dx pixels, the same
    // area fillRect covers. For example, dx 10 is drawn with width 9.
    graphics.drawRect((int)(0.5 + x), (int)(0.5 + y), (int)(0.5 + dx) - 1, (int)(0.5 + dy) - 1);
  }
  
/**
 * Renders a filled rectangle using the current render color.
 */
  public void renderFilledRectangle(double x, double y, double dx, double dy) {
    graphics.fillRect((int)(x + 0.5), (int)(y + 0.5), (int)(dx + 0.5), (int)(dy + 0.5));
  }
  
/**
 * Renders a ellipse using the current render color and line style.
 */
  public void renderEllipse(double x, double y, double dx, double dy) {
    graphics.drawOval((int)(x + 0.5), (int)(y + 0.5), (int)(dx + 0.5), (int)(dy + 0.5));
  }
  
/**
 * Renders a filled ellipse using the current render color.
 */
  public void renderFilledEllipse(double x, double y, double dx, double dy) {
    graphics.fillOval((int)(x + 0.5), (int)(y + 0.5), (int)(dx + 0.5), (int)(dy + 0.5));
  }

  public void renderFilledRoundRect(double x, double y, double dx, double dy, double aw, double ah) {
    graphics.fillRoundRect((int)(0.5 + x), (int)(0.5 + y), (int)(0.5 + dx), (int)(0.5 + dy), (int)(0.5 + aw), (int)(0.5 + ah));
  }
  
  public void renderRoundRect(double x, double y, double dx, double dy, double aw, double ah) {
    // The -1 on width and height matches renderRectangle, so the outline covers the same area as
    // the filled version.
    graphics.drawRoundRect((int)(0.5 + x), (int)(0.5 + y), (int)(0.5 + dx) - 1, (int)(0.5 + dy) - 1, (int)(0.5 + aw), (int)(0.5 + ah));
  }
  
/**
 * Sets the font to use for string rendering.
 */
  public void setFont(RenderFont font) {
    String font_str = font.toString();
    Font awtfont = (Font)font_cache.get(font_str);
    if (awtfont == null) {
      awtfont = new Font(font.getFamily(), font.getStyle(), font.getSize());
      font_cache.put(font_str, awtfont);
      // This rebuilds a RenderFont from the font AWT actually returned, to detect substitution of
      // family, style or size.
      RenderFont _rf = new RenderFont(awtfont.getFamily(), awtfont.getStyle(), awtfont.getSize());
      String got_font_str = _rf.toString();
      if (!font_str.equals(got_font_str)) {
        Debug.warning("font error: requested="+font_str+" received="+got_font_str);
        // save the font also with this key, in case it is explicitly requested too 
        font_cache.put(got_font_str, awtfont);
      }
    }
    
    graphics.setFont(awtfont);
    // Metrics follow the font just set. Before the first setFont they are null, and the ascent,
    // descent and width queries return 0.
    font_metrics = graphics.getFontMetrics();
  }

/**
 * Returns the current font ascent in pixels.
 * @see com.galrodor.map.geomap.render.RenderFont
 */
  public double getFontAscent() {
    return font_metrics != null ? (double)font_metrics.getAscent() : 0.0;
  }

/**
 * Returns the current font descent in pixels.
 * @see com.galrodor.map.geomap.render.RenderFont
 */
  public double getFontDescent() {
    return font_metrics != null ? (double)font_metrics.getDescent() : 0.0;
  }

/**
 * Returns the width in pixels of the given character using the current font.
 * @see com.galrodor.map.geomap.render.RenderFont
 */
  public double getFontWidth(char c) {
    return font_metrics != null ? (double)font_metrics.charWidth(c) : 0.0;
  }

/**
 * Returns the width in pixels of the given string using the current font.
 * @see com.galrodor.map.geomap.render.RenderFont
 */
  public double getFontWidth(String s) {
    return font_metrics != null ? (double)font_metrics.stringWidth(s) : 0.0;
  }
  
/**
 * Renders the given string at the specified position using the current font.
 * The position is the the starting point of the string.
 * @see com.galrodor.map.geomap.render.RenderFont
 */
  public void renderString(String s, double x, double y) {
    graphics.drawString(s, (int)(x + 0.5), (int)(y + 0.5));
  }

/**
 * Renders the given string at the specified position rotated by angle using the current font.
 * Not supported by this engine, nothing is rendered.
 * @see com.galrodor.map.geomap.render.RenderFont
 */
  public void renderRotatedString(String s, double x, double y, double angle) {
  }
  
/**
 * Renders a border around the given string.
 */
  public void renderStringBorder(String s, double x, double y) {
    // Draws the string at the eight one-pixel neighbours of the rounded position. The string
    // itself is not drawn here.
    int X = (int)(x + 0.5);
    int Y = (int)(y + 0.5);
    graphics.drawString(s, X + 1, Y + 0);
    graphics.drawString(s, X - 1, Y + 0);
    graphics.drawString(s, X + 0, Y + 1);
    graphics.drawString(s, X + 0, Y - 1);
    graphics.drawString(s, X + 1, Y + 1);
    graphics.drawString(s, X - 1, Y + 1);
    graphics.drawString(s, X + 1, Y - 1);
    graphics.drawString(s, X - 1, Y - 1);
  }

/**
 * Renders a border around the given string rotated by angle.
 * Not supported by this engine, nothing is rendered.
 * @see com.galrodor.map.geomap.render.RenderFont
 */
  public void renderRotatedStringBorder(String s, double x, double y, double angle) {
  }

/**
 * Gets AWT Image corresponding to given BufferedRenderImage.
 * If the peer object of the image does not exist, it is created.
 * Also checks if the image has been modified and recreates the
 * AWT Image in this case.
 */
  Image getAWTImage(BufferedRenderImage bi) {
    Image img = (Image)bi.peer;
    // The AWT image is built once and cached in bi.peer, and rebuilt only when it is missing or bi
    // reports a change. The data is read as default ARGB pixels, starting at offset 0, one row per
    // width entries.
    if (img == null || bi.checkModified()) {
      MemoryImageSource ms = new MemoryImageSource(bi.width,
                                                   bi.height,
                                                   ColorModel.getRGBdefault(),
                                                   bi.data,
                                                   0,
                                                   bi.width);
      img = Toolkit.getDefaultToolkit().createImage(ms);
      bi.peer = img;
    }
    return img;
  }

  public void renderImage(RenderImage img, double x, double y) {
    Image awt_img = null;

    // The checks run in this order. An image matching none of the types is skipped without drawing
    // anything.
    if (img instanceof AWTRenderImage)
      awt_img = ((AWTRenderImage)img).getAwtImage();
    else
    if (img instanceof BufferedRenderImage) {
      BufferedRenderImage bi = (BufferedRenderImage)img;
      awt_img = getAWTImage(bi);
    }
    else
    if (img instanceof AWTOfflineRenderImage) {
      awt_img = ((AWTOfflineRenderImage)img).image;
    }
    else
      return;

    // With a null observer, nothing is notified if the image is not fully loaded yet.
    graphics.drawImage(awt_img, (int)(x + 0.5), (int)(y + 0.5), null);
  }

  /**
   * Fills x and y array for AWT graphics routines from double points.
   */
  protected void fillXYArrays(DoublePointBuffer p, int start, int end) {
    // end is exclusive, so count is the number of points copied.
    int count = end - start;
    double[] xx = p.x;
    double[] yy = p.y;

    if (x_points.length < count)
      x_points = new int[count];
    if (y_points.length < count)
      y_points = new int[count];

    for (int n = start; n < end; ++n) {
      x_points[n - start] = (int)(xx[n] + 0.5);
      y_points[n - start] = (int)(yy[n] + 0.5);
    }
  }

/**
 * Renders a polyline.
 * 
 * @param p The points describing the polyline.
 * @param start Index of first point to use.
 * @param end Index of last point *after* the last point to use.
 */
  public void renderPolyline(DoubleGeometry p, int start, int end) {
    //
    // Convert polyline to filled polygon
    //
    stroke_converter.convert(p, start, end, stroke);
    // The stroke converter turns the line into filled outlines. Each primitive in the stroke is
    // filled separately.
    int next_cont;
    for (int i = 0; i < stroke.size; i = next_cont) {
      // Searching from i + 1 keeps nextPrimitive from returning i itself.
      next_cont = stroke.nextPrimitive(i + 1);
      fillXYArrays(stroke, i, next_cont);
      graphics.fillPolygon(x_points, y_points, next_cont - i);
    }
  }

/**
 * Renders polygon point array without join handling.
 * No join handling because it should have been done for the polylines.
 */
  public void renderPolygon(DoubleGeometry p, int start, int end) {
    // end is exclusive, so end - start points are filled.
    fillXYArrays(p, start, end);
    graphics.fillPolygon(x_points, y_points, end - start);
  }

/**
 * Renders a part of a RenderGeometry.
 * Filled parts are rendered as polygons, all others as polylines,
 * dashed if the dashed polyline style is set.
 * 
 * @param g The RenderGeometry to render.
 * @param start The start index in RenderGeometry data, nothing is rendered if negative.
 * @param end Where in RenderGeometry the rendering stops. Usually this is the
 * start of the next primitive.
 * @param fill Whether to render the points as filled polygon.
 */
  protected void renderPoints(DoubleGeometry g, int start, int end, boolean fill) {
    // A negative start means no primitive is open, for example before the first start type or
    // right after a type 1.
    if (start < 0)
      return;

    if (fill)
      renderPolygon(g, start, end);
    else if (polyline_style == POLYLINE_DASHED) {
      // dashed style: split into dash polylines (type 2 starts) and render each
      PolylineSplitter.dashPolyline(g, start, end, geometry, 0, false, dash_lengths, dash_enabled);
      int e;
      // Only dash pieces that begin with a type 2 start are rendered. The search resumes from the
      // end of each piece.
      for (int i = geometry.nextIndex(0, DoubleGeometry.TYPE_LINE);
               i < geometry.size;
               i = geometry.nextIndex(e, DoubleGeometry.TYPE_LINE)) {
        e = geometry.nextPrimitive(i + 1);
        renderPolyline(geometry, i, e);
      }
    }
    else {
      renderPolyline(g, start, end);
    }
  }

/**
 * Renders a RenderGeometry object.
 * Handles data type filtering and calls the appropriate rendering method.
 */
  private void renderGeometry(DoubleGeometry geo, boolean outline) {
    // Stays -1 until a start type is seen, so any points before it are never rendered.
    int         start_index = -1;
    int         size = geo.size;
    byte[]      types = geo.types;

    // This selects filling for the open primitive. Type 2 starts are never filled, and types 3 and
    // 4 are filled unless outline is set.
    boolean fill = false;
    for (int ii = 0; ii < size; ++ii) {

      switch (types[ii]) {
      case DoubleGeometry.TYPE_POINT:
        // Ends the current primitive without starting a new one
        renderPoints(geo, start_index, ii, fill);
        start_index = -1;

        break;
      case DoubleGeometry.TYPE_LINE:
        // Polyline start
        renderPoints(geo, start_index, ii, fill);
        fill = false;
        start_index = ii;

        break;
        
      case DoubleGeometry.TYPE_AREA:
      case DoubleGeometry.TYPE_AREA_PART:
        // Draw old segment
        renderPoints(geo, start_index, ii, fill);
        if (outline)
          fill = false;
        else
          fill = true;
        // setup new start 
        start_index = ii; // the new start index
        break;
      }
    }
    // handle the last contour
    renderPoints(geo, start_index, size, fill);
  }

  public void renderGeometry(DoubleGeometry g) {
    renderGeometry(g, false);
  }
  
  public void renderGeometryOutline(DoubleGeometry g) {
    renderGeometry(g, true);
  }
}
