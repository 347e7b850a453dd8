/*
 * Paints one symbol at a fixed spot on the drawing target set by two margins; a SymbolStyleMatcher
 * picks it with no feature. init configures the matcher and registers this layer for its
 * resources-loaded notice, and dispose removes that registration. loadResources asks the matcher
 * to load its resources ahead of painting.
 */
package com.galrodor.map.geomap.layout.street.top;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.layout.labeling.LabelMatcher;
import com.galrodor.map.geomap.layout.street.MapLayer;
import com.galrodor.map.geomap.layout.street.style.SymbolStyle;
import com.galrodor.map.geomap.layout.street.style.SymbolStyleMatcher;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

public class IconLayer extends MapLayer {

	/**
	 * The margins follow the getPosition rule: zero or positive counts from the left or top edge,
	 * and negative counts from the right or bottom edge.
	 */
	private double horizontalMargin = 0;
	private double verticalMargin = 0;

	private SymbolStyleMatcher symbolStyleMatcher = new SymbolStyleMatcher();

	private BoundingBox drawBB = new BoundingBox();
	private SymbolStyle symbolStyle = new SymbolStyle();

	public IconLayer() {
	}

	public void init(SDFNode props, StreamLocator locator) throws Exception {
		super.init(props, locator);

		this.symbolStyleMatcher.init(props, locator);
		this.symbolStyleMatcher.setResourcesLoadedListener(this);

		this.horizontalMargin = props.getDouble("horizontalMargin", 0.0);
		this.verticalMargin = props.getDouble("verticalMargin", 0.0);
	}

	public void dispose() {
		this.symbolStyleMatcher.setResourcesLoadedListener(null);
	
		super.dispose();
	}

	public void loadResources(DrawPointTransformation transform) {
		this.symbolStyleMatcher.loadResources();
	}

	public void paintTop(RenderContext context, RenderEngine engine, DrawPointTransformation transform) {
		BoundingBox bb = transform.getTargetBoundingBox();

		double x = getPosition(bb.dx, this.drawBB.dx, this.horizontalMargin);
		double y = getPosition(bb.dy, this.drawBB.dy, this.verticalMargin);

		// The matcher writes the style into the shared symbolStyle field, and when that style has
		// no painter nothing is drawn.
		this.symbolStyleMatcher.getSymbolStyle(null, transform, this.symbolStyle);
		if (this.symbolStyle.symbol_painter != null)
			this.symbolStyle.symbol_painter.paint(engine, x, y, this.symbolStyle.symbol_scale, 0);
	}

	public void addLabelConstraints(RenderContext context, RenderEngine engine,
			DrawPointTransformation transform, LabelMatcher label_matcher) {
	}

	/**
	 * Example: out_size 800 and margin -40 give 760, while margin 15 gives 15.
	 */
	private double getPosition(double out_size, double image_size, double margin) {
		return (margin >= 0) ? margin : out_size + margin;
	}
}
