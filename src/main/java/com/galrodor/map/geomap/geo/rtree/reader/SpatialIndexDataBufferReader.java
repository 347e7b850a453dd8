/*
 * Read-only R-tree whose leaf values are the byte lengths of records stored at the leaf offsets,
 * so its enumerators return record contents rather than plain ints. Node decoding, caching and
 * counters are inherited. Each getDataBuffers variant wraps this index in a spatial or vicinity
 * enumeration that reads records through the same DataReader.
 */
package com.galrodor.map.geomap.geo.rtree.reader;

import com.galrodor.map.geomap.geo.rtree.SpatialEnumerationDataBuffer;
import com.galrodor.map.geomap.geo.rtree.SpatialIndexDataBuffer;
import com.galrodor.map.geomap.geo.rtree.VicinityEnumerationDataBuffer;
import com.galrodor.map.geomap.geo.rtree.VicinityMeasureRect;
import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.io.DataReader;

public class SpatialIndexDataBufferReader extends SpatialIndexIntReader implements SpatialIndexDataBuffer {
  public SpatialIndexDataBufferReader() {
  }

  public SpatialIndexDataBufferReader(DataReader reader) throws Exception {
    this(reader, 0);
  }

  public SpatialIndexDataBufferReader(DataReader reader, int root_pos) throws Exception {
    super(reader, root_pos);
  }

  /**
   * Writing is not supported; the call always throws an Error, which handlers for Exception do not
   * catch.
   */
  @Override
  public void addDataBuffer(int min_x, int min_y, int max_x, int max_y, DataBuffer db) {
    throw(new Error("cannot modify read-only spatial index"));
  }

  @Override
  public SpatialEnumerationDataBuffer getDataBuffers() {
    return(new SpatialEnumerationDataBufferReader(this));
  }

  @Override
  public SpatialEnumerationDataBuffer getDataBuffers(int[] bounds) {
    return(new SpatialEnumerationDataBufferReader(bounds, this));
  }

  @Override
  public SpatialEnumerationDataBuffer getDataBuffers(int[] bounds, int min_width, int min_height) {
    return(new SpatialEnumerationDataBufferReader(bounds, min_width, min_height, this));
  }

  /**
   * Adds a filter on record offsets: at every level of the tree, only entries whose byte range
   * [pos, pos + value) contains one of ids are kept.
   */
  public SpatialEnumerationDataBuffer getDataBuffers(int[] bounds, int min_width, int min_height, long[] ids) {
    return(new SpatialEnumerationDataBufferReader(bounds, min_width, min_height, ids, this));
  }

  @Override
  public VicinityEnumerationDataBuffer getDataBuffers(VicinityMeasureRect measure) {
    return(new VicinityEnumerationDataBufferReader(measure, this));
  }
}
