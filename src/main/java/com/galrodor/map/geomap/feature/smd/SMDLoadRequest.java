package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.rtree.reader.SpatialIndexDataBufferReader;

// load request entry
class SMDLoadRequest
{
	// true when this object must be evaluated
	boolean requested = false;

	// requested subregion bb
	BoundingRegion bb = new BoundingRegion();

	// requested feature ids
	long[] ids = null;

	// minimal requested bounding box dimensions
	int min_bb_width = Integer.MAX_VALUE;
	/**
	 * The widths start at Integer.MAX_VALUE so that the first real size recorded is always
	 * smaller.
	 */
	int min_bb_height = Integer.MAX_VALUE;

	// target insertion precision
	double precision = 0.0;

	// spatial index
	SpatialIndexDataBufferReader spatial_index = null;

	// indices to be loaded
	RefineIndex[] refine_indices = null;

	// default typecode
	int default_typecode = -1;

	// position of the root node of the spatial index
	int root_pos;
	
	// end position of this spatial index
	int end_pos;

	// constructor
	public SMDLoadRequest(SpatialIndexDataBufferReader spatial_index, int root_pos, int end_pos)
	{
		// There is one request per spatial index. The index data lies between root_pos and
		// end_pos.
		this.spatial_index = spatial_index;
		this.root_pos = root_pos;
		this.end_pos = end_pos;
	}
}
