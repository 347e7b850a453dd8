/*
 * Loads one node of the name index from a reader. The node is a compressed length and that many id
 * bytes, then a compressed length and that many child-entry bytes, and both parts are kept back to
 * back in this buffer. next_block is left at the reader position after the node, which is where
 * its first child block starts.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.compression.NumberCompressorV2;
import com.galrodor.map.geomap.util.io.DataReader;

class NameIndexBlock
  extends DataBuffer
{
  int next_block = 0;
  String prefix = null;
  String norm_prefix = null;
  int ids_size = 0;
  int prefixes_size = 0;
  boolean isShortcut = false;
  
  public NameIndexBlock(DataReader reader, int position, String prefix, String norm_prefix)
  {
    try {
      this.prefix = prefix;
      this.norm_prefix= norm_prefix;

      reader.seek(position);

      ids_size = NumberCompressorV2.readCompressedUInt(reader);
      setSize(ids_size);
      // A short read throws, and the constructor rethrows every failure unchecked as a
      // RuntimeException.
      if (reader.read(data, 0, ids_size) < ids_size)
        throw new Exception("Unexpected EOF");

      prefixes_size = NumberCompressorV2.readCompressedUInt(reader);
      setSize(ids_size + prefixes_size);
      if (reader.read(data, ids_size, prefixes_size) < prefixes_size)
        throw new Exception("Unexpected EOF");

      next_block = reader.tell();
    } catch(Exception e) {
      throw new RuntimeException(e);
    }
  }
}
