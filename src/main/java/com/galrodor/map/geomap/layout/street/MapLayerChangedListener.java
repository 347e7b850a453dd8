package com.galrodor.map.geomap.layout.street;

/**
 * The MapLayerChangedListener interface should be implemented by any class whose 
 * instances are to receive events when a MapLayer changed (e.g. data was loaded).
 *
 */
public interface MapLayerChangedListener
{
	/**
	 * called when the given layer changed
	 */
	public void mapLayerChanged(MapLayer layer);
}
