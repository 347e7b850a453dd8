package com.galrodor.map.geomap.geo.rtree.memory;

import com.galrodor.map.geomap.geo.rtree.SpatialEnumerationInt;
import com.galrodor.map.geomap.geo.rtree.SpatialIndexInt;
import com.galrodor.map.geomap.geo.rtree.VicinityEnumerationInt;
import com.galrodor.map.geomap.geo.rtree.VicinityMeasureRect;
import com.galrodor.map.geomap.geo.rtree.file.RTreeExporter;
import com.galrodor.map.geomap.geo.rtree.file.RTreeWriter;

import java.io.IOException;

/**
 * In-memory r-tree of int items that can be written out through an RTreeWriter.
 */
public class SpatialIndexIntMemory
	extends RTree
	implements SpatialIndexInt, RTreeExporter
{
/**
 * Adds a new entry to the index
 *
 * @param xmin left bound X coordinate of the bounding box
 * @param ymin upper bound Y coordinate of the bounding box
 * @param xmax right bound X coordinate of the bounding box
 * @param ymax lower bound Y coordinate of the bounding box
 * @param item identifier as int
 */

	public void addInt( int xmin, int ymin, int xmax, int ymax, int item )
	{
		LeafNodeInt node = new LeafNodeInt();
		node.min_x = xmin;
		node.min_y = ymin;
		node.max_x = xmax;
		node.max_y = ymax;
		node.item =  item;
		// The coordinates are stored exactly as given.
		addLeafNode( node );
	}

/**
 * Returns an enumeration for the entries
 *
 * @return enumeration for the indexed items
 */

	public SpatialEnumerationInt getInts()
	{
		return( new NodeEnumerationInt( root ) );
	}

/**
 * Returns an enumeration for the entries in the given bounds
 *
 * @param bounds bounds to use as int array (xmin, ymin, xmax, ymax) * number_of_bounds
 * @return enumeration for the indexed items
 */

	public SpatialEnumerationInt getInts( int[] bounds )
	{
		// An entry is returned if it touches any of the four-value groups in bounds.
		return( new NodeEnumerationInt( bounds, root ) );
	}

/**
 * Returns an enumeration for the entries in the given bounds where the bounding box of
 * the item has a minimum width and height
 *
 * @param bounds bounds to use as int array (xmin, ymin, xmax, ymax) * number_of_bounds
 * @return enumeration for the indexed items
 */

	public SpatialEnumerationInt getInts( int[] bounds, int minWidth, int minHeight )
	{
		// An entry passes if its width reaches minWidth or its height reaches minHeight. Inner
		// nodes are tested the same way, so failing subtrees are skipped.
		return( new NodeEnumerationInt( bounds, minWidth, minHeight, root ) );
	}

/**
 * Returns an enumeration for the entries sorted by the given critera
 *
 * @param measure measure to use for get the vicinity
 * @return enumeration for the indexed items
 */

	public VicinityEnumerationInt getInts( VicinityMeasureRect measure )
	{
		return( null );
	}

/**
 * Exports this index
 *
 * @param writer the writer to use
 */

	public void exportToFile( RTreeWriter writer )
		throws IOException
	{
		// The writer sees startWrite, then the whole tree depth-first, then finishWrite.
		writer.startWrite();
		exportNode( writer, root );
		writer.finishWrite();
	}

	protected void exportNode( RTreeWriter writer, InnerNode node )
		throws IOException
	{
		// The child count and final flag come before the entries.
		writer.openNode( node.is_final, node.child_num );
		for( int i = 0; i < node.child_num; ++i )
		{
			if( node.is_final )
				exportLeafNode( writer, (LeafNodeInt)node.children[ i ] );
			else
			{
				InnerNode subnode = (InnerNode)node.children[ i ];
				// Each child node's bounds wrap its own subtree between openNodeEntry and
				// closeNodeEntry.
				writer.openNodeEntry( subnode.min_x, subnode.min_y, subnode.max_x, subnode.max_y );
				exportNode( writer, subnode );
				writer.closeNodeEntry();
			}
		}
		writer.closeNode();
	}

	protected void exportLeafNode( RTreeWriter writer, LeafNodeInt leaf_node )
		throws IOException
	{
		writer.appendItemEntry( leaf_node.min_x, leaf_node.min_y, leaf_node.max_x, leaf_node.max_y, leaf_node.item );
	}
}
