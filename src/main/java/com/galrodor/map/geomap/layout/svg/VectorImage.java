/*
 * Holds a list of vector draw elements with a bounding box and an anchor, and paints them through
 * a RenderEngine. The size-based paint builds an affine matrix that places, rotates and scales the
 * image, then hands it to the matrix-based paint. That paint transforms a copy of each element,
 * then fills and strokes it.
 */
package com.galrodor.map.geomap.layout.svg;

import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.util.Vector;

public 	class	VectorImage {
	BoundingBox		bounding_box = new BoundingBox();
	DoublePoint		anchor = new DoublePoint();
	Vector			draw_elements = new Vector();
	
	public VectorImage() {
	}
	public void init(SDFNode props, StreamLocator loc) throws Exception {
	}
	public BoundingBox getBoundingBox() {
		return(bounding_box);
	}
	public DoublePoint getAnchor() {
		return(anchor);
	}
	public void setBoundingBox(double x, double y, double width, double height) {
		bounding_box.x = x;
		bounding_box.y = y;
		bounding_box.dx = width;
		bounding_box.dy = height;
	}
	public void setAnchor(double x, double y) {
		anchor.x = x;
		anchor.y = y;
	}
	public void addDrawElement(VectorDrawElement el) {
		draw_elements.addElement(el);
	}
	public void paint(RenderEngine rengine, double x, double y, double size, double angle) {
		// The larger side is scaled to size: a 40 by 20 box with size 10 gives factor 0.25. If
		// both sides are zero, double division yields an infinite or NaN factor.
		double dim = bounding_box.dx > bounding_box.dy ? bounding_box.dx : bounding_box.dy;
		double factor = size / dim;
		AffineMatrix matrix = new AffineMatrix();
		matrix.translate(x, y);
		if(angle != 0.0) {
			matrix.rotate(angle);
		}
		matrix.scale(factor,factor);
		matrix.translate(-anchor.x, -anchor.y);
		paint(rengine, matrix);
	}
	public void paint(RenderEngine rengine, AffineMatrix matrix) {
		// Stroke widths are multiplied by the matrix scale so lines grow and shrink with the
		// image.
		double point_scale = matrix.getScale();
		rengine.setJoinRule(RenderEngine.JOIN_ROUND);
		DoubleGeometry geom = DoubleGeometry.allocate();
		int size = draw_elements.size();
		for(int i = 0; i < size; i++) {
			VectorDrawElement el = (VectorDrawElement)draw_elements.elementAt(i);
			geom.copyFrom(el);
			matrix.apply(geom);
			if(el.fill_color != null) {
				rengine.setFillRule(el.fill_rule);
				rengine.setColor(el.fill_color);
				rengine.renderGeometry(geom);
			}
			if(el.stroke_color != null) {
				// Conversion happens after the fill, so filling uses the geometry before it is
				// turned into lines.
				geom.convertToLine();
				rengine.setColor(el.stroke_color);
				rengine.setPolylineWidth(el.stroke_width * point_scale);
				rengine.renderGeometry(geom);
			}
		}
		// The single geometry taken from allocate is reused for every element and handed back
		// here.
		geom.recycle();
	}
}
