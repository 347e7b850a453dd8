package com.galrodor.map.geomap.geo.rtree.memory;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.rtree.Rectangle;

import java.util.Stack;

/**
 * Insertion descends by least area growth and splits overflowing nodes. Only a root split adds a
 * level, so all final nodes stay at the same depth.
 */
public abstract class RTree
{
	/** the root node */
	protected InnerNode root = null;

	/** a bounding box (for usuage w/o allocation) */
	protected BoundingBox bb = new BoundingBox();

	/** a nodes array (for usuage w/o allocation) */
	protected Rectangle[] split_nodes = new Rectangle[ InnerNode.MAX_CHILDREN + 1 ];

/**
 * Creates a new, empty r-tree
 */

	public RTree()
	{
		// An empty tree is a single final node, so the first leaves go straight into the root.
		root = new InnerNode( true );
	}

/**
 * Adds a new leafe to the tree
 *
 * @param node the new leaf node
 */

	protected void addLeafNode( LeafNode node )
	{
		InnerNode new_node = addLeafNode( root, node );
		if( new_node != null )
		{
			// new root!
			InnerNode new_root = new InnerNode( false );
			// The root has split: the old root and its new sibling become the two children of a
			// new non-final root.
			new_root.addChild( root );
			new_root.addChild( new_node );
			root = new_root;
		}
	}

/**
 * Adds a new leafe to the tree
 *
 * @param target the target node
 * @param node the new leaf node
 * @return if parent node must be split this will return the new node to add
 */

	protected InnerNode addLeafNode( InnerNode target, LeafNode node )
	{
		if( target.is_final )
		{
			if( target.isFull() )
				// split
				return( split( target, node ) );
			else
			{
				target.addChild( node );
				return( null );
			}
		}
		else
		{
			// find node requiring least enlargement
			long min_enlarge = Long.MAX_VALUE;
			InnerNode min_subnode = null;
			for( int i = 0; i < target.child_num; ++i )
			{
				InnerNode subnode = (InnerNode)target.children[ i ];
				// The product is taken in long; 100000 by 100000 is 10^10, beyond int.
				long org_area = (long)(subnode.max_x - subnode.min_x) * (subnode.max_y - subnode.min_y);
				long enlarge = computeArea( subnode, node ) - org_area;
				if( enlarge < min_enlarge )
				{
					min_enlarge = enlarge;
					min_subnode = subnode;
				}
			}

			// recursively insert leaf
			InnerNode new_node = addLeafNode( min_subnode, node );
			// This runs after the recursion so the parent covers the child's new bounds, also
			// after that child was split and refilled.
			target.enlargeRect( min_subnode );

			// maybe we need a split here
			if( new_node != null )
			{
				if( target.isFull() )
					// split
					return( split( target, new_node ) );
				else
				{
					target.addChild( new_node );
					return( null );
				}
			}
			return( null );
		}
	}

/**
 * Splits the node node and insert a new node
 *
 * @param old_node the node to split
 * @param add_node the node to add
 * @return the new node to add to the parent node
 */

	protected InnerNode split( InnerNode old_node, Rectangle add_node )
	{
		// setup array with nodes to split
		System.arraycopy( old_node.children, 0, split_nodes, 0, old_node.child_num );
		// Example: a full node gives node_num 11.
		split_nodes[ old_node.child_num ] = add_node;
		int node_num = old_node.child_num + 1;

		// setup new nodes
		old_node.clear();
		InnerNode new_node = new InnerNode( old_node.is_final );
		split( split_nodes, node_num, old_node, new_node );
		return( new_node );
	}

/**
 * Splits this node
 *
 * @param nodes the nodes to split
 * @param node_num the total number of nodes
 * @param target1 the target for that nodes requiring least enlargement of first seed
 * @param target2 the target for that nodes requiring least enlargement of second seed
 */

	protected void split( Rectangle[] nodes, int node_num, InnerNode target1, InnerNode target2 )
	{
		if( node_num < 2 )
			return;

		// select two seeds
		int seed1 = 0;
		int seed2 = 0;
		// Starts at Long.MIN_VALUE because waste can be negative for overlapping pairs.
		long max_waste = Long.MIN_VALUE;
		for( int i = 0; i < node_num - 1; ++i )
			for( int j = i+1; j < node_num; ++j )
			{
				// Seeds are the pair whose common box wastes most. Example: unit squares at (0,0)
				// and (9,9) give 100 - 1 - 1 = 98.
				long waste = computeExclusiveArea( nodes[ i ], nodes[ j ] );
				if( waste > max_waste )
				{
					max_waste = waste;
					seed1 = i;
					seed2 = j;
				}
			}

		// setup seeds
		target1.addChild( nodes[ seed1 ] );
		target2.addChild( nodes[ seed2 ] );
		nodes[ seed1 ] = null;
		nodes[ seed2 ] = null;

		// distribute remaining nodes
		int remaining = node_num - 2;
		// Stops once either target would need every remaining entry to reach MIN_CHILDREN.
		while( (remaining > 0) &&
			((target1.child_num + remaining) > InnerNode.MIN_CHILDREN) &&
			((target2.child_num + remaining) > InnerNode.MIN_CHILDREN)
		)
		{
			int  pick_index = 0;
			InnerNode pick_target = null;
			long max_dist = -1;
			for( int i = 0; i < node_num; ++i )
				if( nodes[ i ] != null )
				{
					// The entry with the largest difference between the two combined areas goes to
					// the smaller one; on ties it goes to target2.
					long area1 = computeArea( nodes[ i ], target1 );
					long area2 = computeArea( nodes[ i ], target2 );
					long dist;
					if( area1 > area2 )
						dist = area1 - area2;
					else
						dist = area2 - area1;
					if( dist > max_dist )
					{
						pick_index = i;
						if( area1 < area2 )
							pick_target = target1;
						else
							pick_target = target2;
						max_dist = dist;
					}
				}

			// add entry
			pick_target.addChild( nodes[ pick_index ] );
			nodes[ pick_index ] = null;

			--remaining;
		}

		// add remaining nodes at once
		if( remaining > 0 )
		{
			// Example with 11 entries: if target1 holds 1 when 3 remain, all 3 go to it, giving 4.
			if( (target1.child_num + remaining) == InnerNode.MIN_CHILDREN )
				for( int i = 0; i < node_num; ++i )
					if( nodes[ i ] != null )
						target1.addChild( nodes[ i ] );

			if( (target2.child_num + remaining) == InnerNode.MIN_CHILDREN )
				for( int i = 0; i < node_num; ++i )
					if( nodes[ i ] != null )
						target2.addChild( nodes[ i ] );
		}
	}

/**
 * Calculates the exclusive area by two shapes
 *
 * @param n1 node 1
 * @param n2 node 2
 * @return the exclusive area
 */

	protected long computeExclusiveArea( Rectangle n1, Rectangle n2 )
	{
		// Negative for overlapping pairs: two identical 10x10 squares give 100 - 100 - 100 = -100.
		long comb_area = computeArea( n1, n2 );
		long area_n1 = (long)(n1.max_x - n1.min_x) * (n1.max_y - n1.min_y);
		long area_n2 = (long)(n2.max_x - n2.min_x) * (n2.max_y - n2.min_y);
		return( comb_area - area_n1 - area_n2 );
	}

/**
 * Calculates the total size of the combined rectangle of two given rectangles
 * Handles empty shapes
 *
 * @param r1 rectangle 1
 * @param r2 rectangle 2
 * @return the total size
 */

	protected long computeArea( Rectangle r1, Rectangle r2 )
	{
		// max_x of Integer.MIN_VALUE marks a node emptied by clear. Two empty rectangles give -1.
		if( r1.max_x == Integer.MIN_VALUE )
		{
			// r1 is empty
			if( r2.max_x == Integer.MIN_VALUE )
			{
				// both are empty
				return( -1 );
			}
			else
			{
				// only r1 is empty
				return( (long)(r2.max_x - r2.min_x) * (r2.max_y - r2.min_y) );
			}
		}
		else
		{
			if( r2.max_x == Integer.MIN_VALUE )
			{
				// only r2 is empty
				return( (long)(r1.max_x - r1.min_x) * (r1.max_y - r1.min_y) );
			}
			else
			{
				// both are non empty
				int minx = (r1.min_x < r2.min_x) ? r1.min_x : r2.min_x;
				int miny = (r1.min_y < r2.min_y) ? r1.min_y : r2.min_y;
				int maxx = (r1.max_x > r2.max_x) ? r1.max_x : r2.max_x;
				int maxy = (r1.max_y > r2.max_y) ? r1.max_y : r2.max_y;
				return( (long)(maxx - minx) * (maxy - miny) );
			}
		}
	}
/**
 * Checks the consistency of the tree
 *
 * @return true of the tree is consistent
 */

	public boolean isConsistent()
	{
		// Checks the fill range of non-root nodes and bounds containment of every node, and prints
		// a summary to standard output.
		Stack stack = new Stack();
		stack.push( root );

		int node_count = 0;
		int entry_count = 0;
		while( ! stack.isEmpty() )
		{
			InnerNode node = (InnerNode)stack.pop();
			++node_count;
			if( (node != root) && ((node.child_num < InnerNode.MIN_CHILDREN) || (node.child_num > InnerNode.MAX_CHILDREN)) )
				return( false );
			if( ! node.isConsistent() )
				return( false );
			if( node.is_final )
			{
				entry_count += node.child_num;
			}
			else
			{
				for( int i = 0; i < node.child_num; ++i )
					stack.push( node.children[ i ] );
			}
		}
		System.out.println( "checked " + node_count + " nodes with " + entry_count + " final entries" );
		return( true );
	}
/**
 * Returns a description of this tree
 */

	public String toString()
	{
		int node_num = 0;
		int item_num = 0;
		int depth = -1;

		Stack stack = new Stack();
		stack.push( root );

		while( ! stack.isEmpty() )
		{
			InnerNode node = (InnerNode)stack.pop();
			++node_num;
			if( node.is_final )
			{
				// Depth-first popping follows a single path down, so the first final node is
				// reached after one visit per level. Example: 3 for a root, one inner level and a
				// final level.
				if( depth < 0 )
					depth = node_num;
				item_num += node.child_num;
			}
			else
			{
				for( int i = 0; i < node.child_num; ++i )
					stack.push( node.children[ i ] );
			}
		}
		Runtime runtime = Runtime.getRuntime();
		runtime.gc();
		return( "depth " + depth + ", node count " + node_num + ", item count " + item_num );
	}

/**
 * Enumerates the items of this tree
 *
 * @return the new enumerator
 */

	public RTreeEnumeration getLeafNodes()
	{
		// Without bounds every leaf is returned.
		return( new RTreeEnumeration( root ) );
	}

/**
 * Enumerates the leaf nodes of this tree inside given bounds
 *
 * @param bounds the bounds to use for enumeration
 * @return the new enumerator
 */

	public RTreeEnumeration getLeafNodes( int[] bounds )
	{
		return( new RTreeEnumeration( bounds, root ) );
	}

/**
 * Enumerates the leaf nodes of this tree inside given bounds
 *
 * @param bounds the bounds to use for enumeration
 * @param min_width the minimal width of a rectange to return
 * @param min_height the minimal height of the rectanges to return
 * @return the new enumerator
 */

	public RTreeEnumeration getLeafNodes( int[] bounds, int min_width, int min_height )
	{
		return( new RTreeEnumeration( bounds, min_width, min_height, root ) );
	}
}
