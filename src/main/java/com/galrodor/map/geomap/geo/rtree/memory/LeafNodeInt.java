package com.galrodor.map.geomap.geo.rtree.memory;

/**
 * Datatype of a single leaf node for int items
 */

public class LeafNodeInt
	extends LeafNode
{
	/** the item value */
	public int item = 0;

/**
 * Returns a text description of this node
 *
 * @return a text description of this node
 */

	public String toString()
	{
		// Shows the int item ahead of the bounds text from Rectangle.
		return( "LeafNode[" + item + "] " + super.toString() );
	}
}
