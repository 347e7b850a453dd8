/*
 * Multi-line text tooltip. The text is transformed once when set and measured into a reused
 * bounding box on each render. It is then drawn above the cursor, with an optional fill and
 * border, one line per CR/LF-separated token. Nothing is drawn while the text is null, as it is
 * after the constructor without text.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.sdf.util.SDFPool;
import com.galrodor.sdf.util.SDFStringTokenizer;
import com.galrodor.sdf.util.StringUtil;

public class TooltipComponentText extends TooltipComponentBase {
	protected String text = null;
	protected int text_margin = 2;
	/**
	 * Filled by engine.getBoundingBox on each render. dx/dy serve as the box size, x as the text
	 * inset and y as the per-line advance.
	 */
	protected BoundingBox text_bb = new BoundingBox();
	protected RenderFont font;
	protected RenderColor text_color;
	protected RenderColor fill_color;
	protected RenderColor border_color;
	
	public TooltipComponentText(RenderFont font, RenderColor text_color, RenderColor fill_color, RenderColor border_color, int text_margin) {
		this.font = font;
		this.text_color = text_color;
		this.fill_color = fill_color;
		this.border_color = border_color;
		this.text_margin = text_margin;
	}

	public TooltipComponentText(String text, RenderFont font, RenderColor text_color, RenderColor fill_color, RenderColor border_color, int text_margin) {
		this(font, text_color, fill_color, border_color, text_margin);
		setText(text);
	}

	/**
	 * The special-character transform runs here rather than on every render.
	 */
	public void setText(String argText) {
		this.text = StringUtil.transformSpecialCharacters(argText);
	}

	@Override
	public void render(RenderContext context, RenderEngine engine, double x, double y) {
		if(text != null) {
	        engine.setFont(font);

	        engine.getBoundingBox(text, text_margin, text_bb);
			// Passing y-dy puts the box bottom at the anchor before clamping.
			DoublePoint pos = adjustPosition(x, y-text_bb.dy, text_bb.dx, text_bb.dy);

			if(fill_color != null) {
		        engine.setColor(fill_color);
		        engine.renderFilledRectangle(pos.x, pos.y, text_bb.dx, text_bb.dy);
			}
			if(border_color != null) {
		        engine.setColor(border_color);
		        engine.renderRectangle(pos.x, pos.y, text_bb.dx, text_bb.dy);
			}
	        
	        int cur_xpos = (int)(pos.x + text_bb.x);
	        // The first baseline is the box top plus the font ascent plus half the inset.
	        int cur_ypos = (int)(pos.y + engine.getFontAscent() + text_bb.x/2);
	        engine.setColor(text_color);
	        
	        // The tokenizer is borrowed from a shared pool and handed back after the loop.
	        SDFStringTokenizer tokenizer = SDFPool.borrowSDFStringTokenizer();
	        tokenizer.reset(text, "\n\r");
	        while(tokenizer.hasMoreTokens()) {
	        	String line = tokenizer.nextToken();
	            engine.renderString(line, cur_xpos, cur_ypos);
	            cur_ypos += (int)text_bb.y;
	        }
	        SDFPool.returnSDFStringTokenizer(tokenizer);
		}
	}

}
