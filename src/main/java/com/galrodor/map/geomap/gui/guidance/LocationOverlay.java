/*
 * Draws the current position on the map. This covers a dashed line to the next point when a
 * positive road distance is known, an icon or a default cross, an optional accuracy circle and an
 * optional trail of the last five GPS fixes. updateLocation stores the fix and requests rendering,
 * and render draws from the stored values on the next pass. Drawing in map space sets the map
 * component's perspective matrix on the engine and restores the previous matrix afterwards, so
 * later renderables keep their own matrix. Nothing is drawn until setMapComponent has been called
 * and a fix with non-negative accuracy has arrived.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.feature.navigation.Location;
import com.galrodor.map.geomap.feature.navigation.LocationTask;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.layout.svg.VectorImage;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.Renderable;

/** Overlay the map component with an icon indicating a spatial location */

public class LocationOverlay extends Renderable
{
	MapComponent mapComponent = null;
	
	RenderColor crossColor = null;
	RenderColor circleColor = null;
	RenderColor offroadColor = null;
	
	double locX = 0D, locY = 0D;
	double dirX = 0D, dirY = 0D;
	double nextX = 0D, nextY = 0D;
	/**
	 * Starts negative, so render draws nothing before the first updateLocation.
	 */
	double accuracy = -1D;
	double roadDist = -1D;
	
	/**
	 * Scratch points reused by each drawing step; every step overwrites them.
	 */
	DoublePoint p1 = null, p2 = null;
	
	VectorImage icon = null;
	VectorImage shadowIcon = null;
	
	double icon_scale;
	boolean iconPerspective = false;
	boolean iconRotate = false;
	
	boolean showAccuracy = false;
	boolean showGPSLocations = false;
	/**
	 * Ring buffer of the last five fixes. gpsLocationsStart is the slot written next, which holds
	 * the oldest fix once the buffer is full.
	 */
	Location[] gpsLocations = new Location[5];
	int gpsLocationsStart = 0;
	
	public LocationOverlay()
	{
		crossColor = new RenderColor(0.8F, 0F, 0F, 1F);
		circleColor = new RenderColor(1F, 0F, 0F, 0.5F);
		offroadColor = new RenderColor(0.2F, 0.2F, 1F, 0.5F);
		
		p1 = new DoublePoint();
		p2 = new DoublePoint();
	}
	
	public void setMapComponent(MapComponent map_component)
	{
		this.mapComponent = map_component;
	}
	
	public void setIcon(VectorImage icon, double scale)
	{
		setIcon(icon, null, scale, false, false);
	}
	
	public void setIcon(VectorImage icon, VectorImage shadowIcon, double scale, boolean perspective, boolean rotate)
	{
		this.icon = icon;
		this.shadowIcon = shadowIcon;
		icon_scale = scale;
		iconPerspective = perspective;
		iconRotate = rotate;
	}
	
	public void enableShowGPSLocations(boolean value)
	{
		this.showGPSLocations = value;
	}
	
	public void enableShowAccuracy(boolean value)
	{
		this.showAccuracy = value;
	}
	
	public void addGPSLocation(Location loc)
	{
		gpsLocations[gpsLocationsStart] = new Location(loc);
		// E.g. after seven adds the start index is 7 % 5 = 2, so reading from slot 2 visits slots
		// 2, 3, 4, 0, 1 from oldest to newest.
		gpsLocationsStart = (gpsLocationsStart + 1) % gpsLocations.length;
	}
	
	public void updateLocation(Location loc)
	{
		locX = loc.posX;
		locY = loc.posY;
		
		dirX = loc.dirX;
		dirY = loc.dirY;
		
		// Only a LocationTask carries a next point and a road distance. For other locations the
		// next point is the position itself and distance 0 suppresses the dashed line.
		if(loc instanceof LocationTask)
		{
			LocationTask lt = (LocationTask)loc;
			
			nextX = lt.nextX;
			nextY = lt.nextY;
			roadDist = lt.roadDistance;
		}
		else
		{
			nextX = locX;
			nextY = locY;
			roadDist = 0;
		}
		
		accuracy = loc.accuracy;
		
		requestRendering();
	}
	
	protected void renderDefaultIcon(RenderEngine engine)
	{
		p1.x = locX; p1.y = locY;
		DrawPointTransformation transform = mapComponent.getMapRenderable().getTransformation();	
		if(transform.transform(p1) && engine.getRenderBounds().contains(p1))
		{
			PerspectiveMatrix matrix = mapComponent.getMatrix();
			PerspectiveMatrix old_matrix = engine.getMatrix(); 
			engine.setMatrix(matrix);
			engine.setColor(crossColor);
			engine.setPolylineWidth(4D);
			
			engine.setPolylineStyle(RenderEngine.POLYLINE_NORMAL);
			
			// Four diagonal strokes, each running from 10 to 3 pixels off the centre, form an X
			// with an open middle.
			engine.renderLine(p1.x - 10D, p1.y - 10D, p1.x - 3D, p1.y - 3D);
			engine.renderLine(p1.x + 10D, p1.y + 10D, p1.x + 3D, p1.y + 3D);
						
			engine.renderLine(p1.x + 10D, p1.y - 10D, p1.x + 3D, p1.y - 3D);
			engine.renderLine(p1.x - 10D, p1.y + 10D, p1.x - 3D, p1.y + 3D);
			
			engine.setMatrix(old_matrix);
		}
	}
	
	protected void renderGPSPositions(RenderEngine engine)
	{
		PerspectiveMatrix matrix = mapComponent.getMatrix();
		PerspectiveMatrix old_matrix = engine.getMatrix(); 
		engine.setMatrix(matrix);
		
		DrawPointTransformation transform = mapComponent.getMapRenderable().getTransformation();
		
		// Dot radius in pixels: 2 with perspective 0 and 1 with perspective 1.
		double f = 2D / (mapComponent.getPerspective() + 1D);
		
		for(int i = 0; i < gpsLocations.length; i++)
		{
			// Slots not yet filled are null and skipped.
			Location location = gpsLocations[(gpsLocationsStart + i) % gpsLocations.length];
			if(location != null)
			{
				p1.x = location.posX; p1.y = location.posY;
				if(transform.transform(p1) && engine.getRenderBounds().contains(p1))
				{
					// Alpha rises from 0.3 for the oldest slot to 1.0 for the newest (i = 4: 0.3 +
					// 0.7 * 4 / 4).
					float a = 0.3F + 0.7F * (float)i / (float)(gpsLocations.length - 1); 
					engine.setColor(new RenderColor(0F, 0F, 0F, a));
					engine.renderFilledEllipse(p1.x - f, p1.y - f, 2 * f, 2 * f);
				}
				
				if(i == gpsLocations.length - 1 && showAccuracy) // show last gps position accuracy
				{
					// Accuracy is halved to a radius and scaled to pixels. E.g. 0.5 pixels per
					// metre and 20 m accuracy give r = 5, inside the drawn range of 3 to 500
					// pixels.
					double r = transform.getPixelPerMeter() * location.accuracy / 2D;
					if(r >= 3D && r <= 500D)
					{
						engine.setPolylineWidth(1D);
						engine.setColor(circleColor);
						engine.renderEllipse(p1.x - r, p1.y - r, 2D * r, 2D * r);
					}
				}
			}
		}
		
		engine.setMatrix(old_matrix);
	}
	
	protected void render(RenderContext context, RenderEngine engine)
	{
		// Also skips drawing before the first fix, since accuracy starts at -1.
		if(mapComponent == null || accuracy < 0)
			return;
		
		DrawPointTransformation transform = mapComponent.getMapRenderable().getTransformation();
		
		if(roadDist > 0)
		{
			// Render the distance line from location to next
			
			DoubleGeometry g = DoubleGeometry.allocate();
			DoubleGeometry g2 = DoubleGeometry.allocate();
			
			g.clear();
			g.newLine(locX, locY);
			g.addLinearCurve(nextX, nextY);
			// The line is built in map coordinates and transformed into a second geometry. Both
			// geometries come from the allocate pool and are recycled after drawing.
			transform.transformGeometry(g, g2);
			
			PerspectiveMatrix old_matrix = engine.getMatrix(); 
			engine.setMatrix(mapComponent.getMatrix());
			
			engine.setPolylineWidth(1D);
			engine.setPolylineStyle(RenderEngine.POLYLINE_DASHED);
			engine.setPolylineSegmentLength(5D);
			engine.setColor(offroadColor);			
			engine.renderGeometry(g2);
			engine.setMatrix(old_matrix);
			// Resets the style so later lines are not dashed.
			engine.setPolylineStyle(RenderEngine.POLYLINE_NORMAL);
			
			g.recycle();
			g2.recycle();
		}
		
		double rotation = 0D;
		
		if(iconRotate)
		{
		 	p1.x = locX; p1.y = locY;
			// Rotation comes from the screen vector between the position and the position plus
			// direction. atan2(x, -y) is 0 when this vector points up the screen (negative y) and
			// pi/2 when it points right. If either transform fails, the rotation stays 0.
			if(transform.transform(p1))
			{
				double x = p1.x;
				double y = p1.y;
				
				p1.x = locX + dirX; p1.y = locY + dirY;
				if(transform.transform(p1))
				{
					x = p1.x - x;
					y = p1.y - y;
					
					rotation = Math.atan2(x, -y);
				}
			}
		}
		
		if(icon == null)
		{
			renderDefaultIcon(engine);
		}
		else
		{
			p1.x = locX; p1.y = locY;
			if(iconPerspective)
			{
				if(transform.transform(p1) && engine.getRenderBounds().contains(p1)) 
				{
					PerspectiveMatrix old_matrix = engine.getMatrix(); 
					engine.setMatrix(mapComponent.getMatrix());
					
					// The scale shrinks as perspective grows. The shadow is drawn first and 2
					// pixels lower, so the icon is painted over it.
					double scale = icon_scale * transform.magnification / (mapComponent.getPerspective() + 1D);
					
					if(shadowIcon != null)
						shadowIcon.paint(engine, p1.x, p1.y + 2, scale, rotation);
					
					icon.paint(engine, p1.x, p1.y, scale, rotation);
					
					engine.setMatrix(old_matrix);
				}
			}
			else
			{
				// Without perspective, the icon is placed with mapToScreen and drawn without the
				// map matrix.
				if(mapComponent.mapToScreen(p1) && engine.getRenderBounds().contains(p1))
					icon.paint(engine, p1.x, p1.y, icon_scale * transform.magnification, rotation);
			}
		}
		
		// Uses the same pixel radius rule and 3 to 500 pixel range as the GPS trail.
		double r = transform.getPixelPerMeter() * accuracy / 2D;
		
		if(showAccuracy && r >= 3D && r <= 500D)
		{		
			PerspectiveMatrix matrix = mapComponent.getMatrix();
			PerspectiveMatrix old_matrix = engine.getMatrix(); 
			engine.setMatrix(matrix);
			
			engine.setPolylineWidth(1D);
			engine.setColor(circleColor);
			
			engine.renderEllipse(p1.x - r, p1.y - r, 2D * r, 2D * r);
			
			engine.setMatrix(old_matrix);
		}		
		
		if(showGPSLocations)
			renderGPSPositions(engine);
	}
}
