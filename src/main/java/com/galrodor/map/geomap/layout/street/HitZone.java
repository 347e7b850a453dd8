package com.galrodor.map.geomap.layout.street;

import com.galrodor.map.geomap.geo.DoubleGeometry;

/**
 * Defines a zone inside a rendered map. It can be hit by a MouseEvent.
 */
public class HitZone 
  extends DoubleGeometry
{
	public Object 	item = null;
	public String 	hit_string = null;

	/**
	 * Leaves item and hit_string null; the zone's shape comes from DoubleGeometry.
	 */
	public HitZone()
	{}

	public HitZone(Object item)
	{
		this.item = item;
	}

	public HitZone(Object item, String hit_string)
	{
		this.item = item;
		this.hit_string = hit_string;
	}
}
