/*
 * Keeps an ordered list of markers and draws each one at its projected screen position, so later
 * markers are painted over earlier ones. getMarkerAt hit-tests in reverse order, so the topmost
 * marker under a point wins. Each change to the list requests a new rendering pass.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.Renderable;

import java.util.Vector;

/** Overlay markers on the map */

public class MarkerOverlay extends Renderable
{	
	MapComponent map_component = null;
	
	Vector markers = new Vector();
	
	/**
	 * Scratch point and box shared by render and getMarkerAt, which overwrite them on each call.
	 */
	DoublePoint p = new DoublePoint();
	BoundingBox bb = new BoundingBox();
	
	public MarkerOverlay()
	{
		
	}
	
	public void setMapComponent(MapComponent map_component)
	{
		this.map_component = map_component;
	}
	
	public void addMarker(Marker marker)
	{
		markers.add(marker);		
		requestRendering();
	}
	
	public void clearMarkers()
	{
		markers.clear();
		requestRendering();
	}
	
	public void removeMarker(Marker marker)
	{
		markers.remove(marker);
		requestRendering();
	}
	
	public void update()
	{
		requestRendering();
	}
	
	protected void render(RenderContext context, RenderEngine engine)
	{
		if(map_component != null)
		{
			for(int i = 0; i < markers.size(); i++)
			{
				Marker marker = (Marker)markers.elementAt(i);
				
				p.x = marker.lon;
				p.y = marker.lat;
				
				// Markers whose position cannot be mapped, or falls outside the render bounds, are
				// skipped.
				if(map_component.mapToScreen(p) && engine.getRenderBounds().contains(p))					
					marker.painter.paint(engine, p.x, p.y);
			}
		}
	}
	
	public Marker getMarkerAt(RenderEngine engine, double x, double y)
	{
		if(map_component != null)
		{
			DrawPointTransformation transform = map_component.getMapRenderable().getTransformation();
			
			// Iterates from the last added marker, so overlapping markers resolve to the one drawn
			// on top.
			for(int i = markers.size() - 1; i >= 0; i--)
			{
				Marker marker = (Marker)markers.elementAt(i);
				
				p.x = marker.lon;
				p.y = marker.lat;
				
				// Painter bounds are relative to the marker's anchor, so they are shifted by its
				// screen position before the point is tested. The method returns null when there
				// is no map component or no hit.
				if(map_component.mapToScreen(p) && transform.getTargetBoundingBox().contains(p))
				{
					marker.painter.getBounds(engine, bb);
					
					bb.x += p.x;
					bb.y += p.y;
					
					if(bb.contains(x, y))
						return marker;
				}
			}
			
			return null;
		}
		else
			return null;
	}
}
