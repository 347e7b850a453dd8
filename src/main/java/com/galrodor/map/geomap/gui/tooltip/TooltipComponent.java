/*
 * Contract for a tooltip drawn on the map overlay: its holder supplies clamping bounds and a
 * renderable for redraw requests, renders it at an anchor point, and disposes it when replaced.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.Renderable;

public interface TooltipComponent {
	public void setBounds(double x_min, double y_min, double x_max, double y_max);
	public void render(RenderContext context, RenderEngine engine, double x_pos, double y_pos);
	public void setRenderable(Renderable renderable);
	public void dispose();
}
