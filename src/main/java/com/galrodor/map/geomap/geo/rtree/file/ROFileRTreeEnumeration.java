/*
 * Walks a read-only file R-tree depth first, using this object itself as the stack of pending node
 * and item positions. Each constructor fixes a query box and an optional minimum size, then seeds
 * the stack with the root position. Each nextDataBuffer call pops entries and expands node records
 * by pushing the children whose boxes meet the query, until it reaches an item, whose bytes it
 * loads into the caller's buffer. The same buffer also holds node records during the walk, so its
 * contents only mean anything after a non-negative return.
 */
package com.galrodor.map.geomap.geo.rtree.file;

import com.galrodor.map.geomap.geo.rtree.Rectangle;
import com.galrodor.map.geomap.geo.rtree.SpatialEnumerationDataBuffer;
import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.FileTools;

import java.util.Stack;

public class ROFileRTreeEnumeration extends Stack implements SpatialEnumerationDataBuffer
{
  private static final long serialVersionUID = 1L;

  int rtree_start = 0;

  /**
   * Query box, inclusive on every side, and the extent a child must reach in width or in height to
   * be visited.
   */
  int minx,miny,maxx,maxy,min_width,min_height;

  ROFileRTree rtree;

  public ROFileRTreeEnumeration(int minx, int miny, int maxx, int maxy,
    int min_width,int min_height,
    ROFileRTree rtree)
  {
    super();

    this.minx = minx;
    this.miny = miny;
    this.maxx = maxx;
    this.maxy = maxy;
    this.min_width = min_width;
    this.min_height = min_height;

    this.rtree = rtree;

    DataBufferNodeStackEntry root_entry;

    root_entry = new DataBufferNodeStackEntry();
    root_entry.is_item = false;
    root_entry.value = rtree.root_pos;
    push(root_entry);
  }

  public ROFileRTreeEnumeration(int minx, int miny, int maxx, int maxy,
    ROFileRTree rtree)
  {
    super();

    this.minx = minx;
    this.miny = miny;
    this.maxx = maxx;
    this.maxy = maxy;
    this.min_width = 0;
    this.min_height = 0;

    this.rtree = rtree;

    DataBufferNodeStackEntry root_entry;

    root_entry = new DataBufferNodeStackEntry();
    root_entry.is_item = false;
    root_entry.value = rtree.root_pos;
    push(root_entry);
  }

  /**
   * With the widest int bounds the box test never rejects a child, so only the minimum-size test
   * can filter, and it passes any child with a non-negative width or height.
   */
  public ROFileRTreeEnumeration(ROFileRTree rtree)
  {
    super();

    this.minx = Integer.MIN_VALUE;
    this.miny = Integer.MIN_VALUE;
    this.maxx = Integer.MAX_VALUE;
    this.maxy = Integer.MAX_VALUE;
    this.min_width = 0;
    this.min_height = 0;

    this.rtree = rtree;

    DataBufferNodeStackEntry root_entry;

    root_entry = new DataBufferNodeStackEntry();
    root_entry.is_item = false;
    root_entry.value = rtree.root_pos;
    push(root_entry);
  }

  /**
   * Returns the file position of the next matching item, or -1 once the stack is empty or an
   * exception was caught; the item's bounds go into rect when rect is not null.
   */
  public long nextDataBuffer(DataBuffer buffer, Rectangle rect)
  {
    try
    {
      int i;
      int subnode_minx,subnode_miny,subnode_maxx,subnode_maxy,value;

      boolean is_final,matches;

      int size;

      DataBufferNodeStackEntry sub_entry,entry;

      while (!isEmpty())
      {
        entry = (DataBufferNodeStackEntry)pop();
        if (entry.is_item)
        {
          // An item points at a length-prefixed record: an int byte count, then the data that is
          // read into buffer.
          rtree.file.seek(entry.value);

          if (rect!=null)
          {
            rect.min_x = entry.min_x;
            rect.min_y = entry.min_y;
            rect.max_x = entry.max_x;
            rect.max_y = entry.max_y;
          }

          size = rtree.file.readInt();

          FileTools.readFromFile(buffer,rtree.file,size);

          return(entry.value);
        }

        // A node record is an int byte count, then a boolean leaf flag, a byte child count and
        // five ints per child (four bounds and a position).
        rtree.file.seek(entry.value);

        size = rtree.file.readInt();

        FileTools.readFromFile(buffer,rtree.file,size);

        is_final = buffer.readBoolean();
        int child_num = buffer.readByte();

        for (i=0;i<child_num;i++)
        {
          subnode_minx = buffer.readInt();
          subnode_miny = buffer.readInt();
          subnode_maxx = buffer.readInt();
          subnode_maxy = buffer.readInt();
          value = buffer.readInt();

          // child intersects the query box and is not smaller than the minimum size
          matches = (
            (maxx>=subnode_minx) &&
            (maxy>=subnode_miny) &&
            (minx<=subnode_maxx) &&
            (miny<=subnode_maxy) &&
            (
              (subnode_maxx-subnode_minx>=min_width) ||
              (subnode_maxy-subnode_miny>=min_height)
            )
          );

          // The size test uses OR: with min_width and min_height both 10, a child 5 wide and 20
          // tall is still pushed.
          if (matches)
          {
            sub_entry = new DataBufferNodeStackEntry();

            sub_entry.value = value;

            // Children of a leaf node are items and the rest are nodes to expand later; because
            // this is a stack, the last matching child is popped first.
            sub_entry.is_item = is_final;

            sub_entry.min_x = subnode_minx;
            sub_entry.min_y = subnode_miny;
            sub_entry.max_x = subnode_maxx;
            sub_entry.max_y = subnode_maxy;

            push(sub_entry);
          }
        }
      }
    }
    catch (Exception e)
    {
      do
      {
        e.printStackTrace();
      }
      while (false);
    }
    return(-1);
  }
}
