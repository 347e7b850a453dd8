/*
 * Holds the enabled flag and the owning map component for an interaction. MapComponent calls
 * enable when adding it and disable when removing it, and dispose only disables.
 */
package com.galrodor.map.geomap.gui;

/**
 * Base class for all map-interaction implementations.
 */
public class MapInteraction
{
	protected MapComponent map_component = null;
	boolean enabled = false;
	
	public MapInteraction()
	{
	}
	
	public void enable(MapComponent map_component)
	{
		this.enabled = true;
		this.map_component = map_component;
	}
	
	public void disable()
	{
		this.enabled = false;
		this.map_component = null;
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}
	
	public void dispose()
	{
		disable();
	}
}
