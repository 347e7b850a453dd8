/*
 * Fills the outline of the drawing target with the color read in init. The outline comes from the
 * draw transformation on each paint.
 */
package com.galrodor.map.geomap.layout.street.top;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.layout.street.MapLayer;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

public class MapBackground extends MapLayer {
	RenderColor color;

	/**
	 * This geometry is reused across paints and not allocated per frame.
	 */
	DoubleGeometry background_geometry = new DoubleGeometry();

	public MapBackground() {
	}

	public void init(SDFNode props, StreamLocator locator) throws Exception {
		super.init(props, locator);

		this.color = SDFUtil.getColor(props, "color");
	}

	public void paint(RenderContext context, RenderEngine engine, DrawPointTransformation transform) {
		// Setting size to 0 empties the reused geometry before the transformation refills it.
		this.background_geometry.size = 0;
		transform.getTargetGeometry(this.background_geometry);

		engine.setColor(this.color);
		engine.renderGeometry(this.background_geometry);
	}
}
