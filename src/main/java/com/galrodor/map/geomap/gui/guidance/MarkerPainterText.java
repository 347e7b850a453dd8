/*
 * Draws one string in a fixed font and colour, anchored at the start of its baseline.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderFont;

public class MarkerPainterText implements MarkerPainter
{
	RenderFont font;
	RenderColor color;
	String text;
	
	public MarkerPainterText()
	{
		
	}
	
	public MarkerPainterText(RenderFont font, RenderColor color, String text)
	{
		this.font = font;
		this.color = color;

		this.text = text;
	}
	
	public String getText()
	{
		return text;
	}
	
	public void setText(String text)
	{
		this.text = text;
	}
	
	public void getBounds(RenderEngine engine, BoundingBox bb)
	{
		// The font is set first because measuring uses the engine's current font.
		engine.setFont(font);
		
		bb.x = 0D;
		// The box spans from ascent above the baseline to descent below it, so its height is
		// ascent plus descent.
		bb.y = -engine.getFontAscent();
		
		bb.dx = engine.getFontWidth(text);
		bb.dy = engine.getFontDescent() - bb.y;
	}
	
	public void paint(RenderEngine engine, double x, double y)
	{	
		engine.setFont(font);
		engine.setColor(color);
		
		engine.renderString(text, x, y);
	}
}
