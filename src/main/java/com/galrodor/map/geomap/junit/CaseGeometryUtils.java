/*
 * Draws a circle of radius 150 centred at (200,200) and two line segments, then marks where each
 * segment meets the circle. The intersections are computed by GeometryUtils.intersectSphereLine,
 * and its return value decides how many markers appear.
 */
package com.galrodor.map.geomap.junit;

import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.junit.util.CanvasFrame;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics2D;

import junit.framework.TestCase;

public class CaseGeometryUtils extends TestCase
{
  protected void renderSphereLineIntersection(RenderEngine engine, double cx, double cy, double r, double x1, double y1, double x2, double y2)
  {
    DoublePoint c = new DoublePoint(cx,cy);
    DoublePoint p1 = new DoublePoint(x1,y1);
    DoublePoint p2 = new DoublePoint(x2,y2);
    
    // The segment is drawn from the raw doubles before the call below, which receives p1 and p2
    // and whose results the markers then read from those same objects.
    engine.renderLine(x1, y1, x2, y2);

    int num = GeometryUtils.intersectSphereLine(c, r, p1, p2, false);
    
    if(num >= 1)
    {
      engine.setColor(RenderColor.RED);
      engine.renderFilledRectangle(p1.x - 2, p1.y - 1, 4, 4);
    }
    if(num >= 2)
    {
      engine.setColor(RenderColor.GREEN);
      engine.renderFilledRectangle(p2.x - 2, p2.y - 1, 4, 4);
    }
  }

  
  public void render(RenderEngine render_engine)
  {
    render_engine.setColor(RenderColor.WHITE);
    render_engine.clear();
    
    double cx = 200;
    double cy = 200;
    double r = 150;
    
    render_engine.setColor(RenderColor.BLACK);
    render_engine.renderEllipse(cx - r, cy - r, 2*r, 2*r);
    
    // Both endpoints lie about 180 units from the centre, outside the radius of 150, and the
    // segment's midpoint (200,200) is the centre, so it crosses the circle twice.
    renderSphereLineIntersection(render_engine, cx, cy, r, 50, 100, 350, 300);
    // (100,200) lies 100 units from the centre, inside, and (300,400) lies about 224 units away,
    // outside, so only one crossing exists. The colour is still green from the previous markers.
    renderSphereLineIntersection(render_engine, cx, cy, r, 100, 200, 300, 400);
  }
  
  
  public void testGeometryUtils()
  {
    CanvasFrame frame = new CanvasFrame("Test Clipping", 600,600);
    frame.setVisible(true);
    
    RenderEngineGraphics2D engine = new RenderEngineGraphics2D();
    engine.setGraphics(frame.getCanvasGraphics(), 600,600);
    
    render(engine);
    
    frame.updateCanvas();
    frame.waitForDispose();
  }
}
