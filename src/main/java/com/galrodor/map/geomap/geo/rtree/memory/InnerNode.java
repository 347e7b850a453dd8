package com.galrodor.map.geomap.geo.rtree.memory;

import com.galrodor.map.geomap.geo.rtree.Rectangle;

/**
 * Inner node of an r-tree.
 */

public class InnerNode
	extends Rectangle
{
	public static final int MAX_CHILDREN = 10;
	/**
	 * With MAX_CHILDREN at 10 this is 4. A split only tops up a half to this size when the entries
	 * allow it; RTree.isConsistent holds every non-root node to it.
	 */
	public static final int MIN_CHILDREN = MAX_CHILDREN/2 - 1;

	/** tag if this is a final node*/
	public boolean is_final = false;

	/** number of total child nodes */
	public int child_num = 0;

	/** child nodes */
	public Rectangle[] children = new Rectangle[ MAX_CHILDREN ];

/**
 * Creates a new, empty inner node
 *
 * @param is_final true if the children of this node are leaf nodes
 */

	public InnerNode( boolean is_final )
	{
		this.is_final = is_final;
	}

/**
 * Returns true if this node is full
 *
 * @return true if this node is full
 */

	public boolean isFull()
	{
		return (child_num >= MAX_CHILDREN);
	}

/**
 * Clears this node and makes it empty
 */

	public void clear()
	{
		child_num = 0;
		// A max_x of Integer.MIN_VALUE is the empty marker that RTree.computeArea tests for, so
		// all four bounds are reset together.
		min_x = Integer.MIN_VALUE;
		min_y = Integer.MIN_VALUE;
		max_x = Integer.MIN_VALUE;
		max_y = Integer.MIN_VALUE;
	}

/**
 * Adds a new child to this node
 *
 * @param child the new child
 * @precondition not full
 */

	public void addChild( Rectangle child )
	{
		// On a full node nothing is added, so RTree checks isFull first and splits instead.
		if( child_num < MAX_CHILDREN )
		{
			children[ child_num++ ] = child;
			enlargeRect( child );
		}
	}
/**
 * Checks if all direct children of this node lie inside its bounds
 *
 * @return true if all direct children lie inside the bounds of this node
 */

	public boolean isConsistent()
	{
		for( int i = 0; i < child_num; ++i )
		{
			Rectangle subnode = children[ i ];
			if(	subnode.min_x < min_x ||
				subnode.min_y < min_y ||
				subnode.max_x > max_x ||
				subnode.max_y > max_y
			)
				return( false );
		}
		return( true );
	}
/**
 * Returns a text description of this node
 *
 * @return a text description of this node
 */

	public String toString()
	{
		return( is_final ?
			"InnerNode[" + child_num + ",f] " + super.toString() :
			"InnerNode[" + child_num + "] " + super.toString()
		);
	}

}
