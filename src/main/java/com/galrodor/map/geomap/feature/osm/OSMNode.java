/*
 * A parsed OSM node: its id and tags, with coordinates inherited from DoublePoint.
 */
package com.galrodor.map.geomap.feature.osm;

import com.galrodor.map.geomap.geo.DoublePoint;

import java.util.Hashtable;

class OSMNode extends DoublePoint
{
	public long id;
	public Hashtable tags = new Hashtable();

	public void clear()
	{ tags.clear(); }
}
