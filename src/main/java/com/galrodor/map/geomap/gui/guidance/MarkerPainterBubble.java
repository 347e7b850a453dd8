/*
 * Wraps another painter in a speech bubble. The content is padded by inset on every side, and
 * below it sits a 5 by 10 pixel arrow whose tip is the anchor point. The outline is traced as one
 * area: arrow base, tip, then the bottom right, top right, top left and bottom left corners.
 * getBounds reports the same box relative to the anchor, so hit tests match the drawn shape.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderEngine;

public class MarkerPainterBubble implements MarkerPainter
{
	BoundingBox bb = new BoundingBox();
	DoubleGeometry geometry = new DoubleGeometry();
		
	double arrow_width = 5D;
	double arrow_height = 10D;
	
	double inset = 3D;
	
	MarkerPainter content = null;
	
	RenderColor borderColor = RenderColor.BLACK; 
	RenderColor fillColor = RenderColor.WHITE;
	
	public MarkerPainterBubble(MarkerPainter content)
	{		
		this.content = content;
	}
	
	public MarkerPainterBubble(MarkerPainter content, RenderColor fillColor)
	{
		this.content = content;
		this.fillColor = fillColor;
	}
	
	public MarkerPainter getContent()
	{
		return content;
	}
	
	public void setBorderColor(RenderColor borderColor)
	{
		this.borderColor = borderColor;		
	}
	
	public RenderColor getBorderColor()
	{
		return borderColor;		
	}
	
	public RenderColor getFillColor()
	{
		return fillColor;
	}
	
	public void setFillColor(RenderColor fillColor)
	{
		this.fillColor = fillColor;
	}
	
	public void paint(RenderEngine engine, double x, double y)
	{
		content.getBounds(engine, bb);
		
		geometry.clear();
		
		// left arrow border point
		geometry.newArea(x - arrow_width / 2D, y - arrow_height);
		
		// arrow tip
		geometry.addLinearCurve(x, y);
		
		// right arrow border point
		geometry.addLinearCurve(x + arrow_width / 2D, y - arrow_height);
		
		// right bottom corner
		double r_off = inset/ 2D;
		// Corners are rounded with radius inset, using cubic control points half an inset in. E.g.
		// content 40 by 12 at anchor (100, 200) gives sides at x = 77 and 123, a bottom at y = 190
		// and a top at y = 172.
		double r = bb.dx / 2D + x + inset;
		double r_y = y - arrow_height;
		
		// bottom right corner border
		geometry.addLinearCurve(r - inset, r_y);
		geometry.addCubicCurve(r - r_off, r_y, r, r_y - r_off, r, r_y - inset);
		
		// right top corner
		r_y = y - arrow_height - bb.dy - 2D * inset;
		
		// top right corner border
		geometry.addLinearCurve(r, r_y + inset);
		geometry.addCubicCurve(r, r_y + r_off, r - r_off, r_y, r - inset, r_y);
		
		// left top corner
		double l_off = r_off;
		double l = x - bb.dx / 2D - inset;
		
		// top left corner border
		geometry.addLinearCurve(l + inset, r_y);
		geometry.addCubicCurve(l + l_off, r_y, l, r_y + l_off, l, r_y + inset);
		
		// left bottom corner
		r_y = y - arrow_height;
		
		// bottom left corner border
		geometry.addLinearCurve(l, r_y - inset);
		geometry.addCubicCurve(l, r_y - l_off, l + l_off, r_y, l + inset, r_y);
		
		engine.setPolylineStyle(RenderEngine.POLYLINE_NORMAL);
		engine.setPolylineWidth(3D);
		
		engine.setColor(borderColor);
		engine.renderGeometryOutline(geometry);
		
		engine.setColor(fillColor);
		engine.renderGeometry(geometry);
		
		// Subtracting the content's own bounds offset moves its box to the top left of the padded
		// area. For text with bb.x = 0 and bb.y = -ascent, this puts the baseline one ascent below
		// the box top.
		content.paint(engine, x - bb.dx / 2D - bb.x, y - arrow_height - inset - bb.dy - bb.y);
	}
	
	public void getBounds(RenderEngine engine, BoundingBox bb)
	{
		content.getBounds(engine, bb);
		
		// Offsets are computed from the content size before the size is padded, so these four
		// lines must stay in this order. For the 40 by 12 example they give x = -23, y = -28,
		// width 46 and height 28.
		bb.x = -bb.dx / 2D - inset;
		bb.y = -bb.dy - arrow_height - inset * 2D;
		
		bb.dx += inset * 2D;
		bb.dy += inset * 2D + arrow_height;
	}
}
