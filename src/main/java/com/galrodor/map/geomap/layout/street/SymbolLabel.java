/*
 * Label that draws a stored symbol at a stored screen position. paint clears the engine matrix
 * while drawing and then restores it, so the position is used exactly as stored.
 */
package com.galrodor.map.geomap.layout.street;

import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.layout.labeling.Label;
import com.galrodor.map.geomap.layout.street.symbol.SymbolPainter;
import com.galrodor.map.geomap.render.RenderEngine;

/**
 * Symbol label.
 */
class SymbolLabel extends Label
{
	SymbolPainter painter = null;
	double x, y;
	double scale;
	double rotation = 0;

	public SymbolLabel() 
	{
	}

	public void paint(RenderEngine engine)
	{
		PerspectiveMatrix old_matrix = engine.getMatrix();
		engine.setMatrix(null);
		painter.paint(engine, x, y, scale, rotation);
		engine.setMatrix(old_matrix);
	}
}
