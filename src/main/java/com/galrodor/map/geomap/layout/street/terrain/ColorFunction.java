/*
 * Maps a float value onto a colour written into the supplied RenderColor.
 */
package com.galrodor.map.geomap.layout.street.terrain;

import com.galrodor.map.geomap.render.RenderColor;

public interface ColorFunction
{
  public void getColor(float scale, RenderColor color);
}
