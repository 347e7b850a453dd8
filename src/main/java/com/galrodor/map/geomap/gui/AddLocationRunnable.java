/*
 * Looks up the routing feature loader of the map component's feature database when run, and passes
 * it the stored location; nothing happens when there is no such loader.
 */
package com.galrodor.map.geomap.gui;

import com.galrodor.map.geomap.feature.navigation.Location;
import com.galrodor.map.geomap.feature.navigation.NavigationFeatureLoader;

class AddLocationRunnable implements Runnable
{
	private MapComponent mapComponent;
	private Location location;

	public AddLocationRunnable(MapComponent mapComponent,Location location)
	{
		this.mapComponent=mapComponent;
		this.location=location;
	}

	@Override
	public void run()
	{
		NavigationFeatureLoader l=mapComponent.getFeatureDatabase().getRoutingFeatureLoader();
		if(l!=null)l.addLocation(location);
	}
}
