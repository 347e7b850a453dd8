package com.galrodor.map.geomap.geo.rtree.memory;

/**
 * Datatype of a single leaf node for object items
 */

public class LeafNodeObject
	extends LeafNode
{
	/** the item value */
	public Object item = null;

/**
 * Returns a text description of this node
 *
 * @return a text description of this node
 */

	public String toString()
	{
		// A null item appears as "null" through string concatenation.
		return( "LeafNode[" + item + "] " + super.toString() );
	}
}
