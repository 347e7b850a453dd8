/*
 * Spatial index reader whose stored index is preceded by a precision value. The constructor
 * consumes that header, so the inherited reader starts at the first byte after it.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.geo.rtree.reader.SpatialIndexDataBufferReader;
import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.io.DataReader;

class RefineIndex
  extends SpatialIndexDataBufferReader
{
  double precision;

  public RefineIndex(DataReader reader, int root_pos) throws Exception
  {
    reader.seek(root_pos);

    // the index starts with the precision as an 8 byte double
    DataBuffer buffer = new DataBuffer();
    buffer.readFromDataReader(reader, 8);

    precision = buffer.readDouble();
    setDataReader(reader, reader.tell());
  }
}
