package com.galrodor.map.geomap.feature.navigation;

/** This interface describes all methods of a navigation feature loader. */
public interface NavigationFeatureLoader
{
/** The configuration for routing.*/
	public void setNavigationConfig(NavigationConfig cfg);
/** Resets all locations added by method addLocation(). */
	public void resetLocations();
/** Starts a routing task. The listener is informed about progress and the result. */
	public boolean calculateRoute(RoutingTask task, RoutingTaskListener listener);

/** Adds a location. */
	public void addLocation(Location locationTask);
	/**
	 * Requests location information into task; the outcome is reported to listener.
	 */
	public void getLocation(LocationTask task,LocationTaskListener listener);
}
