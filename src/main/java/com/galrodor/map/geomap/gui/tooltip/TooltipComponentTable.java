/*
 * Tooltip that draws alternating type and value strings as a two-column table in a rounded box,
 * with fonts, colours and margin read from the factory. render first measures both columns in
 * their own fonts, then sizes the box and places it above the cursor. It then draws the fill, the
 * border and each column. An empty array gives a single "<no entries>" box instead.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;

class TooltipComponentTable extends TooltipComponentBase {
	FeatureTooltipFactoryTable factory = null;
	String[] entries = null;

	public TooltipComponentTable(FeatureTooltipFactoryTable factory, String[] entries) {
		this.factory = factory;
		this.entries = entries;
	}

	public void render(RenderContext context, RenderEngine engine, double x, double y) {
		// The row pitch uses the larger ascent and descent of the two fonts, so both columns share
		// one line height.
		double ascent = 0.0, descent = 0.0;

		engine.setFont(factory.type_font);
		ascent = Math.max(ascent, engine.getFontAscent());
		descent = Math.max(descent, engine.getFontDescent());

		if(entries.length != 0) {
			double type_width = 0.0, value_width = 0.0;
			int i;

			// Even indices hold type labels and odd indices hold their values.
			for(i=0;i<entries.length;i+=2) {
				type_width = Math.max(type_width, engine.getFontWidth(entries[i]));
			}

			engine.setFont(factory.value_font);
			ascent = Math.max(ascent, engine.getFontAscent());
			descent = Math.max(descent, engine.getFontDescent());

			for(i=1;i<entries.length;i+=2) {
				value_width = Math.max(value_width, engine.getFontWidth(entries[i]));
			}

			// Both column widths plus four margins: one on the left, two between the columns and
			// one on the right. The result is truncated to whole pixels.
			double width = (int)(type_width+value_width+factory.margin*4);
			// Integer division gives the row count. For example, 4 entries with ascent 10, descent
			// 3 and margin 4 give 2*13+8 = 34.
			double height = (int)((ascent+descent)*(entries.length/2) + factory.margin*2);
			DoublePoint pos = adjustPosition(x, y-height, width, height);
			// The box and both text columns are drawn from these truncated coordinates.
			double int_x = (int)pos.x, int_y = (int)pos.y;

			engine.setColor(factory.fill_color);
			engine.renderFilledRoundRect(int_x, int_y, width, height, factory.margin, factory.margin);
			engine.setColor(factory.border_color);
			engine.renderRoundRect(int_x, int_y, width, height, factory.margin, factory.margin);

			engine.setColor(factory.type_color);
			engine.setFont(factory.type_font);
			for(i=0;i<entries.length;i+=2) {
				// Row i/2 has its baseline at box top + margin + ascent, plus one pitch per
				// earlier row.
				engine.renderString(entries[i], int_x+factory.margin, i/2*(ascent+descent) + int_y + ascent + factory.margin);
			}

			engine.setColor(factory.value_color);
			engine.setFont(factory.value_font);
			for(i=1;i<entries.length;i+=2) {
				// The value column starts after the widest type label and three margins from the
				// box's left edge.
				engine.renderString(entries[i], int_x+type_width+3*factory.margin, i/2*(ascent+descent) + int_y + ascent + factory.margin);
			}
		} else {
			// A single line in the type font; unlike the table branch, size and position are not
			// truncated.
			double width = engine.getFontWidth("<no entries>")+factory.margin*2;
			double height = ascent+descent+factory.margin*2;
			DoublePoint pos = adjustPosition(x, y-height, width, height);

			engine.setColor(factory.fill_color);
			engine.renderFilledRoundRect(pos.x, pos.y, width, height, factory.margin, factory.margin);

			engine.setColor(factory.border_color);
			engine.renderRoundRect(pos.x, pos.y, width, height, factory.margin, factory.margin);

			engine.setColor(factory.type_color);
			engine.renderString("<no entries>", pos.x+factory.margin, pos.y+factory.margin+ascent);
		}
	}

}
