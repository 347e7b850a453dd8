/*
 * Node that RTreeWriter assembles, with a fixed array holding up to the declared number of
 * entries, filled in closing order.
 */
package com.galrodor.map.geomap.geo.rtree.file;

class WriterNode
{
  WriterNodeEntry parent_entry = null;

  boolean is_final = false;

  int entry_num = 0;

  WriterNodeEntry entries[];

  public WriterNode(int entry_num)
  {
    entries = new WriterNodeEntry[entry_num];
  }

  public void addEntry(WriterNodeEntry entry)
  {
    entries[entry_num] = entry;
    entry_num++;
  }
}
