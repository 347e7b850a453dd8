package com.galrodor.map.geomap.geo.rtree.memory;

import com.galrodor.map.geomap.geo.rtree.Rectangle;

/**
 * Datatype of a single leaf node.
 * The datatype of the item must be part of the extension of this class
 */

public class LeafNode
	extends Rectangle
{
	/** empty constructor, does nothing */
	public LeafNode()
	{
	}
}
