/*
 * Draws a sampler of drawing primitives onto a 500x500 canvas: a line, filled and outlined
 * ellipse, rectangle and rounded rectangle, and bordered text. It then draws stars with straight,
 * quadratic and cubic edges, a ring with a hole and four elliptic arcs. Each geometry goes through
 * renderGeometry, which fills it in yellow, converts it to lines and strokes it in red.
 */
package com.galrodor.map.geomap.junit;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.GeometryFactory;
import com.galrodor.map.geomap.junit.util.CanvasFrame;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics2D;

import junit.framework.TestCase;

public class CaseRenderEngine extends TestCase
{
  protected void renderGeometry(RenderEngine engine, DoubleGeometry geometry)
  {
    engine.setColor(RenderColor.YELLOW);
    engine.renderGeometry(geometry);
    
    engine.setColor(RenderColor.RED);
    // The conversion changes the geometry in place, so the yellow fill must come first. Callers
    // therefore clear the geometry before building the next shape.
    geometry.convertToLine();
    engine.renderGeometry(geometry);
  }
  
  protected void renderArc(RenderEngine engine, double px, double py, double width, double height, double rotation, boolean clockwise, boolean short_way)
  {
    DoubleGeometry geometry = new DoubleGeometry();

    geometry.newArea(px,py);
    geometry.addLinearCurve(px+width, py);
    // The arc runs from (px+width, py) to (px, py-height), using width and height as radii and
    // rotation as the ellipse angle; for the first call this is (150,220) to (120,205).
    geometry.addEllipticCurve(width, height, rotation, clockwise, short_way, px,py-height);
    // Returns to the start point, closing the area between the straight edge and the arc.
    geometry.addLinearCurve(px, py);

    renderGeometry(engine, geometry);
  }
  
  public void renderExamples(RenderEngine engine)
  {
    engine.setColor(RenderColor.WHITE);
    engine.clear();

    engine.setColor(RenderColor.RED);
    engine.renderLine(10, 10, 30, 30);

    engine.setColor(RenderColor.GREEN);
    engine.renderFilledEllipse(40, 10, 20, 20);
    engine.setColor(RenderColor.BLACK);
    engine.renderEllipse(40, 10, 20, 20);
    
    engine.setColor(RenderColor.GREEN);
    engine.renderFilledRectangle(70, 10, 20, 20);
    engine.setColor(RenderColor.BLACK);
    engine.renderRectangle(70, 10, 20, 20);
    
    engine.setColor(RenderColor.GREEN);
    engine.renderFilledRoundRect(100, 10, 20, 20, 10, 10);
    engine.setColor(RenderColor.BLACK);
    engine.renderRoundRect(100, 10, 20, 20, 10, 10);
    
    // The font stays set on the engine for every later string call.
    engine.setFont(new RenderFont("Dialog", RenderFont.PLAIN, 20));
    engine.setColor(RenderColor.GREEN);
    // The border is drawn first at the same baseline, so the black text drawn next sits on top of
    // it.
    engine.renderStringBorder("Hello", 130, 30);
    engine.setColor(RenderColor.BLACK);
    engine.renderString("Hello", 130, 30);
    
    DoubleGeometry geometry = new DoubleGeometry();
    GeometryFactory.appendStar(40, 140, 20, 40, 6, geometry, DoubleGeometry.TYPE_AREA);
    renderGeometry(engine, geometry);

    // The factory calls add to whatever the geometry already holds, so it is cleared before each
    // new shape.
    geometry.clear();
    GeometryFactory.appendQuadraticStar(120, 140, 20, 40, 6, geometry, DoubleGeometry.TYPE_AREA);
    renderGeometry(engine, geometry);

    geometry.clear();
    GeometryFactory.appendCubicStar(200, 140, 20, 40, 6, geometry, DoubleGeometry.TYPE_AREA);
    renderGeometry(engine, geometry);

    geometry.clear();
    // outer ellipse as area, inner ellipse as hole
    GeometryFactory.appendEllipse(10, 200, 60, 60, geometry, DoubleGeometry.TYPE_AREA);
    GeometryFactory.appendEllipse(20, 210, 40, 40, geometry, DoubleGeometry.TYPE_AREA_PART);
    renderGeometry(engine, geometry);

    // all four combinations of the clockwise and short_way flags
    renderArc(engine, 120, 220, 30, 15,  Math.PI / 4,  true,  true);
    // The four calls share every argument except the clockwise and short_way flags, so any
    // difference between the drawn arcs comes from those two flags.
    renderArc(engine, 200, 220, 30, 15,  Math.PI / 4,  true, false);
    renderArc(engine, 280, 220, 30, 15,  Math.PI / 4, false,  true);
    renderArc(engine, 360, 220, 30, 15,  Math.PI / 4, false, false);

  }
  
  
  public void testRenderEngine()
  {
    CanvasFrame frame = new CanvasFrame("Testing RenderEngine", 500,500);
    frame.setVisible(true);
    
    RenderEngineGraphics2D engine = new RenderEngineGraphics2D();
    engine.setGraphics(frame.getCanvasGraphics(), 500,500);
    
    renderExamples(engine);
    
    frame.updateCanvas();
    frame.waitForDispose();
  }
}
