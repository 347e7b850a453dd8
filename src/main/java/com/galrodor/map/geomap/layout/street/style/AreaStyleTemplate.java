/*
 * Holds an area style read from SDF properties. init reads the fill, border and shadow colors, and
 * reads the settings that depend on a color only when that color is given. getAreaStyle turns
 * these into concrete values in an AreaStyle for one transformation, scaling shadow offsets from
 * meters to pixels. getMaxExtension gives a bound on how far borders and shadows reach, and symbol
 * handling is passed to a SymbolStyleTemplate.
 */
package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.layout.street.width.WidthFunction;
import com.galrodor.map.geomap.layout.street.width.WidthFunctionFactory;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.util.ResourcesLoadedListener;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

public class AreaStyleTemplate implements Initializable
{
  public RenderColor border_color = null;
  public RenderColor fill_color = null;
  public WidthFunction border_width = null;
  public double border_dash_dist = 0.d;
  public RenderColor shadow_color = null;
  public double shadow_offset_x = 0.d;
  public double shadow_offset_y = 0.d;
  public boolean shadow_shift_geo = false;
  public SymbolStyleTemplate symbol_template = null;

  public AreaStyleTemplate() {}

  public AreaStyleTemplate(SDFNode props, StreamLocator locator)
    throws Exception
  {
    init(props, locator);
  }

  public void init(SDFNode props, StreamLocator locator) throws Exception
  {
    fill_color = SDFUtil.getColor(props, "fillColor", null);
    border_color = SDFUtil.getColor(props, "borderColor", null);
    shadow_color = SDFUtil.getColor(props, "shadowColor", null);

    // Border width and dash distance are read only with a border color. Without one, border_width
    // stays null and getAreaStyle falls back to width 1.
    if(border_color != null)
    {
      // "borderWidth" wins over "borderWidthFunction"; whichever string is found goes to
      // WidthFunctionFactory.
      String width_str = props.getString("borderWidth", null);
      if(width_str == null)
        width_str = props.getString("borderWidthFunction", null);
      if(width_str != null)
        border_width = WidthFunctionFactory.getWidthFunction(width_str);
      border_dash_dist = props.getDouble("borderDashDistance", 0.d);
    }
    if(shadow_color != null)
    {
      // Offsets default to 1 and are multiplied by pixels per meter in getAreaStyle, so they are
      // given in meters.
      shadow_offset_x = props.getDouble("shadowOffsetX", 1.d);
      shadow_offset_y = props.getDouble("shadowOffsetY", 1.d);
      shadow_shift_geo = props.getBoolean("shadowShiftGeometry", false);
    }

    SDFNode symbol_props = props.getSDFNode("symbol", null);
    if(symbol_props != null)
      symbol_template = new SymbolStyleTemplate(symbol_props, locator);
    else
      symbol_template = null;
  }

  public void getAreaStyle(Feature src_feature,
    DrawPointTransformation transform, AreaStyle style)
  {
    // AreaStyle's own fields are assigned on every path below, so values from an earlier feature
    // do not carry over in them.
    style.border_color = border_color;
    style.fill_color = fill_color;
    if (border_width != null)
      style.border_width = border_width.getWidth(transform);
    else
      style.border_width = 1.d;

    if (shadow_color != null)
    {
      double ppm = transform.getPixelPerMeter();
      style.shadow_color = shadow_color;
      style.shadow_offset_x = shadow_offset_x * ppm;
      style.shadow_offset_y = shadow_offset_y * ppm;
      style.shadow_shift_geo = shadow_shift_geo;
      
      double dist = Math.sqrt(style.shadow_offset_x * style.shadow_offset_x
        + style.shadow_offset_y * style.shadow_offset_y);
      // Offsets shorter than a pixel are stretched to exactly one pixel. For example, 1 m offsets
      // at 0.3 ppm give 0.3, 0.3 px with length about 0.424, which become about 0.707, 0.707 px. A
      // zero offset is left at zero.
      if (dist > 0 && dist < 1)
      {
        style.shadow_offset_x /= dist;
        style.shadow_offset_y /= dist;
      }
    }
    else
    {
      style.shadow_color = null;
      style.shadow_offset_x = 0.d;
      style.shadow_offset_y = 0.d;
      style.shadow_shift_geo = false;
    }
      
    style.border_dash_dist = border_dash_dist;
    if (symbol_template != null)
      symbol_template.getSymbolStyle(src_feature, transform, style);
    else
      style.symbol_painter = null;
  }

  public void setResourcesLoadedListener(
    ResourcesLoadedListener listener)
  {
    if(symbol_template != null)
      symbol_template.setResourcesLoadedListener(listener);
  }

  public void loadResources()
  {
    if(symbol_template != null)
      symbol_template.loadResources();
  }

  /**
   * Returns the largest of the border width and each shadow offset's size in pixels, plus 1. For example,
   * border 2 with ppm 3 and offsets 1,1 gives max(2, 3, 3) + 1 = 4.
   */
  public double getMaxExtension(DrawPointTransformation transform)
  {
    double width = 0.d;

    if(border_width != null)
      width = border_width.getWidth(transform);
    if(shadow_color != null)
    {
      double ppm = transform.getPixelPerMeter();
      // Absolute values are used because offsets may point in the negative direction, while the
      // extension is a distance.
      double offset_x = Math.abs(shadow_offset_x * ppm);
      double offset_y = Math.abs(shadow_offset_y * ppm);

      if(offset_x > width)
        width = offset_x;
      if(offset_y > width)
        width = offset_y;
    }

    // increment to take into account line width (1.0 min)
    return 1.d+width;
  }

}
