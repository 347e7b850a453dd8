package com.galrodor.map.geomap.gui;

/**
 * An event to inform a #MapComponentListener that a hit zone has been selected
 */
public class MapComponentEvent
{
	/**
	 * This is the only type defined; the no-arg constructor leaves type at 0.
	 */
	public static final int TYPE_HIT_ZONE_SELECTED = 1;

	public int type = 0;
	public Object item = null;
	
	public MapComponentEvent()
	{
	}
	
	public MapComponentEvent(int type, Object item)
	{
		this.type = type;
		this.item = item;
	}
}
