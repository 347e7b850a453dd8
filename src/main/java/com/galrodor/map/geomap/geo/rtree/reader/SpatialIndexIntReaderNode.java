/*
 * Holds one decoded R-tree node: parallel arrays indexed by child give each child's box and value,
 * is_final marks the children as leaf items, and end_pos is the stream offset where the first
 * child's data begins.
 */
package com.galrodor.map.geomap.geo.rtree.reader;

class SpatialIndexIntReaderNode {
	boolean	is_final = false;
	int	child_num = 0;
	int end_pos = 0;
	int[]	subnode_minx = null;
	int[]	subnode_miny = null;
	int[]	subnode_maxx = null;
	int[]	subnode_maxy = null;
	int[] value = null;

	SpatialIndexIntReaderNode(int child_num, boolean is_final) {
		this.child_num = child_num;
		this.is_final = is_final;
		subnode_minx = new int[child_num];
		subnode_miny = new int[child_num];
		subnode_maxx = new int[child_num];
		subnode_maxy = new int[child_num];
		value = new int[child_num];
	}
}
