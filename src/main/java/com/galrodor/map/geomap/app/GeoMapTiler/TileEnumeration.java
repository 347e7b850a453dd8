package com.galrodor.map.geomap.app.GeoMapTiler;

import com.galrodor.map.geomap.geo.BoundingBox;

import java.io.OutputStream;

/**
 * Callers repeat nextTile() until it returns END. Each call writes one tile's content to the
 * stream and fills in the given bounding box.
 */
public interface TileEnumeration {

	/** Constant returned by call to nextTile() indicating that no more tiles are available. */
	public static final long END = -1;
	
	/**
	 * Returns next tile in this enumeration.
	 * 
	 * @param data_out stream to write tile content to
	 * @param bb bounding box information is returned here
	 */
	public long nextTile(OutputStream data_out, BoundingBox bb) throws Exception;
	
}
