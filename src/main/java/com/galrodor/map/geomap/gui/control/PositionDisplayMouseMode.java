/*
 * Mouse mode that shows the cursor's map coordinates and measures distances along clicked points.
 * A left press maps the click to world coordinates, appends it to points and adds the segment
 * length to points_distance. A right press clears the measurement, and moves store the screen
 * cursor in pos. Each change requests an overlay update, so the PositionBorderRenderable
 * registered while the mode is enabled redraws from these fields.
 */
package com.galrodor.map.geomap.gui.control;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.gui.MouseEvent;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

public class PositionDisplayMouseMode extends MouseMode {
	/**
	 * points are in map coordinates, points_distance is the sum of their segment lengths, and pos
	 * is the cursor in screen coordinates.
	 */
	DoubleGeometry points = new DoubleGeometry();
	double points_distance = 0;
	DoublePoint pos = new DoublePoint();
	RenderColor text_color = null;
	RenderColor rect_color = null;
	RenderFont font = null;
	/**
	 * Largest box widths drawn so far, maintained by the renderable.
	 */
	double maxWidth=0,maxDistWidth=0;
	
	public void init(SDFNode props, StreamLocator locator) throws Exception {
		super.init(props, locator);

		this.rect_color = SDFUtil.getColor(props, "color", RenderColor.BLACK);
		this.text_color = SDFUtil.getColor(props, "textColor", RenderColor.WHITE);
		// Without a font the renderable draws nothing.
		this.font = SDFUtil.getFont(props, "font", null);
	}
	
	PositionBorderRenderable border_renderable = new PositionBorderRenderable(this);

	protected void clearPoints() {
		points.clear();
		points_distance = 0;

	}

	public boolean handleMouseEvent(MouseEvent e) {

		if (e.type == MouseEvent.TYPE_PRESS && e.button == MouseEvent.BUTTON_LEFT) {
			DrawPointTransformation transform = getNavigator().getTransformation();
			DoublePoint p2 = new DoublePoint(e.pos_x, e.pos_y);
			// A click that cannot be mapped to world coordinates is not consumed.
			if (transform.inverseTransform(p2) == false) {
				return false;
			}
			int lpos=points.size;
			if (points.size == 0) {
				points.newLine(p2.x, p2.y);
			} else {
				// lpos-1 indexes the previous last point, the start of the new segment.
				points_distance += GeometryUtils.sphereDistanceDeg(points.x[lpos-1], points.y[lpos-1], p2.x, p2.y) * GeometryUtils.EARTH_RADIUS;

				points.addLinearCurve(p2.x, p2.y);
			}
			getMapComponent().requestOverlayUpdate();
		}

		if (e.type == MouseEvent.TYPE_PRESS && e.button == MouseEvent.BUTTON_RIGHT) {
			clearPoints();
			getMapComponent().requestOverlayUpdate();
		} else if (e.type == MouseEvent.TYPE_MOVE) {
			pos.x = e.pos_x;
			pos.y = e.pos_y;
			getMapComponent().requestOverlayUpdate();
		}
		// Every event that reaches here counts as handled, including ones this mode ignores.
		return true;
	}

	public void setEnabled(boolean set) {
		super.setEnabled(set);
		if (set) {
			// Seeds pos with the current mouse position so the box appears before the first move.
			pos.x = getMouseX();
			pos.y = getMouseY();
			synchronized (border_renderable) {
				getMapComponent().addOverlayRenderable(border_renderable);
			}
		} else {
			// Clearing on disable makes a later enable start again in coordinate mode.
			clearPoints();
			synchronized (border_renderable) {
				if (hasValidMapComponent()) {
					getMapComponent().removeOverlayRenderable(border_renderable);
				}
			}
		}
	}

}
