/*
 * Walks an r-tree depth first, using itself as the stack of pending nodes, and returns leaves one
 * per nextNode call. A popped node that fails the bounds or size test is dropped together with its
 * whole subtree.
 */
package com.galrodor.map.geomap.geo.rtree.memory;

import com.galrodor.map.geomap.geo.rtree.Rectangle;

import java.util.Stack;

public class RTreeEnumeration
	extends Stack
{
	private static final long serialVersionUID = 1L;

	// the bounds for checking
	int[] bounds = null;

	// minimal width
	int min_width = 0;

	// minimal height
	int min_height = 0;

  public RTreeEnumeration( Rectangle root )
	{
		push( root );
		min_width = 0;
		min_height = 0;
  }

  public RTreeEnumeration( int[] bounds, Rectangle root )
	{
		this.bounds = bounds;
		min_width = 0;
		min_height = 0;
		push( root );
  }

  public RTreeEnumeration( int[] bounds, int min_width, int min_height, Rectangle root )
	{
		this.bounds = bounds;
		this.min_width = min_width;
		this.min_height = min_height;
  	push( root );
  }

/**
 * Returns the next item
 *
 * @return the next item
 */

	public LeafNode nextNode()
	{
		Rectangle node;
		while( ! isEmpty() )
		{
			node = (Rectangle)pop();
			if( bounds != null )
			{
				// check bounds
				int j;
				// bounds holds groups of four (xmin, ymin, xmax, ymax) and the node is kept if it
				// touches any group, e.g. {0,0,10,10} rejects a node with min_x 12.
				for( j = 0; j < bounds.length; j += 4 )
					if(
						(bounds[ j ] <= node.max_x) &&
						(bounds[ j + 1 ] <= node.max_y) &&
						(bounds[ j + 2 ] >= node.min_x) &&
						(bounds[ j + 3 ] >= node.min_y)
					)
						break;
				if( j >= bounds.length )
					continue;
			}

			// Only the width or the height needs to reach its minimum; zero minimums let every
			// node through.
			if( (node.max_x - node.min_x >= min_width) || (node.max_y - node.min_y >= min_height) )
			{
				if( node instanceof LeafNode )
				{
					return( (LeafNode)node );
				}
				else
				{
					InnerNode inner_node = (InnerNode)node;
					for( int i = 0; i < inner_node.child_num; ++i )
						push( inner_node.children[ i ] );
				}
			}
		}
		return( null );
	}
}
