/*
 * Adapts Android location and sensor callbacks to the map's LocationProducer interface.
 * insertLocation copies each Android fix into a cached Location object. There is one cache for
 * "network" fixes and one for every other provider, and onLocationUpdate hands that cached object
 * to the listener chain. Adding or removing a listener recomputes which flag bits any remaining
 * listener wants, then switches location and sensor delivery on or off through the superclass.
 * getLastLocation answers from the same caches. Sensor events are converted into one reused
 * SensorData before they reach listeners.
 */
package com.galrodor.android.geomap.routing;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.location.LocationManager;

import com.galrodor.android.util.MultiLocationListener;
import com.galrodor.map.geomap.feature.navigation.Location;
import com.galrodor.map.geomap.gui.guidance.LocationListener;
import com.galrodor.map.geomap.gui.guidance.LocationListenerList;
import com.galrodor.map.geomap.gui.guidance.LocationProducer;
import com.galrodor.map.geomap.gui.guidance.SensorData;

public class LocationProducerAndroid extends MultiLocationListener
	implements LocationProducer
{
	
	/**
	 * Points at whichever of the two caches was written most recently; setLocationManager clears
	 * only this field, so the per-type caches keep older fixes.
	 */
	Location lastLocation = null;
	Location lastFineLocation = null;
	Location lastRoughLocation = null;
	
	SensorData sensorData = new SensorData();
	
	/**
	 * Head of the listener chain; null means no listener, which lets updateEnabledState switch
	 * both sources off.
	 */
	LocationListenerList listener = null;
	
	
	public LocationProducerAndroid()
	{
	}
	
	// flag bits: 1 = fine location, 2 = rough (network) location, 4 = sensor
	@Override
	public boolean isLocationAvailable( int type )
	{
		if ( locationManager != null && locationProviders != null )
		{
			for (int co = 0; co < locationProviders.length; co++)
			{
				String provider = locationProviders[co];
				
				// A provider counts only if the manager knows it and it is enabled; the first such
				// provider that matches a requested bit returns true.
				if ( locationManager.getProvider( provider ) != null && locationManager.isProviderEnabled(provider) )
				{
					// The "network" provider answers the rough bit and any other provider the fine
					// bit, so with the default {"gps"} list only a request containing bit 1 can
					// succeed.
					if ( provider.equals("network") )
					{
						if ( (type & FLAG_LOCATION_ROUGH) != 0 )
							return true;
					}
					else
					{
						if ( (type & FLAG_LOCATION_FINE) != 0 )
							return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Reports true whenever a sensor manager is set, whatever type is asked for.
	 */
	@Override
	public boolean isSensorAvailable( int type )
	{
		if ( sensorManager != null )
			return true;
		
		return false;
	}
	
	@Override
	public void addLocationListener( LocationListener listener, int sensorFlags )
	{
		this.listener = LocationListenerList.add( this.listener, listener, sensorFlags );
		updateEnabledState();
	}
	
	@Override
	public void removeLocationListener( LocationListener listener )
	{
		this.listener = LocationListenerList.remove( this.listener, listener );
		updateEnabledState();
	}
	
	protected void updateEnabledState()
	{
		boolean location_enabled = false;
		boolean sensor_enabled = false;
		
		for (LocationListenerList list = listener; list != null;list = list.next)
		{
			// Mask 3 combines the fine and rough bits, so a listener wanting either kind turns
			// location updates on.
			if ( (list.flags & 3) != 0 )
				location_enabled = true;
			
			if ( (list.flags & FLAG_SENSOR) != 0 )
				sensor_enabled = true;
		}
		
		// Both calls run on every change, so removing the last listener that wants a bit turns
		// that source off.
		enableLocation( location_enabled );
		enableSensor( sensor_enabled );
	}
	
	public void setLocationManager(LocationManager locationManager)
	{
		// Defaults to the single "gps" provider, whose fixes land in the fine cache.
		setLocationManager(locationManager, new String[] {"gps"});
	}
	
	@Override
	public void setLocationManager(LocationManager locMan, String[] locProviders)
	{
		super.setLocationManager(locMan, locProviders);
		
		// Cleared so a fix from a previous manager is not reported as the newest; if the new
		// manager has a last known fix, it is inserted at once and becomes the newest.
		lastLocation = null;

		if ( locMan != null )
		{
			android.location.Location gpsLoc = getLastKnownLocation(locMan, locProviders);
			
			if ( gpsLoc != null )
				insertLocation(gpsLoc);
		}
	}
	
	@Override
	public boolean getLastLocation(int type, Location loc)
	{
		boolean fine = (type & FLAG_LOCATION_FINE) != 0;
		boolean rough = (type & FLAG_LOCATION_ROUGH) != 0;
		
		// With both bits set, the newest fix of either kind wins; otherwise fine is tried before
		// rough, and a false result leaves loc untouched.
		if ( fine && rough && lastLocation != null )
			loc.copyFrom( lastLocation );
		else
			if ( fine && lastFineLocation != null )
				loc.copyFrom( lastFineLocation );
			else
				if ( rough && lastRoughLocation != null )
					loc.copyFrom( lastRoughLocation );
				else
					return false;
				
		return true;
	}
	
	/**
	 * Fills a caller-owned Location without touching the caches, using the same field mapping as
	 * insertLocation.
	 */
	public static void convertLocation(android.location.Location gpsLoc, Location loc)
	{
		if ( gpsLoc.getProvider().equals("network") )
			loc.type = Location.TYPE_ROUGH;
		else
			loc.type = Location.TYPE_FINE;
		loc.posX = gpsLoc.getLongitude();
		loc.posY = gpsLoc.getLatitude();
		
		// Android bearing is in degrees and is turned into a unit vector, e.g. 90 degrees gives
		// dir = π/2, dirX ≈ 0, dirY = 1, while 0 degrees gives dirX = 1, dirY = 0.
		double dir = gpsLoc.getBearing() * (Math.PI/180.0);
		loc.dirX = Math.cos(dir);
		loc.dirY = Math.sin(dir);
		
		loc.accuracy = gpsLoc.getAccuracy();
		loc.timeStamp = gpsLoc.getTime();
		loc.altitude = gpsLoc.getAltitude();
	}
	
	/**
	 * Returns false for sensor types other than accelerometer and orientation, leaving data
	 * unchanged; a fresh values array is allocated each time, so data never shares the event's
	 * array.
	 */
	public static boolean convertSensor( SensorEvent event, SensorData data )
	{
		boolean valid = false;
		
		switch( event.sensor.getType() )
		{
			case Sensor.TYPE_ACCELEROMETER:
				data.type = SensorData.TYPE_ACCELEROMETER;
				data.values = new float[ event.values.length ];
				System.arraycopy(event.values, 0, data.values, 0, data.values.length);
				valid = true;
				break;
				
			case Sensor.TYPE_ORIENTATION:
				data.type = SensorData.TYPE_ORIENTATION;
				data.values = new float[ event.values.length ];
				System.arraycopy(event.values, 0, data.values, 0, data.values.length);
				valid = true;
				break;
		}
			
		return valid;
	}
	
	/**
	 * The same cached object is overwritten on each fix of its kind, so a listener that keeps the
	 * reference sees it change and must copy it to retain a fix.
	 */
	protected Location insertLocation(android.location.Location gpsLoc)
	{
		Location loc;
		if ( gpsLoc.getProvider().equals("network") )
		{
			if ( lastRoughLocation == null )
			{
				lastRoughLocation = new Location();
				lastRoughLocation.type = Location.TYPE_ROUGH;
			}
			loc = lastRoughLocation;
		}
		else
		{
			if ( lastFineLocation == null )
			{
				lastFineLocation = new Location();
				lastFineLocation.type = Location.TYPE_FINE;
			}
			loc = lastFineLocation;
		}
		
		// Every insert makes this kind the newest, regardless of the timestamp of the other kind's
		// fix.
		lastLocation = loc;
		
		loc.posX = gpsLoc.getLongitude();
		loc.posY = gpsLoc.getLatitude();
		
		double dir = gpsLoc.getBearing() * (Math.PI/180.0);
		loc.dirX = Math.cos(dir);
		loc.dirY = Math.sin(dir);
		
		loc.accuracy = gpsLoc.getAccuracy();
		loc.timeStamp = gpsLoc.getTime();
		loc.altitude = gpsLoc.getAltitude();
		
		return loc;
	}
	
	public void onLocationUpdate(android.location.Location gpsLoc)
	{
		Location loc = insertLocation(gpsLoc);
		
		// Only the head of the chain is called here, and it receives the cached object, not a
		// copy.
		if ( listener != null )
			listener.onLocationChanged( loc );
	}
	
	public void onSensorUpdate(SensorEvent event)
	{
		// convertSensor runs only when a listener exists, and each event overwrites the shared
		// sensorData.
		if ( listener != null && convertSensor(event, sensorData) )
		{
			listener.onSensorChanged( sensorData );
		}
	}
	
	public void dispose()
	{
		// Switches delivery off through the superclass; the listener chain and cached fixes stay
		// in place.
		enable( false );	
	}
}
