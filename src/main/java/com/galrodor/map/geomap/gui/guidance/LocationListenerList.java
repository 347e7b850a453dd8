/*
 * Singly linked list of listeners, each with a flag mask, that is itself a LocationListener. An
 * event sent to the head is forwarded along the chain to each listener whose flags select it. The
 * static add and remove return the new head, which callers must keep.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.feature.navigation.Location;

public class LocationListenerList implements LocationListener
{
	public LocationListenerList next;
	
	public int flags = 0;
	public LocationListener listener;
	
	public LocationListenerList(LocationListener listener, int flags)
	{
		this.listener = listener;
		this.flags = flags;
	}
	
	public static final LocationListenerList add(LocationListenerList list, LocationListener listener, int flags) 
	{
		// Listeners are matched by identity. A listener already in the list only has its flags
		// replaced; otherwise a new node is put in front.
		if(list != null)
		{
			for(LocationListenerList l = list; l != null; l = l.next)
				if(l.listener == listener)
				{
					l.flags = flags;
					return list;
				}
			
			LocationListenerList new_list = new LocationListenerList(listener, flags);
			new_list.next = list;
			return new_list;
		}
		else
			return new LocationListenerList(listener, flags);
	}

	public static final LocationListenerList remove(LocationListenerList list, LocationListener listener)	
	{
		if(list == null)
			return null;
		else if(list.listener == listener)
			return list.next;
		else
			for(LocationListenerList l = list; l.next != null; l = l.next)
				if(l.next.listener == listener)
				{
					// Unlinks the first matching node after the head; a listener that is not in
					// the list leaves the list unchanged.
					l.next = l.next.next;
					break;
				}
			
		return list;
	}
	
	/**
	 * Walks to the last node, in time proportional to the list length.
	 */
	protected final LocationListenerList tail()
	{
		LocationListenerList last = this;
		for(; last.next != null; last = last.next);
		return last;
	}
	
	public void onLocationChanged(Location location)
	{
		for(LocationListenerList l = this; l != null; l = l.next)
		{	
			// Any location type other than TYPE_FINE counts as rough. E.g. flags 5 (fine plus
			// sensor) receive fine fixes and sensor data but no rough fixes.
			if(location.type == Location.TYPE_FINE)
			{
				if((l.flags & LocationProducer.FLAG_LOCATION_FINE) != 0)
					l.listener.onLocationChanged(location); 
			}
			else
			{
				if((l.flags & LocationProducer.FLAG_LOCATION_ROUGH) != 0)
					l.listener.onLocationChanged(location); 
			}
		}
	}
	
	public void onSensorChanged(SensorData data)
	{
		for(LocationListenerList l = this; l != null; l = l.next)
			if((l.flags & LocationProducer.FLAG_SENSOR) != 0)
				l.listener.onSensorChanged(data); 	
	}
}
