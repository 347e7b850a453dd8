/*
 * Draws an SVG symbol at the center of the drawing target and reserves the area it covers as a
 * label constraint, so label placement can keep clear of it. init reads the symbol from the
 * "symbol" child node, and loadResources loads it before painting.
 */
package com.galrodor.map.geomap.layout.street.top;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.layout.labeling.LabelConstraint;
import com.galrodor.map.geomap.layout.labeling.LabelMatcher;
import com.galrodor.map.geomap.layout.street.MapLayer;
import com.galrodor.map.geomap.layout.street.symbol.SymbolPainterSVG;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

public class PositionLayer extends MapLayer {
	SymbolPainterSVG painter = new SymbolPainterSVG();

	BoundingBox _bb = new BoundingBox();

	public PositionLayer() {
	}

	public void init(SDFNode props, StreamLocator locator) throws Exception {
		super.init(props, locator);

		this.painter.init(props.getSDFNode("symbol"), locator);
	}

	public void loadResources(DrawPointTransformation transform) {
		this.painter.loadResources();
	}

	public void paintTop(RenderContext context, RenderEngine engine, DrawPointTransformation transform) {
		BoundingBox bb = transform.getTargetBoundingBox();

		// Example: an 800 by 600 target puts the symbol at (400, 300) with scale 10 and rotation
		// 0. addLabelConstraints must use the same values so the reserved box matches the drawn
		// symbol.
		this.painter.paint(engine, bb.dx / 2, bb.dy / 2, 10, 0);
	}

	public void addLabelConstraints(RenderContext context, RenderEngine engine,
			DrawPointTransformation transform, LabelMatcher label_matcher) {
		BoundingBox bb = transform.getTargetBoundingBox();
		this.painter.getDrawArea(bb.dx / 2, bb.dy / 2, 10, 0, this._bb);

		// The constraint comes from the matcher's pool and is filled from the shared _bb scratch
		// box.
		LabelConstraint constraint = label_matcher.labelConstraintPool.get();
		constraint.setBB(this._bb.x, this._bb.y, this._bb.dx, this._bb.dy);
		label_matcher.addLabelConstraint(constraint);
	}
}
