/*
 * Map marker holding a position, the painter that draws it and a free tag object.
 */
package com.galrodor.map.geomap.gui.guidance;

public class Marker
{
	/**
	 * MarkerOverlay maps lon as x and lat as y.
	 */
	public double lon;	
	public double lat;
	
	public MarkerPainter painter;
	
	public Object tag = null;
	
	public Marker()
	{
		
	}
	
	public Marker(double lon, double lat, MarkerPainter painter)
	{
		this.lon = lon;
		this.lat = lat;
		this.painter = painter;
	}
}
