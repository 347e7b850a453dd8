/*
 * Bounds, temporary-file span and value of one entry under construction.
 */
package com.galrodor.map.geomap.geo.rtree.file;

class WriterNodeEntry
{
  int max_x;
  int max_y;
  int min_x;
  int min_y;
  int pos;
  int size;
  int value;
  WriterNode parent_node = null;
}
