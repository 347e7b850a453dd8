/*
 * Computes a perspective matrix that maps a 320x455 rectangle onto a trapezoid sharing its top
 * edge, prints both shapes and the matrix, and checks the mapping visually. The matrix is applied
 * to the rectangle, which is drawn in green over the black outlines, so a correct mapping lands
 * the green outline on the trapezoid.
 */
package com.galrodor.map.geomap.junit;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.junit.util.CanvasFrame;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics2D;

import junit.framework.TestCase;

public class CaseMatrix extends TestCase
{
  public void renderMatrix(RenderEngine render_engine)
  {
    render_engine.setColor(RenderColor.WHITE);
    render_engine.clear();
    
    DoubleGeometry q1 = new DoubleGeometry();
    q1.newArea(0, 0);
    q1.addLinearCurve(320,0);
    q1.addLinearCurve(320,455);
    q1.addLinearCurve(0,455);
    
    DoubleGeometry q2 = new DoubleGeometry();
    q2.newArea(0, 0);
    q2.addLinearCurve(320,0);
    // The bottom edge runs from -960 to 1280, which is 2240 wide, seven times the 320 top. Both
    // edges are centred on x = 160, so part of it falls outside the 900-wide canvas.
    q2.addLinearCurve(1280,455);
    q2.addLinearCurve(-960,455);
    
    render_engine.setColor(RenderColor.BLACK);
    render_engine.renderGeometryOutline(q1);
    render_engine.renderGeometryOutline(q2);
    
    PerspectiveMatrix matrix = new PerspectiveMatrix();
    matrix.mapQuadrilaterals(q1, q2);

    // Printed before apply, because apply below rewrites q1 and afterwards it no longer holds the
    // source shape.
    System.out.println("source " + q1);
    System.out.println("target " + q2);
    System.out.println("matrix:");
    System.out.println(matrix.toString());
    
    render_engine.setColor(RenderColor.GREEN);

    matrix.apply(q1);
    render_engine.renderGeometryOutline(q1);
  }

  
  
  
  public void testMatrix()
  {
    CanvasFrame frame = new CanvasFrame("Test Matrix", 900,600);
    frame.setVisible(true);
    
    RenderEngineGraphics2D engine = new RenderEngineGraphics2D();
    engine.setGraphics(frame.getCanvasGraphics(), 900,600);
    
    renderMatrix(engine);
    
    frame.updateCanvas();
    frame.waitForDispose();
  }

}
