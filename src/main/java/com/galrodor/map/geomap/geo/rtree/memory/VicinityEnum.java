/*
 * Orders the leaves of an object r-tree by caller-supplied measures through VicinityEnumeration
 * and returns their item objects.
 */
package com.galrodor.map.geomap.geo.rtree.memory;

import com.galrodor.map.geomap.geo.rtree.Rectangle;
import com.galrodor.map.geomap.geo.rtree.VicinityEnumerationObject;
import com.galrodor.map.geomap.geo.rtree.VicinityMeasureObject;
import com.galrodor.map.geomap.geo.rtree.VicinityMeasureRect;
import com.galrodor.map.geomap.util.holder.DoubleHolder;

class VicinityEnum
	extends VicinityEnumeration
	implements VicinityEnumerationObject
{
	private static final long serialVersionUID = 1L;
	VicinityMeasureRect rectMeasure = null;
	VicinityMeasureObject objMeasure = null;

	public VicinityEnum(
		Rectangle root,
		VicinityMeasureRect rectMeasure,
		VicinityMeasureObject objMeasure
	)
	{
		super( root );
		this.rectMeasure = rectMeasure;
		this.objMeasure  = objMeasure;
	}

	protected double measureNode( Rectangle node )
	{
		// A leaf is scored by objMeasure on its item when objMeasure is set; inner nodes, and
		// leaves when objMeasure is null, are scored by rectMeasure on their bounds.
		if( (objMeasure != null) && (node instanceof LeafNodeObject) )
			return( objMeasure.getMeasure( ((LeafNodeObject)node).item ) );
		else
			return( rectMeasure.getMeasure( node.min_x, node.min_y, node.max_x, node.max_y ) );
	}

	public Object nextObject( Rectangle rect, DoubleHolder measure )
	{
		// Returns null when no leaf is left; rect and measure, when given, receive the leaf's
		// bounds and score.
		LeafNodeObject node = (LeafNodeObject)nextNode( rect, measure );
		if( node == null )
			return( null );
		else
			return( node.item );
	}
}
