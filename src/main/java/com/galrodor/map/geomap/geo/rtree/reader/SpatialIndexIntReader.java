/*
 * Reads an R-tree stored in a byte stream, decoding nodes on demand and handing them to
 * enumerators. setDataReader fixes the stream and the root offset. getNode counts each access,
 * consults an optional SharedNodeCache and otherwise decodes through loadNode, whose nodes keep
 * parallel per-child arrays and the offset where their children's data begins. The index cannot be
 * modified; getInts returns enumerations that walk it from rtree_pos.
 */
package com.galrodor.map.geomap.geo.rtree.reader;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.geo.rtree.SpatialEnumerationInt;
import com.galrodor.map.geomap.geo.rtree.SpatialIndexInt;
import com.galrodor.map.geomap.geo.rtree.VicinityEnumerationInt;
import com.galrodor.map.geomap.geo.rtree.VicinityMeasureRect;
import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.io.DataReader;

public class SpatialIndexIntReader implements SpatialIndexInt {
  protected DataReader reader = null;
  protected int root_pos = 0;
  protected int rtree_pos = 0;
  /**
   * When true, the enumerators decode child boxes below the root relative to the parent's min
   * corner.
   */
  protected boolean compressed = false;
  /**
   * Stream length taken in setDataReader; node sizes reaching past it are rejected, and 0 turns
   * that check off.
   */
  protected int reader_size = 0;
  protected SharedNodeCache node_cache = null;

  /**
   * Node accesses and cache hits since the last resetCounter, which each new spatial enumeration
   * calls.
   */
  protected int node_counter = 0;
  protected int cachehit_counter = 0;

  public SpatialIndexIntReader() {
  }

  public SpatialIndexIntReader(DataReader reader) throws Exception {
    setDataReader(reader, 0);
  }

  public SpatialIndexIntReader(DataReader reader, int root_pos) throws Exception {
    setDataReader(reader, root_pos);
  }

  public void setNodeCache(SharedNodeCache cache) {
    node_cache = cache;
  }

  /**
   * The reader must be non-null, since its size is read at once; enumerations start walking the
   * tree at root_pos.
   */
  public void setDataReader(DataReader reader, int root_pos) {
    this.reader = reader;
    this.root_pos = root_pos;
    reader_size = reader.size();
    rtree_pos = root_pos;
  }

  public DataReader getDataReader() {
    return(reader);
  }

  @Override
  public void addInt(int min_x, int min_y, int max_x, int max_y, int value) {
    throw(new Error("cannot modify read-only spatial index"));
  }

  public int getNodeAccessCount() { return node_counter; }

  public int getCacheHitCount() { return cachehit_counter; }

  protected SpatialIndexIntReaderNode loadNode(int pos, int subnode_offset_x, int subnode_offset_y) {
    DataBuffer db = DataBuffer.allocate();
    boolean is_final;
    int child_num;
    try {
      reader.seek(pos);
      // Five bytes cover the longest size prefix accepted below.
      db.readFromDataReader(reader, 5);

      // the node size is stored as a 7-bit varint in front of the node data
      int					new_size = 0;
      int i = 0;
      while(true) {
        if(i >= 5) throw new Exception("invalid node size at " + pos);
        int b = db.data[i++];
        new_size = (new_size << 7) | (b & 0x7f);
        if((b & 0x80) == 0) {
          db.position = i;
          // Worked: prefix bytes 0x81 0x05 give (1 << 7) | 5 = 133, and adding the two prefix
          // bytes makes 135 bytes from pos, prefix included.
          new_size += i;
          // The node must hold at least the boolean and the child count after the prefix, and must
          // end inside the stream.
          if(new_size < i + 2 || (reader_size > 0 && new_size > reader_size - pos)) {
            throw new Exception("invalid node size at " + pos);
          }
          db.setSize(new_size);
          // Either path leaves the reader at pos + new_size, the node's end, which end_pos
          // records.
          if(new_size > 5) reader.read(db.data, 5, new_size - 5);
          else reader.seek(pos + new_size);
          break;
        }
      }

      is_final = db.readBoolean();
      child_num = db.readByte();
      // Checking that five varints per child fit before new_size keeps the decode loops below
      // inside the node's bytes.
      if(child_num < 0 || !hasVarints(db.data, db.position, new_size, child_num * 5)) {
        throw new Exception("invalid node data at " + pos);
      }
    } catch(Exception e) {
      Debug.error("failed to read from " + reader, e);
      db.recycle();
      return(null);
    }

    SpatialIndexIntReaderNode ret_val = new SpatialIndexIntReaderNode(child_num, is_final);

    ret_val.end_pos = reader.tell();

    int				v1;
    byte[]			data = db.data;
    int				off = db.position;
    int i;
    for(i = 0; i < child_num; i++) {
      v1 = 0;
      do {
				v1 = (v1 << 7) | (data[off++] & 0x7f);
			} while((data[off-1] & 0x80) != 0);

      // Each child stores min x and min y (plus the caller's offsets), then the width and height
      // added to them, then its value, all as 7-bit varints with the most significant group first.
      ret_val.subnode_minx[i] = v1 + subnode_offset_x;

      v1 = 0;
      do {
        v1 = (v1 << 7) | (data[off++] & 0x7f);
      } while((data[off-1] & 0x80) != 0);

      ret_val.subnode_miny[i] = v1 + subnode_offset_y;

      v1 = 0;
      do {
        v1 = (v1 << 7) | (data[off++] & 0x7f);
      } while((data[off-1] & 0x80) != 0);

      ret_val.subnode_maxx[i] = ret_val.subnode_minx[i] + v1;

      v1 = 0;
      do {
        v1 = (v1 << 7) | (data[off++] & 0x7f);
      } while((data[off-1] & 0x80) != 0);

      ret_val.subnode_maxy[i] = ret_val.subnode_miny[i] + v1;

      v1 = 0;
      do {
        v1 = (v1 << 7) | (data[off++] & 0x7f);
      } while((data[off-1] & 0x80) != 0);

      ret_val.value[i] = v1;
    }

    db.recycle();

    return(ret_val);
  }

  /**
   * Walks count varints from off, failing if any byte would be read at or past end or the array's
   * length.
   */
  private static boolean hasVarints(byte[] data, int off, int end, int count) {
    for(int n = 0; n < count; n++) {
      do {
        if(off >= end || off >= data.length) return(false);
      } while((data[off++] & 0x80) != 0);
    }
    return(true);
  }

  /**
   * Cache entries are keyed by pos alone, so the offsets passed in only matter when the node is
   * decoded.
   */
  protected SpatialIndexIntReaderNode getNode(int pos, int subnode_offset_x, int subnode_offset_y) {
    node_counter++;
    SpatialIndexIntReaderNode ret_val;

    if(node_cache != null) {
      ret_val = node_cache.getNode(pos);
      if(ret_val != null) {
        cachehit_counter++;
        // Putting a hit node back into new_cache keeps it available after the next startRun swap.
        node_cache.putNode(pos, ret_val);
        return(ret_val);
      }
    }
    ret_val = loadNode(pos, subnode_offset_x, subnode_offset_y);
    if(ret_val == null) return(null);

    if(node_cache != null) node_cache.putNode(pos, ret_val);

    return(ret_val);
  }

  public void resetCounter() {
    node_counter = 0;
    cachehit_counter = 0;
  }

  public int getRootPos() {
    return root_pos;
  }

  @Override
  public SpatialEnumerationInt getInts() {
    return(new SpatialEnumerationIntReader(this));
  }

  @Override
  public SpatialEnumerationInt getInts(int[] bounds) {
    return(new SpatialEnumerationIntReader(bounds, this));
  }

  @Override
  public SpatialEnumerationInt getInts(int[] bounds, int min_width, int min_height) {
    return(new SpatialEnumerationIntReader(bounds, min_width, min_height, this));
  }

  @Override
  public VicinityEnumerationInt getInts(VicinityMeasureRect measure) {
    return(new VicinityEnumerationIntReader(measure, this));
  }
}
