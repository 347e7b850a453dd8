/*
 * Callback for location fixes and sensor readings sent by a LocationProducer.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.feature.navigation.Location;

public interface LocationListener
{
	public void onLocationChanged(Location location);
	public void onSensorChanged(SensorData data);
}
