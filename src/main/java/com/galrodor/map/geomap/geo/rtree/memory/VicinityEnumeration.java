/*
 * Enumerates r-tree leaves in ascending order of the measure a subclass assigns in measureNode.
 * Pending entries sit in the inherited obj array, sorted so the smallest measure is at the top
 * (index size-1). Popping an inner node queues its children, and each child is placed by insertion
 * sort.
 */
package com.galrodor.map.geomap.geo.rtree.memory;

import com.galrodor.map.geomap.geo.rtree.Rectangle;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.holder.DoubleHolder;

public abstract class VicinityEnumeration
	extends ObjectBuffer
{
	private static final long serialVersionUID = 1L;

	public VicinityEnumeration( Rectangle root )
	{
		VicinityStackEntry entry = new VicinityStackEntry();
		entry.node = root;
		addObject( entry );
	}

	public LeafNode nextNode( Rectangle rect, DoubleHolder measure )
	{
		// get next
		while( size != 0 )
		{
			VicinityStackEntry entry = (VicinityStackEntry)obj[ --size ];
			if( entry.node instanceof LeafNode )
			{
				// return this node
				if( rect != null )
				{
					rect.min_x = entry.node.min_x;
					rect.min_y = entry.node.min_y;
					rect.max_x = entry.node.max_x;
					rect.max_y = entry.node.max_y;
				}
				if( measure != null )
					measure.value = entry.measure;
				return( (LeafNode)entry.node );
			}
			else
			{
				// add to list
				InnerNode inner_node = (InnerNode)entry.node;
				// Entries past size are kept and reused, so growing first lets obj[size] be read
				// without running off the array.
				ensureCapacity( size + inner_node.child_num );
				for( int i = 0; i < inner_node.child_num; ++i )
				{
					// create entry
					VicinityStackEntry sub_entry = (VicinityStackEntry)obj[ size ];
					if( sub_entry == null )
					{
						sub_entry = new VicinityStackEntry();
						obj[ size ] = sub_entry;
					}
					++size;
					Rectangle child = inner_node.children[ i ];
					sub_entry.node = child;
					sub_entry.measure = measureNode( child );

					// sort entry
					int pos = size - 1;
					// The new entry moves below every entry with a smaller measure, e.g. measures
					// [9,5,2] plus 4 become [9,5,4,2], so 2 pops next; among equal measures the
					// newest stays above and pops first.
					while( (pos > 0) && (((VicinityStackEntry)obj[ pos - 1 ]).measure < sub_entry.measure) )
						--pos;
					if( pos != (size - 1) )
					{
						// move all elments
						System.arraycopy( obj, pos, obj, pos + 1, size - pos - 1 );
						obj[ pos ] = sub_entry;
					}
				}
			}
		}
		return( null );
	}

	protected abstract double measureNode( Rectangle node );

}
