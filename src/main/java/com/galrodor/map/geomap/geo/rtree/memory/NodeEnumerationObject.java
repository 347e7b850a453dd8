/*
 * Yields the item objects of leaves reached by the filtered depth-first walk of RTreeEnumeration,
 * one per nextObject call.
 */
package com.galrodor.map.geomap.geo.rtree.memory;

import com.galrodor.map.geomap.geo.rtree.Rectangle;
import com.galrodor.map.geomap.util.ObjectEnumeration;

class NodeEnumerationObject
extends RTreeEnumeration
implements ObjectEnumeration
{
	private static final long serialVersionUID = 1L;

	public NodeEnumerationObject( Rectangle root )
	{
		super( root );
	}

	public NodeEnumerationObject( int[] bounds, Rectangle root )
	{
		super( bounds, root );
	}

	public NodeEnumerationObject(
		int[]	bounds,
		int		min_width,
		int		min_height,
		Rectangle root
	)
	{
		super( bounds, min_width, min_height, root );
	}

	public Object nextObject()
	{
		// The cast assumes every leaf in the tree is a LeafNodeObject; null signals that the walk
		// is exhausted.
		LeafNodeObject node = (LeafNodeObject)nextNode();
		if( node == null )
			return( null );
		else
			return( node.item );
	}
}
