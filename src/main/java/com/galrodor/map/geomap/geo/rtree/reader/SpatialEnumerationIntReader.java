/*
 * Walks a read-only R-tree depth first with an explicit stack, yielding leaf entries that pass
 * three optional filters: overlap with any of several query rectangles, a minimum size, and
 * containing one of a set of record offsets. Each constructor resets the index's access counters
 * and pushes the root node at rtree_pos. nextItemEntry then pops entries, returns leaves directly
 * and replaces an inner node with its accepted children. Entry objects are reused, so a returned
 * entry's fields are only valid until the next call.
 */
package com.galrodor.map.geomap.geo.rtree.reader;

import com.galrodor.map.geomap.geo.rtree.Rectangle;
import com.galrodor.map.geomap.geo.rtree.SpatialEnumerationInt;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;

public class SpatialEnumerationIntReader implements SpatialEnumerationInt {
	private static final long	serialVersionUID	= 1L;

	protected SpatialIndexIntReader spatial_index = null;
	protected int				rtree_start = 0;
	/**
	 * Query rectangles packed four ints each as min_x, min_y, max_x, max_y; null disables the
	 * overlap test.
	 */
	protected int[]			bounds = null;
	protected int				min_width = 0;
	protected int				min_height = 0;
	/**
	 * Record offsets to look for; a child is kept only if some id lies in its byte range, and null
	 * disables the test.
	 */
	protected long[]			ids = null;
	int id_index = 0;
	/**
	 * Stack of SpatialIndexIntReaderStackEntry objects; slots above size keep old objects for
	 * reuse.
	 */
	protected ObjectBuffer		entries = new ObjectBuffer();

	public SpatialEnumerationIntReader(SpatialIndexIntReader spatial_index) {
		spatial_index.resetCounter();

		this.bounds = null;
		this.min_width = 0;
		this.min_height = 0;

		this.spatial_index = spatial_index;

		SpatialIndexIntReaderStackEntry r_start = new SpatialIndexIntReaderStackEntry();
		r_start.pos = spatial_index.rtree_pos;
		r_start.is_item = false;

		entries.addObject(r_start);
	}

	public SpatialEnumerationIntReader(int[] bounds, int min_width, int min_height, SpatialIndexIntReader spatial_index) {
		spatial_index.resetCounter();
		this.bounds = bounds;
		this.min_width = min_width;
		this.min_height = min_height;
		this.spatial_index = spatial_index;

		SpatialIndexIntReaderStackEntry r_start = new SpatialIndexIntReaderStackEntry();
		r_start.pos = spatial_index.rtree_pos;
		r_start.is_item = false;

		entries.addObject(r_start);
	}

	public SpatialEnumerationIntReader(int[] bounds, int min_width, int min_height, long[] ids, SpatialIndexIntReader spatial_index) {
		spatial_index.resetCounter();
		this.bounds = bounds;
		this.min_width = min_width;
		this.min_height = min_height;
		this.ids = ids;
		this.spatial_index = spatial_index;

		SpatialIndexIntReaderStackEntry r_start = new SpatialIndexIntReaderStackEntry();
		r_start.pos = spatial_index.rtree_pos;
		r_start.is_item = false;

		entries.addObject(r_start);
	}

	public SpatialEnumerationIntReader(int[] bounds, SpatialIndexIntReader spatial_index) {
		spatial_index.resetCounter();

		this.bounds = bounds;
		this.min_width = 0;
		this.min_height = 0;

		this.spatial_index = spatial_index;

		SpatialIndexIntReaderStackEntry r_start = new SpatialIndexIntReaderStackEntry();
		r_start.pos = spatial_index.rtree_pos;
		r_start.is_item = false;

		entries.addObject(r_start);
	}

	protected SpatialIndexIntReaderStackEntry nextItemEntry(Rectangle rect) {
		SpatialIndexIntReaderStackEntry entry, child_entry;
		SpatialIndexIntReaderNode node;

		while(true) {
			if(entries.size == 0) return(null);

			entry = (SpatialIndexIntReaderStackEntry)entries.obj[--entries.size];

			if(entry.is_item) {
				if(rect != null) {
					rect.min_x = entry.min_x;
					rect.min_y = entry.min_y;
					rect.max_x = entry.max_x;
					rect.max_y = entry.max_y;
				}
				return(entry);
			}

			// With compressed coordinates a node's child boxes are stored relative to its own min
			// corner; the root entry has no parent, so it is decoded with zero offsets.
			if(spatial_index.compressed && entry.parent != null) {
				node = spatial_index.getNode(entry.pos, entry.min_x, entry.min_y);
			} else {
				node = spatial_index.getNode(entry.pos, 0, 0);
			}
			// A node that fails to load ends this call with null, the same result as an exhausted
			// stack.
			if(node == null) return(null);

			// Each child's data follows the previous child's, starting at the node's end: with
			// end_pos 100 and values 20 and 30, the children sit at 100 and 120.
			int cur_offset_pos = node.end_pos;
			int cur_offset_value = 0;

			int old_size = entries.size;
			entries.ensureCapacity(entries.size + node.child_num);
			int		subnode_minx, subnode_miny, subnode_maxx, subnode_maxy;
			for(int i = 0; i < node.child_num; i++) {
				cur_offset_pos += cur_offset_value;
				cur_offset_value = node.value[i];

				// A child covering bytes [120, 150) is kept for id 125 and dropped when no id
				// falls in that range.
				if(ids != null) {
					int j;
					for(j = 0; j < ids.length; j++) {
						if(cur_offset_pos <= ids[j] && ids[j] < cur_offset_pos + cur_offset_value) break;
					}
					if(j >= ids.length) continue;
				}

				subnode_minx = node.subnode_minx[i];
				subnode_miny = node.subnode_miny[i];
				subnode_maxx = node.subnode_maxx[i];
				subnode_maxy = node.subnode_maxy[i];

				// Edges are inclusive: a query rectangle that only touches the child's box counts
				// as overlapping.
				if(bounds != null) {
					int j;
					for(j = 0; j < bounds.length; j+=4) {
						if(bounds[j] > subnode_maxx || bounds[j+1] > subnode_maxy
								|| bounds[j+2] < subnode_minx || bounds[j+3] < subnode_miny) continue;
						break;
					}
					if(j >= bounds.length) continue;
				}

				// A child is skipped only when both sides are too small: with minimums 5 and 5, a
				// 10 by 2 box is kept.
				if(subnode_maxx - subnode_minx < min_width && subnode_maxy - subnode_miny < min_height) continue;

				// The first pushed child lands in the slot just popped and so reuses the parent's
				// object, making its parent point to itself; the node is already loaded, so the
				// parent's fields are no longer needed, and parent is only ever tested for null.
				child_entry = (SpatialIndexIntReaderStackEntry)entries.obj[entries.size];
				if(child_entry == null) {
					child_entry = new SpatialIndexIntReaderStackEntry();
					entries.obj[entries.size] = child_entry;
				}
				entries.size++;

				child_entry.is_item = node.is_final;
				child_entry.parent = entry;

				child_entry.value = cur_offset_value;
				child_entry.pos = cur_offset_pos;
				child_entry.min_x = subnode_minx;
				child_entry.min_y = subnode_miny;
				child_entry.max_x = subnode_maxx;
				child_entry.max_y = subnode_maxy;
			}

			// reverse the newly pushed entries so children are popped in stored order
			int num = (entries.size - old_size) / 2;
			int end = entries.size - 1;
			for(int i = 0; i < num; i++) {
				Object entry_tmp = entries.obj[old_size + i];
				entries.obj[old_size + i] = entries.obj[end - i];
				entries.obj[end - i] = entry_tmp;
			}

			// When no child was kept, the popped object stays unused in its slot, so its link to
			// its parent is dropped.
			if(entries.size == old_size) entry.parent = null;
		}
	}

  @Override
	public int nextInt(Rectangle rect) {
		SpatialIndexIntReaderStackEntry obj = nextItemEntry(rect);
		return(obj == null ? Integer.MIN_VALUE : obj.value);
	}
}
