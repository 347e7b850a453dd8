/*
 * Shared base for tooltip components. It stores the bounds used to keep a tooltip on screen and
 * the renderable it is attached to. If update() runs before any renderable is attached, the redraw
 * request is remembered and replayed by setRenderable.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.render.Renderable;

public abstract class TooltipComponentBase implements TooltipComponent {
	private double x_min = 0.0;
	private double y_min = 0.0;
	private double x_max = 0.0;
	private double y_max = 0.0;
	private Renderable renderable = null;
	private boolean update_requested = false;

	public void setBounds(double argXMin, double argYMin, double argXMax, double argYMax) {
		x_min = argXMin;
		y_min = argYMin;
		x_max = argXMax;
		y_max = argYMax;
	}

	/**
	 * Shifts the box left or up so its far edge fits inside x_max/y_max, then clamps it to
	 * x_min/y_min, so the min edge wins when the box is larger than the bounds. Example: bounds
	 * 0..100, x 90 and width 30 give x 70.
	 */
	protected DoublePoint adjustPosition(double x, double y, double width, double height) {
		if(x + width > x_max)
			x = x_max - width;
		if(y + height > y_max)
			y = y_max - height;
		double new_x = (x<x_min) ? x_min : x;
		double new_y = (y<y_min) ? y_min : y;
		return new DoublePoint(new_x, new_y);
	}

	public void dispose() {
	}
	
	public void setRenderable(Renderable renderable) {
		this.renderable = renderable;
		if(update_requested)
			update();
	}

	/**
	 * With no renderable attached yet, the flag keeps the request so setRenderable can issue it
	 * later.
	 */
	protected void update() {
		if(renderable != null) {
			renderable.requestRendering();
			update_requested = false;
		} else {
			update_requested = true;
		}
	}
}
