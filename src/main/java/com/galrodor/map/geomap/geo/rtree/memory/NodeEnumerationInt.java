/*
 * Yields the int items of leaves reached by the bounds- and size-filtered depth-first walk
 * inherited from RTreeEnumeration, optionally copying each leaf's bounds out.
 */
package com.galrodor.map.geomap.geo.rtree.memory;

import com.galrodor.map.geomap.geo.rtree.Rectangle;
import com.galrodor.map.geomap.geo.rtree.SpatialEnumerationInt;

class NodeEnumerationInt
	extends RTreeEnumeration
	implements SpatialEnumerationInt
{
	private static final long serialVersionUID = 1L;

	public NodeEnumerationInt( Rectangle root )
	{
		super( root );
	}

	public NodeEnumerationInt( int[] bounds, Rectangle root )
	{
		super( bounds, root );
	}

	public NodeEnumerationInt(
		int[]	bounds,
		int		min_width,
		int		min_height,
		Rectangle root
	)
	{
		super( bounds, min_width, min_height, root );
	}

	public int nextInt( Rectangle rect )
	{
		LeafNodeInt node = (LeafNodeInt)nextNode();
		// Integer.MIN_VALUE marks the end of the walk; rect, when given, receives the returned
		// leaf's bounds.
		if( node == null )
			return( Integer.MIN_VALUE );
		else
		{
			if( rect != null )
			{
				rect.min_x = node.min_x;
				rect.min_y = node.min_y;
				rect.max_x = node.max_x;
				rect.max_y = node.max_y;
			}
			return( node.item );
		}
	}

}
