/*
 * Holds one GPS fix (position, speed, course, altitude, time and a validity flag). It converts the
 * fix to the navigation Location type, either as a new object or by filling an existing one.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.map.geomap.feature.navigation.Location;

/** simple structure for gps data */
public class GPSLocation
{
	long timestamp;
	boolean valid = true;
	/**
	 * Position holds Double.MAX_VALUE until a fix assigns it.
	 */
	double longitude = Double.MAX_VALUE;
	double latitude = Double.MAX_VALUE;
	double speed = 0.0;
	double course = 0.0;
	double altitude = 0.0;

	
	public GPSLocation() 
	{
	}
	
	public GPSLocation(GPSLocation other)
	{
		copyFrom(other);
	}
	
	public void copyFrom(GPSLocation other)
	{
		this.timestamp = other.timestamp;
		this.valid = other.valid;
		this.longitude = other.longitude;
		this.latitude = other.latitude;
		this.course = other.course;
		this.speed = other.speed;
		this.altitude = other.altitude;
	}
	
	public Location toLocation()
	{
		Location location = new Location();
		location.timeStamp = timestamp;
		// Longitude maps to posX and latitude to posY; course and valid are not carried over.
		location.posX =longitude;
		location.posY = latitude;
		location.speed = speed;
		location.altitude = altitude;
		return location;
	}
	
	public void copyToLocation(Location location)
	{
		location.timeStamp = timestamp;
		location.posX =longitude;
		location.posY = latitude;
		location.speed = speed;
		location.altitude = altitude;
	}
	
	public String toString()
	{
		return "valid:" + valid + " pos:(" + longitude + "," + latitude + ")" +
				" course:(" + course + ") alt:" + altitude + " time:" + timestamp + " speed:" + speed;
	}
}
