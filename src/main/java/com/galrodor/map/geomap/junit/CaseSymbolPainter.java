/*
 * Loads an SVG symbol through SymbolPainterSVG and paints it onto a 500x500 window. The painter is
 * configured by an SDFNode whose "file" entry is resolved through a CombinedResourceLocator. That
 * locator searches only the current directory, so the relative path works only when the test runs
 * from the matching working directory.
 */
package com.galrodor.map.geomap.junit;

import com.galrodor.map.geomap.junit.util.CanvasFrame;
import com.galrodor.map.geomap.layout.street.symbol.SymbolPainterSVG;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics2D;
import com.galrodor.map.geomap.util.locator.CombinedResourceLocator;
import com.galrodor.map.geomap.util.locator.FileResourceLocator;
import com.galrodor.sdf.SDFNode;

import junit.framework.TestCase;

public class CaseSymbolPainter extends TestCase {

	public void renderSymbols(RenderEngine rg) throws Exception {
		CombinedResourceLocator search_path = new CombinedResourceLocator();
		search_path.append(new FileResourceLocator("."));
		SDFNode node = new SDFNode();
		node.put("file", "../GeoMapThemes/0.1/resources/svg/pin.svg");
		SymbolPainterSVG svg_painter = new SymbolPainterSVG();
		svg_painter.init(node, search_path);
		// The first two arguments, 250 and 250, are the centre of the 500x500 canvas; the
		// remaining two are 250 and 0.
		svg_painter.paint(rg, 250.0, 250.0, 250.0, 0.0);
	}

	public void testSymbolPainter() throws Exception {
		// create painter module
		CanvasFrame frame = new CanvasFrame("Testing SVG Painting", 500, 500);
		frame.setVisible(true);
		RenderEngineGraphics2D gc = new RenderEngineGraphics2D();
		gc.setGraphics(frame.getCanvasGraphics(), 500.0, 500.0);
		renderSymbols(gc);
		frame.updateCanvas();
		// Blocks until the window is closed so the painted symbol stays on screen.
		frame.waitForDispose();
	}
}
