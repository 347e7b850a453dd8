/*
 * In-memory spatial index whose leaf items are byte offsets into the builder's data file. On
 * export, each leaf's offset is used to seek that file and read a length-prefixed record, which is
 * written as the leaf's item entry with its bounding box.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.geo.rtree.file.RTreeWriter;
import com.galrodor.map.geomap.geo.rtree.memory.LeafNodeInt;
import com.galrodor.map.geomap.geo.rtree.memory.SpatialIndexIntMemory;
import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.FileTools;

import java.io.IOException;

class DataSpatialIndex extends SpatialIndexIntMemory
{
  SMDSpatialIndexBuilder builder = null;
  /**
   * Reused for every leaf, so each record replaces the previous one before it is appended.
   */
  DataBuffer data_buffer = new DataBuffer();
  
  public DataSpatialIndex(SMDSpatialIndexBuilder builder)
  {
    this.builder = builder;
  }

  protected void exportLeafNode(RTreeWriter writer, LeafNodeInt leaf_node)
    throws IOException
  {
    int file_pos = leaf_node.item;
    builder.data_rafile.seek(file_pos);
    int size = builder.data_rafile.readInt();
    FileTools.readFromFile(data_buffer, builder.data_rafile, size);

    writer.appendItemEntry(leaf_node.min_x, leaf_node.min_y, leaf_node.max_x, leaf_node.max_y, data_buffer);
  }
}
