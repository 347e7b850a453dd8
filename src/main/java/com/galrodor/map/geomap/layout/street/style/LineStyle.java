/*
 * Per-feature line drawing values written by LineStyleTemplate.getLineStyle. A layer's color is
 * set to null when its threshold or a missing color rules it out. Arrow sizes arrive already
 * multiplied by the line width.
 */
package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.render.RenderColor;

public class LineStyle
{
  public boolean enableBorderCaps = true;
  public RenderColor fill_color = null;
  public double width = 1.d;
  public RenderColor dash_color = null;
  public double dash_distance = 0.d;

  public RenderColor border_color = null;
  public double border_width = 0.d;

  public RenderColor center_color = null;
  public double center_width = 0.d;

  public RenderColor arrow_color = null;
  public double arrow_width = 0.d;
  public double arrow_length = 0.d;
  public double arrow_dist = 0.d;
  public double arrow_shaft_length = 0.d;
  public double arrow_shaft_width = 0.d;
}
