/*
 * Base for render engines that draw onto an Android Canvas, holding the canvas, quality flags and
 * density that subclasses use.
 */
package com.galrodor.android.geomap.render;

import android.graphics.Canvas;

import com.galrodor.map.geomap.render.RenderEngine;

public abstract class RenderEngineCanvas extends RenderEngine {
	protected Canvas canvas = null;
	protected boolean highQualityAntiAlias = true;
	protected boolean highQualitySubpixeltext = true;
	protected double density = 1;
	
	/**
	 * Render bounds are in density-independent units, so 384 pixels at density 1.5 gives a width
	 * of 256.
	 */
	public void setCanvas(Canvas new_canvas, double pixel_width, double pixel_height, double density) {
		canvas = new_canvas;
		this.density = density;
		setRenderBounds(0, 0, pixel_width / density, pixel_height / density);
	}
	/**
	 * Replaces only the canvas; density and render bounds stay as they were.
	 */
	public void setCanvas(Canvas new_canvas) {
		canvas = new_canvas;
	}
	public Canvas getCanvas() {
		return canvas;
	}
	public void setHighQualityAntiAlias(boolean b) {
		highQualityAntiAlias = b;
	}
	public void setHighQualitySubpixelText(boolean b) {
		highQualitySubpixeltext = b;
	}

}
