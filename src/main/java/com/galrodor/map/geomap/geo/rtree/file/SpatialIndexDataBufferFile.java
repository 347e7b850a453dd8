/*
 * File-backed R-tree whose items are data buffers, appended as length-prefixed records to the
 * tree's own random access file and indexed by their file position. Export walks the tree
 * recursively and replays each node to an RTreeWriter in the open/close order it needs. Leaf
 * records are copied across as item blocks.
 */
package com.galrodor.map.geomap.geo.rtree.file;

import com.galrodor.map.geomap.geo.rtree.SpatialEnumerationDataBuffer;
import com.galrodor.map.geomap.geo.rtree.SpatialIndexDataBuffer;
import com.galrodor.map.geomap.geo.rtree.VicinityEnumerationDataBuffer;
import com.galrodor.map.geomap.geo.rtree.VicinityMeasureRect;
import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.FileTools;

import java.io.File;
import java.io.IOException;

public class SpatialIndexDataBufferFile extends FileRTree implements SpatialIndexDataBuffer, RTreeExporter
{
  public SpatialIndexDataBufferFile(File db_file) throws IOException
  {
    super(db_file);
  }

  public SpatialIndexDataBufferFile(String db_path) throws IOException
  {
    super(db_path);
  }

  /**
   * Appends the record at the end of rafile, then indexes its start position under the given
   * bounds; on an I/O failure nothing is indexed.
   */
  public void addDataBuffer(int xmin,int ymin,int xmax,int ymax,DataBuffer data_buffer)
  {
    FileRTreeNodeEntry entry = new FileRTreeNodeEntry();

    entry.min_x = xmin;
    entry.min_y = ymin;
    entry.max_x = xmax;
    entry.max_y = ymax;

    try
    {
      entry.data = rafile.length();

      rafile.seek(entry.data);

      rafile.writeInt(data_buffer.getSize());

      FileTools.writeToFile(data_buffer,rafile);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      return;
    }

    addLong(xmin,ymin,xmax,ymax,entry.data);
  }

  public SpatialEnumerationDataBuffer getDataBuffers()
  {
    return(new RAFileNodeEnumerationDataBuffer(this));
  }

  public SpatialEnumerationDataBuffer getDataBuffers(int[] bounds)
  {
    return(new RAFileNodeEnumerationDataBuffer(bounds,this));
  }

  public SpatialEnumerationDataBuffer getDataBuffers(int[] bounds,int min_width,int min_height)
  {
    return(new RAFileNodeEnumerationDataBuffer(bounds,min_width,min_height,this));
  }

  public void exportToFile(RTreeWriter export_writer) throws IOException
  {
    export_writer.startWrite();

    exportToFile(root,export_writer);

    export_writer.finishWrite();
  }

  /**
   * Must run between the writer's startWrite and finishWrite; the public overload does that for
   * the root.
   */
  public void exportToFile(FileRTreeNode node, RTreeWriter export_writer) throws IOException
  {
    export_writer.openNode(node.is_final, node.entry_num);

    int i;
    FileRTreeNodeEntry entry;
    int size;
    FileRTreeNode subnode;

    for (i=0;i<node.entry_num;i++)
    {
      entry = node.entries[i];

      if (node.is_final)
      {
        rafile.seek(entry.data);
        size = rafile.readInt();

        // Reuses the inherited data_buffer, which appendItemEntry writes out before the next
        // record is read.
        FileTools.readFromFile(data_buffer, rafile, size);

        export_writer.appendItemEntry(entry.min_x, entry.min_y, entry.max_x, entry.max_y, data_buffer);
      }
      else
      {
        export_writer.openNodeEntry(entry.min_x, entry.min_y, entry.max_x, entry.max_y);

        // Inner entries hold the child node's position, resolved through the node cache; recursing
        // between openNodeEntry and closeNodeEntry lets the writer measure the child subtree's
        // size.
        subnode = cache.getNode(entry.data);

        exportToFile(subnode, export_writer);

        export_writer.closeNodeEntry();
      }
    }

    export_writer.closeNode();
  }

  @Override
  public VicinityEnumerationDataBuffer getDataBuffers(VicinityMeasureRect measure) {
    return null;
  }
}
