/*
 * Contract for a map symbol that can be painted at a point with a scale and rotation, report the
 * area it covers, hit-test a position against it, and load its resources ahead of painting with a
 * listener for loading.
 */
package com.galrodor.map.geomap.layout.street.symbol;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.util.ResourcesLoadedListener;
import com.galrodor.map.geomap.util.sdf.Initializable;

public interface SymbolPainter
  extends Initializable
{
  public void paint(RenderEngine engine, double x, double y,
                    double scale, double rotation);
  
  public void setResourcesLoadedListener(ResourcesLoadedListener observer);
  public void loadResources();

  /**
   * Writes the covered area into the caller's box instead of returning one.
   */
  public void getDrawArea(double x, double y,
                          double scale, double rotation,
                          BoundingBox bb);

  public boolean isInside(double x, double y,
                          double scale, double rotation,
                          double pos_x, double pos_y,
                          double tolerance);
}
