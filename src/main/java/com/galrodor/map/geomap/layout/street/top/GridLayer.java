/*
 * Builds a grid of line segments once over the -180..180 by -90..90 coordinate range. On each
 * paint it maps the grid through the draw transformation and strokes it with the configured color
 * and width. init must run before paint, because init fills grid_shape.
 */
package com.galrodor.map.geomap.layout.street.top;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.layout.street.MapLayer;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

public class GridLayer extends MapLayer {
	int step_x = 10;

	int step_y = 10;

	double grid_width = 1;

	RenderColor color = null;

	DoubleGeometryShape grid_shape = null;

	public GridLayer() {
	}

	public void init(SDFNode props, StreamLocator locator) throws Exception {
		super.init(props, locator);

		this.color = SDFUtil.getColor(props, "color", RenderColor.BLACK);
		this.grid_width = props.getDouble("width", 1);

		this.step_x = props.getInteger("stepX", 10);
		this.step_y = props.getInteger("stepY", 10);

		initGridGeometry();
	}

	/**
	 * Steps must be positive, or the loops never end. With step 10, vertical lines run at x
	 * -180..170 in 18 segments each, and horizontal rows start at -80, leaving out the row at -90.
	 */
	protected void initGridGeometry() {
		grid_shape = new DoubleGeometryShape();

		for (int x = -180; x < 180; x += this.step_x) {
			for (int y = -90; y < 90; y += this.step_y) {
				grid_shape.newLine(x, y);
				grid_shape.addLinearCurve(x, y + this.step_y);
			}
		}
		for (int y = this.step_y - 90; y < 90; y += this.step_y) {
			for (int x = -180; x < 180; x += this.step_x) {
				grid_shape.newLine(x, y);
				grid_shape.addLinearCurve(x + this.step_x, y);
			}
		}
	}

	public void paint(RenderContext context, RenderEngine engine, DrawPointTransformation transform) {
		// The pooled geometry goes back through recycle only after renderGeometry has used it.
		DoubleGeometry geometry = DoubleGeometry.allocate();
		transform.transformShape(this.grid_shape, geometry);

		engine.setColor(this.color);
		engine.setPolylineWidth(this.grid_width);
		engine.renderGeometry(geometry);
		geometry.recycle();
	}
}
