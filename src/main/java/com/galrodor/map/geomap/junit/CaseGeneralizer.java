/*
 * Draws polylines and polygons before and after generalization so the two can be compared by eye.
 * testGeneralizer opens a 600x600 canvas, points a RenderEngineGraphics2D at its graphics and
 * calls renderGeneralization. That method clears to white and draws four independent scenes. Each
 * scene outlines its BoundingRegion in red, draws its geometry in green, generalizes the geometry
 * in place and draws the result in black on top.
 */
package com.galrodor.map.geomap.junit;

import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.GeometryFactory;
import com.galrodor.map.geomap.geo.alg.Generalizer;
import com.galrodor.map.geomap.junit.util.CanvasFrame;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics2D;

import junit.framework.TestCase;

public class CaseGeneralizer extends TestCase
{
  public void renderGeneralizedPolyline(RenderEngine render_engine, DoubleGeometry geometry, double min_dist, BoundingRegion bb)
  {
    render_engine.setColor(RenderColor.GREEN);
    render_engine.renderGeometry(geometry);

    // Source and target are the same object, so the original points are overwritten here; the
    // green pass above must run first or the original would never be seen.
    Generalizer.generalize(geometry, geometry, min_dist, bb);
    
    render_engine.setColor(RenderColor.BLACK);
    render_engine.renderGeometry(geometry);
  }
  
  public void renderGeneralizedPolygon(RenderEngine render_engine, DoubleGeometry geometry, double min_dist, BoundingRegion bb)
  {
    render_engine.setColor(RenderColor.GREEN);
    render_engine.renderGeometry(geometry);

    Generalizer.generalize(geometry, geometry, min_dist, bb);

    render_engine.setColor(RenderColor.BLACK);
    // Only the outline is drawn, so the green fill of the original stays visible under the black
    // result.
    render_engine.renderGeometryOutline(geometry);
  }
  
  public void renderBoundingBoxBuffer(RenderEngine render_engine, BoundingRegion bb)
  {
    render_engine.setColor(RenderColor.RED);
    
    // The region's shape is written into a fresh geometry so that it can be drawn with the
    // ordinary geometry renderer.
    DoubleGeometry geo = new DoubleGeometry();
    bb.getGeometry(geo);
    render_engine.renderGeometryOutline(geo);
  }
  
  public void renderGeneralizedSpheres(RenderEngine render_engine)
  {
    BoundingRegion bb = new BoundingRegion(50, 50, 200, 200);
    renderBoundingBoxBuffer(render_engine, bb);
    
    DoubleGeometry geometry = new DoubleGeometry();
    // The loop body runs only for i = 3, which gives min_rad = 3*20+40 = 100, so the star spans
    // radii 100 to 150 around (150,150).
    for(int i=3; i<4; i++)
    {
      double min_rad = (i*20+40);
      GeometryFactory.appendRoundStar(150,150, min_rad, min_rad + 50, 6, 100, geometry, DoubleGeometry.TYPE_LINE);
      
      renderGeneralizedPolyline(render_engine, geometry, 10, bb);
    }
  }
  
  public void renderGeneralizedDonut(RenderEngine render_engine)
  {
    BoundingRegion bb = new BoundingRegion(350, 50, 200, 200);
    renderBoundingBoxBuffer(render_engine, bb);
    
    DoubleGeometry geometry = new DoubleGeometry();
    // outer ring as area, inner ring as hole
    GeometryFactory.appendLinearEllipse(450,150, 120, 120, 50, geometry, DoubleGeometry.TYPE_AREA);
    GeometryFactory.appendLinearEllipse(450,150, 50, 50, 50, geometry, DoubleGeometry.TYPE_AREA_PART);
    
    renderGeneralizedPolygon(render_engine, geometry, 20, bb);
  }
  
  public void renderGeneralizedPolyline(RenderEngine render_engine)
  {
    BoundingRegion bb = new BoundingRegion(50, 350, 200, 200);
    renderBoundingBoxBuffer(render_engine, bb);
    
    DoubleGeometry geometry = new DoubleGeometry();
    geometry.newLine(100,300);
    geometry.addLinearCurve(150,340);
    // The two segments are about 64 units long ((100,300)->(150,340)) and about 61 units long
    // ((150,340)->(160,400)), both well above the min_dist of 10 passed below.
    geometry.addLinearCurve(160,400);
    
    renderGeneralizedPolyline(render_engine, geometry, 10, bb);
  }
  
  public void renderGeneralizedPolyline2(RenderEngine render_engine)
  {
    DoubleGeometry geometry = new DoubleGeometry();
    geometry.newLine(400,400);
    // This first segment is only 5 units long, below the min_dist of 10, while the next one is 100
    // units long.
    geometry.addLinearCurve(405,400);
    geometry.addLinearCurve(405,500);
    
    // No region is drawn or passed for this scene, so the null case of the generalizer is
    // exercised here.
    renderGeneralizedPolyline(render_engine, geometry, 10, null);
  }
  
  public void renderGeneralization(RenderEngine render_engine)
  {
    render_engine.setColor(RenderColor.WHITE);
    render_engine.clear();

    renderGeneralizedSpheres(render_engine);
    renderGeneralizedDonut(render_engine);
    
    renderGeneralizedPolyline(render_engine);
    renderGeneralizedPolyline2(render_engine);
  }
  
  public void testGeneralizer()
  {
    CanvasFrame frame = new CanvasFrame("Test Generalizer", 600,600);
    frame.setVisible(true);
    
    RenderEngineGraphics2D engine = new RenderEngineGraphics2D();
    engine.setGraphics(frame.getCanvasGraphics(), 600,600);
    
    renderGeneralization(engine);
    
    frame.updateCanvas();
    frame.waitForDispose();
  }

}
