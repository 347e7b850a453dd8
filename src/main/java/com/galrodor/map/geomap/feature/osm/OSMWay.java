/*
 * A parsed OSM way: its id, tags and the ordered ids of its nodes.
 */
package com.galrodor.map.geomap.feature.osm;

import java.util.Hashtable;
import java.util.Vector;

class OSMWay
{
	public long id;
	public Hashtable tags = new Hashtable();
	public Vector nodes = new Vector();

	public void clear()
	{
		tags.clear();
		nodes.clear();
	}
}
