/*
 * Per-feature area drawing values written by AreaStyleTemplate.getAreaStyle; the shadow offsets it
 * writes are already scaled to pixels.
 */
package com.galrodor.map.geomap.layout.street.style;

import com.galrodor.map.geomap.render.RenderColor;

public class AreaStyle extends SymbolStyle
{
  public RenderColor fill_color = null;
  public RenderColor border_color = null;
  public double border_width = 1.d;
  public double border_dash_dist = 0.d;
  public RenderColor shadow_color = null;
  public double shadow_offset_x = 0.d;
  public double shadow_offset_y = 0.d;
  public boolean shadow_shift_geo = false;
}
