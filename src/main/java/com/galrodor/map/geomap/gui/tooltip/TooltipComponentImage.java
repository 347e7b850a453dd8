/*
 * Tooltip that shows an image with its bottom edge at the cursor point, clamped to the bounds.
 * While the image is not loaded, it asks for loading with itself as listener and draws placeholder
 * text. The load callback calls update(), which requests a redraw through the base class so the
 * next frame shows the image.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.util.ResourcesLoadedListener;

class TooltipComponentImage extends TooltipComponentBase implements ResourcesLoadedListener {
	FeatureTooltipFactoryImage factory = null;
	RenderImage image = null;

	public TooltipComponentImage(FeatureTooltipFactoryImage factory, RenderImage image) {
		this.factory = factory;
		this.image = image;
	}

	public void render(RenderContext context, RenderEngine engine, double x, double y) {
		if(image.isLoaded()) {
			int width = image.getWidth();
			int height = image.getHeight();
			// Passing y-height places the image's bottom edge at the anchor before clamping.
			DoublePoint p = adjustPosition(x, y-height, width, height);
			engine.renderImage(image, p.x, p.y);
		} else {
			// Loading is requested on each render while the image is still unloaded.
			image.requestLoading(this);
			engine.setFont(RenderFont.ARIAL10);
			engine.setColor(RenderColor.BLACK);
			engine.renderString("Loading...", x, y);
		}
	}

	public void resourcesLoaded() {
		update();
	}
}
