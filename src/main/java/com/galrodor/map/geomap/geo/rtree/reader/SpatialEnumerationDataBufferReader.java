/*
 * Enumerates the data records referenced by the leaf entries of a read-only R-tree. Traversal and
 * filtering come from the inherited nextItemEntry. For each leaf it returns, nextDataBuffer seeks
 * the index's shared reader to the leaf's offset and reads as many bytes as the leaf's value into
 * the caller's buffer.
 */
package com.galrodor.map.geomap.geo.rtree.reader;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.geo.rtree.Rectangle;
import com.galrodor.map.geomap.geo.rtree.SpatialEnumerationDataBuffer;
import com.galrodor.map.geomap.util.DataBuffer;

class SpatialEnumerationDataBufferReader extends SpatialEnumerationIntReader implements SpatialEnumerationDataBuffer {
	private static final long	serialVersionUID	= 1L;

	public SpatialEnumerationDataBufferReader(SpatialIndexDataBufferReader spatial_index) {
		super(spatial_index);
	}

	public SpatialEnumerationDataBufferReader(int[] bounds, SpatialIndexDataBufferReader spatial_index) {
		super(bounds, spatial_index);
	}

	public SpatialEnumerationDataBufferReader(int[] bounds, int min_width, int min_height,
			SpatialIndexDataBufferReader spatial_index) {
		super(bounds, min_width, min_height, spatial_index);
	}

	public SpatialEnumerationDataBufferReader(int[] bounds, int min_width, int min_height, long[] ids,
			SpatialIndexDataBufferReader spatial_index) {
		super(bounds, min_width, min_height, ids, spatial_index);
	}

	@Override
	public long nextDataBuffer(DataBuffer db, Rectangle rect) {
		SpatialIndexIntReaderStackEntry obj = nextItemEntry(rect);
		long ret_val;
		if(obj == null) ret_val = -1;
		else {
			try {
				// Returns the record offset as its id, or -1 when the traversal is exhausted, when
				// a node fails to load or when the read fails; moving the shared reader here does
				// not disturb node loading, which seeks before each read.
				spatial_index.reader.seek(obj.pos);
				db.readFromDataReader(spatial_index.reader, obj.value);
				ret_val = obj.pos;
			} catch(Exception e) {
				Debug.error("could not read from " + spatial_index.reader, e);
				ret_val = -1;
			}
		}
		return ret_val;
	}
}
