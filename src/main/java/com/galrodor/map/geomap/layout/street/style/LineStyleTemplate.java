/*
 * Holds a line style read from SDF properties. init parses the colors, width functions, thresholds
 * and arrow proportions. getLineStyle resolves them for one transformation: each optional layer
 * (alternate dash, border, center, arrow) is turned on only when the transformation's detail_ppu
 * is strictly above that layer's threshold and its color is set. Border and center widths fall
 * back to 20% of the line width. Arrow dimensions are multiples of the line width.
 */
package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.layout.street.width.WidthFunction;
import com.galrodor.map.geomap.layout.street.width.WidthFunctionFactory;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

public class LineStyleTemplate
{
  public boolean enableBorderCaps = true;
  public RenderColor border_color = null;
  public RenderColor fill_color = null;
  public RenderColor no_border_fill_color = null;
  public WidthFunction width = null;
  public WidthFunction border_width = null;
  public WidthFunction center_width = null;
  public double border_threshold = 0.d;
  public double center_threshold = 0.d;

  public double arrow_width = 0.d;
  public double arrow_length = 0.d;
  public double arrow_dist = 0.d;
  public double arrow_threshold = 0.d;
  public double arrow_shaft_width = 0.d;
  public double arrow_shaft_length = 0.d;

  public double dash_dist = 0.d;

  public RenderColor arrow_color = null;
  public RenderColor center_color = null;
  public RenderColor alternate_color = null;
  public double alternate_distance = 0;
  public double alternate_threshold = 0.0;

  public LineStyleTemplate() {}

  public LineStyleTemplate(SDFNode props) throws Exception
  {
    init(props);
  }

  public void init(SDFNode props) throws Exception
  {
    fill_color = SDFUtil.getColor(props, "fillColor", null);
    border_color = SDFUtil.getColor(props, "borderColor", null);
    no_border_fill_color = SDFUtil.getColor(props, "noBorderFillColor", null);

    // "widthFunction" wins over "width", and the "1.0" default means width is never null after
    // init.
    String width_str = props.getString("widthFunction", null);
    if(width_str == null)
      width_str = props.getString("width", "1.0");
    width = WidthFunctionFactory.getWidthFunction(width_str);

    width_str = props.getString("borderWidth", null);
    if(width_str == null)
      width_str = props.getString("borderWidthFunction", null);
    if(width_str != null)
      border_width = WidthFunctionFactory.getWidthFunction(width_str);

    width_str = props.getString("centerWidth", null);
    if(width_str != null)
      center_width = WidthFunctionFactory.getWidthFunction(width_str);

    border_threshold = props.getDouble("borderThreshold", 0.d);
    center_threshold = props.getDouble("centerThreshold", 0.d);

    center_color = SDFUtil.getColor(props, "centerColor", null);
    arrow_color = SDFUtil.getColor(props, "arrowColor", null);
    arrow_threshold = props.getDouble("arrowThreshold", 0.d);
    arrow_width = props.getDouble("arrowWidth", 0.4d);
    // These defaults chain in reading order: arrowLength defaults to the arrow width, and
    // arrowShaftLength to the arrow length. For example, only arrowWidth 0.6 gives length 0.6 and
    // shaft length 0.6, so arrow_width must be read first.
    arrow_length = props.getDouble("arrowLength", arrow_width);
    arrow_dist = props.getDouble("arrowDist", 5.d);
    arrow_shaft_length = props.getDouble("arrowShaftLength", arrow_length);
    arrow_shaft_width = props.getDouble("arrowShaftWidth", 0.1d);
    dash_dist = props.getDouble("dashDistance", 0.d);

    alternate_color = SDFUtil.getColor(props, "alternateColor", null);
    alternate_distance = props.getDouble("alternateDistance", 10.d);
    alternate_threshold = props.getDouble("alternateThreshold", 0.d);
    
    enableBorderCaps = props.getBoolean("enableBorderCaps", true);
  }

  public void getLineStyle(Feature src_feature,
    DrawPointTransformation transform, LineStyle style)
  {
    double ppu = transform.detail_ppu;

    style.fill_color = fill_color;
    style.enableBorderCaps = enableBorderCaps;
    style.width = width.getWidth(transform);
    style.dash_distance = dash_dist;

    // The comparison is strict, so even a threshold of 0 needs a positive detail_ppu. When on, the
    // alternate color replaces dash_dist with alternate_distance.
    if (ppu > alternate_threshold && alternate_color != null)
    {
      style.dash_distance = alternate_distance;
      style.dash_color = alternate_color;
    }
    else
      style.dash_color = null;
    if(ppu > border_threshold && border_color != null)
    {
      style.border_color = border_color;
      // Without a border width function the border is 20% of the line width, for example width 5
      // gives border 1.0.
      style.border_width =
        border_width != null ? border_width.getWidth(transform)
                             : style.width*0.2d;
    }
    else
    {
      style.border_color = null;
      // When the border is off, noBorderFillColor, if given, replaces the fill color.
      if(no_border_fill_color != null)
        style.fill_color = no_border_fill_color;
    }
    if(ppu > center_threshold && center_color != null)
    {
      style.center_color = center_color;
      style.center_width =
        center_width != null ? center_width.getWidth(transform)
                             : style.width*0.2d;
    }
    else
      style.center_color = null;
    if(ppu > arrow_threshold && arrow_color != null)
    {
      style.arrow_color = arrow_color;
      // Example: line width 10 with the defaults 0.4 and 5 gives arrow width 4, length 4, spacing
      // 50 and shaft width 1.
      style.arrow_width = arrow_width * style.width;
      style.arrow_length = arrow_length * style.width;
      style.arrow_dist = arrow_dist * style.width;
      style.arrow_shaft_width = arrow_shaft_width * style.width;
      style.arrow_shaft_length = arrow_shaft_length * style.width;
    }
    else
      style.arrow_color = null;
  }
}
