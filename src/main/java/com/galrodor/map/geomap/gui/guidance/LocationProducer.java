/*
 * Source of location fixes and sensor data. Listeners subscribe with a bit mask that combines the
 * flags with OR, e.g. FLAG_LOCATION_FINE | FLAG_SENSOR = 5.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.feature.navigation.Location;

public interface LocationProducer
{
	// Listener flags
	public static int FLAG_LOCATION_FINE = 1;
	public static int FLAG_LOCATION_ROUGH = 2;
	public static int FLAG_SENSOR = 4;
	
	public boolean isLocationAvailable(int accuracy);
	public boolean isSensorAvailable(int captor);
	
	public boolean getLastLocation(int accuracy, Location location);	
	
	public void addLocationListener(LocationListener listener, int flags);
	public void removeLocationListener(LocationListener listener);
	
	public void dispose();
}
