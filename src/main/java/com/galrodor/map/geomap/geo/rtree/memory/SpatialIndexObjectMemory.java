package com.galrodor.map.geomap.geo.rtree.memory;

import com.galrodor.map.geomap.geo.rtree.SpatialIndexObject;
import com.galrodor.map.geomap.geo.rtree.VicinityEnumerationObject;
import com.galrodor.map.geomap.geo.rtree.VicinityMeasureObject;
import com.galrodor.map.geomap.geo.rtree.VicinityMeasureRect;
import com.galrodor.map.geomap.util.ObjectEnumeration;

/**
 * In-memory r-tree of object items with box queries and measure-ordered enumeration.
 */
public class SpatialIndexObjectMemory
	extends RTree
	implements SpatialIndexObject
{
/**
 * Adds a new entry to the index
 *
 * @param xmin left bound X coordinate of the bounding box
 * @param ymin upper bound Y coordinate of the bounding box
 * @param xmax right bound X coordinate of the bounding box
 * @param ymax lower bound Y coordinate of the bounding box
 * @param item identifier as object
 */

	public void addObject( int xmin, int ymin, int xmax, int ymax, Object item )
	{
		LeafNodeObject node = new LeafNodeObject();
		node.min_x = xmin;
		node.min_y = ymin;
		node.max_x = xmax;
		node.max_y = ymax;
		node.item =  item;
		// The coordinates are stored exactly as given, and the item may be null.
		addLeafNode( node );
	}

/**
 * Returns an enumeration for the entries
 *
 * @return enumeration for the indexed items
 */

	public ObjectEnumeration getObjects()
	{
		return( new NodeEnumerationObject( root ) );
	}

/**
 * Returns an enumeration for the entries in the given bounds
 *
 * @param bounds bounds to use as int array (xmin, ymin, xmax, ymax) * number_of_bounds
 * @return enumeration for the indexed items
 */

	public ObjectEnumeration getObjects( int[] bounds )
	{
		// An entry is returned if it touches any of the four-value groups in bounds.
		return( new NodeEnumerationObject( bounds, root ) );
	}

/**
 * Returns an enumeration for the entries in the given bounds where the bounding box of
 * the item has a minimum width and height
 *
 * @param bounds bounds to use as int array (xmin, ymin, xmax, ymax) * number_of_bounds
 * @return enumeration for the indexed items
 */

	public ObjectEnumeration getObjects( int[] bounds, int minWidth, int minHeight )
	{
		// An entry passes if its width reaches minWidth or its height reaches minHeight. Inner
		// nodes are tested the same way, so failing subtrees are skipped.
		return( new NodeEnumerationObject( bounds, minWidth, minHeight, root ) );
	}

/**
 * Returns an enumeration for the entries sorted by the given critera
 *
 * @param measure_rect measure to use for get the vicinity of the bounding box
 * @param measure_object measure to use for get the vicinity of the object, null to ignore
 * @return enumeration for the indexed items
 */

	public VicinityEnumerationObject getObjects( VicinityMeasureRect measure_rect, VicinityMeasureObject measure_object )
	{
		// Among pending entries, the one with the smallest measure is taken next.
		return( new VicinityEnum( root, measure_rect, measure_object ) );
	}
}
