/*
 * Draws the overlay for PositionDisplayMouseMode. With no measured points it shows a two-line box
 * with the map coordinates under the cursor. Otherwise it draws the measured polyline extended to
 * the cursor, a circle around the last point passing through the cursor, and a box with the
 * running distance. All input is read from the shared mouse mode object (points, pos, colours,
 * font), and the widest box seen so far is written back into it. Each box sits just above the
 * cursor and is clamped into the render bounds by adjustPosition.
 */
package com.galrodor.map.geomap.gui.control;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.geo.MathUtils;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.Renderable;

class PositionBorderRenderable extends Renderable {
	PositionDisplayMouseMode mouse_mode;

	PositionBorderRenderable(PositionDisplayMouseMode mouse_mode) {
	super();
	this.mouse_mode = mouse_mode;
	}
	
	/**
	 * Clamps the top-left corner so a w×h box stays inside bb. The corner is first pulled back
	 * from the far edge, then pushed up to the near edge, so a box larger than bb ends up aligned
	 * with bb.x/bb.y. Example: bb.x=0, dx=100, x=90, w=20 gives x=80.
	 */
	protected DoublePoint adjustPosition(double x,double y,double w,double h,BoundingBox bb)
		{
		if(x+w>bb.x+bb.dx) x=bb.x+bb.dx-w;
		if(y+h>bb.y+bb.dy) y=bb.y+bb.dy-h;
		x=x<bb.x?bb.x:x;
		y=y<bb.y?bb.y:y;
		
		return new DoublePoint(x,y);
		}
	
	protected String getCoordString(double u) {
		// Rounds to seven decimal places. Non-negative values get a leading space so they line up
		// with the minus sign of negative values in the two-line box.
		u = MathUtils.round(u * 10000000) / 10000000.;
		if (u >= 0)
			return " " + u;
		else
			return Double.toString(u);
	}

	protected void renderPos(RenderContext context, RenderEngine engine) {
	DrawPointTransformation transform = mouse_mode.getNavigator().getTransformation();
	
		if (mouse_mode.font != null) 
			{
			DoublePoint p = new DoublePoint(mouse_mode.pos);
			// The transformation can fail to map the screen point; in that case nothing is drawn.
			if (transform.inverseTransform(p)) 
				{
				String s_x = getCoordString(p.x);
				String s_y = getCoordString(p.y);
				engine.setFont(mouse_mode.font);
				double descent = engine.getFontDescent();
				double ascent = engine.getFontAscent();

				double w=engine.getFontWidth(s_x);
				if(engine.getFontWidth(s_y)>w) w=engine.getFontWidth(s_y);
				w+=4;
				
				// Takes the widest width seen so far and stores it back, so the box does not
				// shrink or jitter as the digits change.
				w=w<mouse_mode.maxWidth?mouse_mode.maxWidth:w;
				mouse_mode.maxWidth=w;
				// Fits two text lines of ascent+descent each, plus 2 px margins at the top,
				// between the lines and at the bottom.
				double h=2*descent+2*ascent+6;

				engine.setColor(mouse_mode.rect_color);
				
				BoundingBox bb = engine.getRenderBounds();
				// Puts the box's bottom edge at the cursor before clamping.
				DoublePoint adj = adjustPosition(mouse_mode.pos.x,mouse_mode.pos.y - h,w,h,bb);
				engine.renderFilledRectangle(adj.x,adj.y, w, h);

				engine.setColor(mouse_mode.text_color);
				engine.renderString(s_x, adj.x + 2,adj.y + ascent + 2);
				engine.renderString(s_y, adj.x + 2,adj.y + 2 * ascent + descent + 4);
				}
			}
		}

	/**
	 * Below 1000 m the value is shown in metres with two decimals. Otherwise d/10 is rounded and
	 * divided by 100 to give kilometres with two decimals, e.g. 12340 → 1234 → 12.34km.
	 */
	protected String getDistanceString(double d) {
		if (d < 1000)
			return Double.toString(MathUtils.round(d * 100) / 100.) + "m";
		return Double.toString(MathUtils.round(d / 10.) / 100.) + "km";
		}

	/**
	 * Renders the measured polyline up to the mouse position, a circle around
	 * the last point and the box with the total distance.
	 * 
	 * @param context
	 * @param engine
	 */
	protected void renderDist(RenderContext context, RenderEngine engine) 
		{
		DrawPointTransformation transform = mouse_mode.getNavigator().getTransformation();
		if (mouse_mode.font != null) 
			{
			// render only calls this when points.size > 0, so lpos is at least 0.
			int lpos=mouse_mode.points.size - 1;
			double l0x = mouse_mode.points.x[lpos];
			double l0y = mouse_mode.points.y[lpos];
			DoublePoint p2 = new DoublePoint(mouse_mode.pos);
			if (transform.inverseTransform(p2)) 
				{
				DoubleGeometry g1 = DoubleGeometry.allocate();
				DoubleGeometry g2 = DoubleGeometry.allocate();
				
				/*
				 * compute overlay for distance marker
				 * 
				 * g1 contains the polygon "world geometry" 
				 * g2 contains the polygon "screen geometry" 
				 */
				double l_deg=GeometryUtils.sphereDistanceDeg(l0x, l0y, p2.x, p2.y);
				// Uses the same distance product as the click handler, so the stored sum plus this
				// live segment gives the total up to the cursor.
				double l=GeometryUtils.EARTH_RADIUS*l_deg;
	
				String l_s=getDistanceString(mouse_mode.points_distance + l);
				
				engine.setColor(mouse_mode.rect_color);
				engine.setPolylineWidth(1);

				// Builds the world polyline plus the cursor point in g1, then converts it into
				// screen geometry in g2.
				g1.copyFrom(mouse_mode.points);
				g1.addLinearCurve(p2.x, p2.y);
				transform.transformGeometry(g1, g2);
				engine.renderGeometry(g2);
		
				// p2 is reused as output here; the cursor coordinates are no longer needed. g1
				// still holds the polyline, so the circle starts as a new line. It runs from
				// bearing 0 in 5° steps to 360, closing the ring with 73 points at the cursor's
				// distance from the last point.
				GeometryUtils.sphereDestinationPointDeg(l0x, l0y, 0, l_deg, p2);				
				g1.newLine(p2.x, p2.y);
				for(int a0=5;a0<=360;a0+=5)
					{
					GeometryUtils.sphereDestinationPointDeg(l0x, l0y, a0, l_deg, p2);				
					g1.addLinearCurve(p2.x, p2.y);
					}				
				transform.transformGeometry(g1, g2);
				engine.renderGeometry(g2);
				
				/*
				 * Render the distance box
				 */
				engine.setFont(mouse_mode.font);
				double descent = engine.getFontDescent();
				double ascent = engine.getFontAscent();

				double w=engine.getFontWidth(l_s);
				w+=4;
				
				w=w<mouse_mode.maxDistWidth?mouse_mode.maxDistWidth:w;
				mouse_mode.maxDistWidth=w;
				// Only one text line, so the height is a single ascent+descent plus margins.
				double h=descent+ascent+6;

				engine.setColor(mouse_mode.rect_color);
				
				BoundingBox bb = engine.getRenderBounds();
				DoublePoint adj = adjustPosition(mouse_mode.pos.x,mouse_mode.pos.y - h,w,h,bb);
				engine.renderFilledRectangle(adj.x,adj.y,w, h);

				engine.setColor(mouse_mode.text_color);
				engine.renderString(l_s, adj.x + 2,adj.y + ascent + 2);

				// Returns the pooled geometries taken with allocate.
				g2.recycle();
				g1.recycle();
				}
			}
		}
	/**
	 * Switches to distance display as soon as at least one point has been measured.
	 */
	public void render(RenderContext context, RenderEngine engine) {
		if (mouse_mode.points.size > 0) 
			renderDist(context, engine);
		else
			renderPos(context, engine);
		}
}
