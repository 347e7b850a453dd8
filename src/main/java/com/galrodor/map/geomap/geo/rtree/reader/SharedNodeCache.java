/*
 * Caches decoded index nodes across query runs in two tables: getNode reads only cur_cache, while
 * putNode fills new_cache until max_size puts have been made in the run, dropping any later ones;
 * size counts each accepted put, even for a position already stored.
 */
package com.galrodor.map.geomap.geo.rtree.reader;

import com.galrodor.map.geomap.util.table.IOHashtable;

public class SharedNodeCache {
  protected	int				max_size = 0;
  protected	int				size = 0;
  protected	IOHashtable	cur_cache = new IOHashtable();
  protected	IOHashtable	new_cache = new IOHashtable();

  public SharedNodeCache(int max_size) {
    this.max_size = max_size;
  }

  public void setMaximalSize(int val) {
    max_size = val;
    clear();
  }

  public SpatialIndexIntReaderNode getNode(int pos) {
    return (SpatialIndexIntReaderNode)cur_cache.get(pos);
  }

  public void putNode(int pos, SpatialIndexIntReaderNode node) {
    if(size < max_size) {
      new_cache.put(pos, node);
      size++;
    }
  }

  /**
   * Turns the nodes stored during the last run into the lookup table; the table moved into
   * new_cache is emptied only by finishRun, so calling finishRun before startRun leaves new_cache
   * empty.
   */
  public void startRun() {
    IOHashtable tmp = cur_cache;
    cur_cache = new_cache;
    new_cache = tmp;
    size = 0;
  }

  public void finishRun() {
    cur_cache.clear();
  }

  public int getSize() { return size; }

  public void clear() {
    cur_cache = new IOHashtable();
    new_cache = new IOHashtable();
    size = 0;
  }
}
