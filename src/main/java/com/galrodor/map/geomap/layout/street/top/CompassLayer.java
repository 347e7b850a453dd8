/*
 * Draws an SVG compass image in a corner of the render bounds, turned by the map's rotation and
 * scaled so its larger side equals size. init builds the image from the same properties and reads
 * the margins, size and north flag. paintTop clears the engine matrix so it draws in screen
 * coordinates, then restores the old matrix at the end. The shared matrix field is rebuilt from
 * identity on each paint.
 */
package com.galrodor.map.geomap.layout.street.top;

import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.layout.labeling.LabelMatcher;
import com.galrodor.map.geomap.layout.street.MapLayer;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.layout.svg.SVGImage;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

public class CompassLayer extends MapLayer {
	SVGImage image = null;

	/**
	 * The margins pick the corner. Zero or positive counts from the left or top edge, and negative
	 * counts from the right or bottom edge.
	 */
	protected double margin_x = -25;

	protected double margin_y = 25;

	protected double size = 32;

	protected boolean show_if_north = true; // show if north is up

	AffineMatrix matrix = new AffineMatrix();

	public CompassLayer() {
	}

	public void init(SDFNode props, StreamLocator locator) throws Exception {
		super.init(props, locator);

		image = new SVGImage();
		image.init(props, locator);

		this.margin_x = props.getDouble("marginX", -25.0);
		this.margin_y = props.getDouble("marginY", 25.0);
		this.size = props.getDouble("size", 32.0);
		this.show_if_north = props.getBoolean("showIfNorth", true);
	}

	public void paintTop(RenderContext context, RenderEngine engine, DrawPointTransformation transform) {
		setupRenderEngine(context, engine);
		PerspectiveMatrix old_matrix = engine.getMatrix();
		engine.setMatrix(null);

		double rotation = transform.getRotation();
		// A rotation within 0.01 of zero counts as north up, and the image is skipped then only
		// when show_if_north is false.
		if (this.show_if_north || !(rotation >= -0.01 && rotation <= 0.01)) {
			BoundingBox image_bb = image.getBoundingBox();
			double image_size;
			if (image_bb.dx > image_bb.dy) {
				image_size = image_bb.dx;
			} else {
				image_size = image_bb.dy;
			}
			// Example: a 64 by 48 image with size 32 gives scale 0.5.
			double scale = this.size / image_size;

			BoundingBox bounds = engine.getRenderBounds();

			double tx;
			if (this.margin_x >= 0) {
				tx = bounds.x + this.margin_x;
			} else {
				// Example: bounds x 0, dx 800 and margin_x -25 give tx 775.
				tx = bounds.x + bounds.dx + this.margin_x;
			}

			double ty;
			if (this.margin_y >= 0) {
				ty = bounds.y + this.margin_y;
			} else {
				ty = bounds.y + bounds.dy + this.margin_y;
			}

			// Image points take these steps in reverse: shift by minus the anchor, scale, rotate,
			// then move to the corner. The anchor so lands on (tx, ty) and the image turns about
			// it.
			this.matrix.setToIdentity();
			this.matrix.translate(tx, ty);
			this.matrix.rotate(rotation);
			this.matrix.scale(scale, scale);

			DoublePoint p = image.getAnchor();
			this.matrix.translate(-p.x, -p.y);

			image.paint(engine, this.matrix);
		}
		engine.setMatrix(old_matrix);
	}

	public void addLabelConstraints(RenderContext context, RenderEngine engine,
			DrawPointTransformation transform, LabelMatcher label_matcher) {
	}
}
