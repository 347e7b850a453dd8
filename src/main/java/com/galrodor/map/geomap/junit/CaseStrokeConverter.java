/*
 * Draws two star outlines from GeometryFactory.appendStar, each turned into a 20-unit stroke, and
 * places them side by side in a 600x600 window. The left star uses round joins and the right one
 * uses bevel joins. renderStroke converts the line into a stroke outline and fills it green, then
 * draws the source line in black on top so the two can be compared.
 */
package com.galrodor.map.geomap.junit;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.GeometryFactory;
import com.galrodor.map.geomap.geo.alg.StrokeConverter;
import com.galrodor.map.geomap.junit.util.CanvasFrame;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics2D;

import junit.framework.TestCase;

public class CaseStrokeConverter extends TestCase {

	public void renderStroke(RenderEngine gc, StrokeConverter stroke_converter, DoubleGeometry geometry) {
		// A fresh output geometry on each call keeps strokes from earlier views out of this one.
		DoubleGeometry stroke_geometry = new DoubleGeometry();
		stroke_converter.convert(geometry, stroke_geometry);
		//render
		gc.setFillRule(RenderEngine.FILL_NON_ZERO);
		gc.setColor(RenderColor.GREEN);
		gc.renderGeometry(stroke_geometry);
		gc.setColor(RenderColor.BLACK);
		gc.renderGeometry(geometry);
	}
	
	public void renderStrokeConverter(RenderEngine gc) {
		gc.setColor(RenderColor.WHITE);
		gc.clear();
		
		DoubleGeometry geometry = new DoubleGeometry();
		StrokeConverter stroke_converter = new StrokeConverter();
		
		//view 1
		GeometryFactory.appendStar(150.0, 150.0, 50.0, 100.0, 6, geometry, DoubleGeometry.TYPE_LINE);
		stroke_converter.setStrokeWidth(20.0);
		stroke_converter.setJoinStyle(StrokeConverter.JOIN_ROUND);
		renderStroke(gc, stroke_converter, geometry);

		//view 2
		geometry.clear();
		GeometryFactory.appendStar(450.0, 150.0, 50.0, 100.0, 6, geometry, DoubleGeometry.TYPE_LINE);
		// The width is set again with the same value, so the join style is the only difference
		// between the two views.
		stroke_converter.setStrokeWidth(20.0);
		stroke_converter.setJoinStyle(StrokeConverter.JOIN_BEVEL);
		renderStroke(gc, stroke_converter, geometry);
	}

	public void testStrokeConverter() {
		// create painter module
		CanvasFrame frame = new CanvasFrame("Test StrokeConverter", 600, 600);
		frame.setVisible(true);
		RenderEngineGraphics2D gc = new RenderEngineGraphics2D();
		gc.setGraphics(frame.getCanvasGraphics(), 600.0, 600.0);

		// test1: simple operations
		renderStrokeConverter(gc);
		frame.updateCanvas();
		// Blocks until the window is closed, keeping the test alive while the drawing is shown.
		frame.waitForDispose();        
	}
}
