/*
 * Best-first walk of a read-only R-tree: every child of a loaded node gets a measure from
 * VicinityMeasureRect and is inserted into a stack kept ordered so that the smallest measure is
 * popped next, whether it is a node or a leaf item. Nodes are decoded with loadNode directly, so
 * this walk neither uses the node cache nor updates the access counters.
 */
package com.galrodor.map.geomap.geo.rtree.reader;

import com.galrodor.map.geomap.geo.rtree.Rectangle;
import com.galrodor.map.geomap.geo.rtree.VicinityEnumerationInt;
import com.galrodor.map.geomap.geo.rtree.VicinityMeasureRect;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.holder.DoubleHolder;

public class VicinityEnumerationIntReader implements VicinityEnumerationInt {
	VicinityMeasureRect			measure = null;
	protected int				rtree_start = 0;
	protected ObjectBuffer		entries = new ObjectBuffer();
	SpatialIndexIntReader spatial_index;

	public VicinityEnumerationIntReader(VicinityMeasureRect measure, SpatialIndexIntReader spatial_index) {
		this.spatial_index = spatial_index;
		this.measure = measure;
		SpatialIndexIntReaderStackEntry r_start = new VicinityStackEntry();
		r_start.pos = spatial_index.rtree_pos;
		r_start.is_item = false;

		entries.addObject(r_start);
	}

	protected VicinityStackEntry nextItemEntry(Rectangle rect, DoubleHolder measure_val) {
		VicinityStackEntry entry, child_entry;
		SpatialIndexIntReaderNode node;

		while(true) {
			if(entries.size == 0) return(null);

			entry = (VicinityStackEntry)entries.obj[--entries.size];

			if(entry.is_item) {
				if(rect != null) {
					rect.min_x = entry.min_x;
					rect.min_y = entry.min_y;
					rect.max_x = entry.max_x;
					rect.max_y = entry.max_y;
				}
				if(measure_val != null) measure_val.value = entry.measure;
				return(entry);
			}

			if(spatial_index.compressed && entry.parent != null) {
				node = spatial_index.loadNode(entry.pos, entry.min_x, entry.min_y);
			} else {
				node = spatial_index.loadNode(entry.pos, 0, 0);
			}
			if(node == null) return(null);

			int cur_offset_pos = node.end_pos;
			int cur_offset_value = 0;

			entries.ensureCapacity(entries.size + node.child_num);

			for(int i = 0; i < node.child_num; i++) {
				cur_offset_pos += cur_offset_value;
				cur_offset_value = node.value[i];

				// The first child reuses the object of the entry just popped, whose slot is the
				// one being filled.
				child_entry = (VicinityStackEntry)entries.obj[entries.size];
				if(child_entry == null) {
					child_entry = new VicinityStackEntry();
					entries.obj[entries.size] = child_entry;
				}
				entries.size++;

				child_entry.min_x = node.subnode_minx[i];
				child_entry.min_y = node.subnode_miny[i];
				child_entry.max_x = node.subnode_maxx[i];
				child_entry.max_y = node.subnode_maxy[i];
				child_entry.is_item = node.is_final;
				child_entry.value = cur_offset_value;
				child_entry.pos = cur_offset_pos;
				child_entry.parent = entry;
				child_entry.measure = measure.getMeasure(child_entry.min_x, child_entry.min_y, child_entry.max_x, child_entry.max_y);

				// keep the stack sorted so the entry with the smallest measure is on top
				int pos = entries.size-1;
				// Worked: with measures 9, 4, 2 from bottom to top and a new child of 5, the scan
				// stops below 9, so the stack becomes 9, 5, 4, 2; a child equal to an existing
				// measure goes above it.
				for(; pos > 0; pos--) {
					if(!(((VicinityStackEntry)entries.obj[pos-1]).measure < child_entry.measure)) break;
				}
				if(pos != entries.size-1) {
					System.arraycopy(entries.obj, pos, entries.obj, pos+1, entries.size-pos-1);
					entries.obj[pos] = child_entry;
				}
			}

			// If the popped entry's object became the first child, its parent points to itself and
			// must stay non-null so that child's node is decoded with offsets in compressed mode;
			// otherwise the link is dropped.
			if(entry.parent != entry) entry.parent = null;
		}
	}

  @Override
	public int nextInt(Rectangle rect, DoubleHolder distance) {
		VicinityStackEntry obj = nextItemEntry(rect, distance);
		return(obj == null ? Integer.MIN_VALUE : obj.value);
	}
}
