/*
 * Stack record for a traversal, holding a node's or leaf item's offset, value, box and parent
 * link.
 */
package com.galrodor.map.geomap.geo.rtree.reader;

public class SpatialIndexIntReaderStackEntry {
	public int		pos;
	public int		value;
	public int		min_x, min_y, max_x, max_y;
	public SpatialIndexIntReaderStackEntry	parent = null;
	public boolean	is_item = false;
}
