package com.galrodor.map.geomap.feature.osm;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A parsed OSM relation: id, tags, and referenced way ids split into outer and inner roles.
 */
class OSMRelation
{
	public long id;
	public Hashtable tags = new Hashtable();
	public Vector outer_ways = new Vector();
	public Vector inner_ways = new Vector();

	public void clear()
	{
		tags.clear();
		outer_ways.clear();
		inner_ways.clear();
	}
}
