/*
 * Vicinity counterpart of the data buffer enumeration: leaves come in the order chosen by the
 * measure, and for each one the value bytes at its offset are read into the caller's buffer.
 */
package com.galrodor.map.geomap.geo.rtree.reader;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.geo.rtree.Rectangle;
import com.galrodor.map.geomap.geo.rtree.VicinityEnumerationDataBuffer;
import com.galrodor.map.geomap.geo.rtree.VicinityMeasureRect;
import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.holder.DoubleHolder;

class VicinityEnumerationDataBufferReader extends VicinityEnumerationIntReader implements VicinityEnumerationDataBuffer {
	private static final long	serialVersionUID	= 1L;

	public VicinityEnumerationDataBufferReader(VicinityMeasureRect measure, SpatialIndexDataBufferReader spatial_index) {
		super(measure, spatial_index);
	}

	@Override
	public long nextDataBuffer(DataBuffer db, Rectangle rect, DoubleHolder measure) {
		VicinityStackEntry obj = nextItemEntry(rect, measure);
		long ret_val;
		if(obj == null) ret_val = -1;
		else {
			try {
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
