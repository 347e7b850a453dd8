package com.galrodor.map.geomap.gui;

/**
 * Listener for hit zone selected events from a #MapComponent
 */
public interface MapComponentListener
{
	/**
	 * Every registered listener is called, and there is no way to stop delivery.
	 */
	public void handleMapComponentEvent(MapComponentEvent event);
}
