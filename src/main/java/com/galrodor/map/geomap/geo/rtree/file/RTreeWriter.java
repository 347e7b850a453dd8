/*
 * Serialises an R-tree into a target file through nested open and close calls that follow a
 * depth-first walk. Each closed node and each appended item block is first written to a temporary
 * file, while a stack of nodes and entries tracks each entry's bounds and how many temporary bytes
 * its subtree took. finishWrite copies the blocks into the target in reverse order, so a node
 * lands just before its entries' subtrees and the last block closed starts at the target's file
 * pointer. Callers must run startWrite, then balanced openNode/closeNode and
 * openNodeEntry/closeNodeEntry pairs, then finishWrite.
 */
package com.galrodor.map.geomap.geo.rtree.file;

import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.FileTools;
import com.galrodor.map.geomap.util.compression.NumberCompressorV2;
import com.galrodor.map.geomap.util.compression.NumberCompressorV2File;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Stack;
import java.util.Vector;

public class RTreeWriter
{
  /**
   * Holds WriterNode and WriterNodeEntry objects interleaved; the element under an entry is its
   * parent node.
   */
  Stack nodes = new Stack();

  RandomAccessFile file = null;

  DataBuffer buffer = new DataBuffer();

  boolean close_file = false;

  File tmp_block_file = null;

  RandomAccessFile tmp_block_rafile = null;

  /**
   * Start offset in the temporary file of every block, in writing order; finishWrite takes each
   * block's length from the next start.
   */
  Vector tmp_block_pos = new Vector();

  public RTreeWriter(File file) throws IOException
  {
    super();

    this.file = new RandomAccessFile(file,"rw");

    this.file.setLength(0);

    close_file = true;
  }

  /**
   * A file passed in is neither truncated nor closed by finishWrite.
   */
  public RTreeWriter(RandomAccessFile file) throws IOException
  {
    super();

    this.file = file;
  }

  public RTreeWriter(String filename) throws IOException
  {
    super();

    file = new RandomAccessFile(filename,"rw");

    file.setLength(0);

    close_file = true;
  }

  /**
   * Sets where finishWrite puts its first block, which is the block written last.
   */
  public void setRootPos(long pos) throws IOException
  {
    file.seek(pos);
  }

  public void startWrite() throws IOException
  {
    tmp_block_file = File.createTempFile("rtreeblk",".tmp");

    tmp_block_file.deleteOnExit();

    tmp_block_rafile = new RandomAccessFile(tmp_block_file,"rw");

    tmp_block_rafile.setLength(0);
  }

  public void finishWrite() throws IOException
  {
    int i,block_size;
    long blocks_size = tmp_block_rafile.length();

    // Example: with the pointer at 100 and blocks of 10, 20 and 5 bytes written in that order, end
    // is 135 and the blocks land at 125, 105 and 100.
    long end = file.getFilePointer()+blocks_size;

    if (end>file.length()) file.setLength(end);

    long smd_pos = end;
    long block_start;

    // copy the temporary blocks into the target file in reverse order, filling it from the end
    for (i=0;i<tmp_block_pos.size();i++)
    {
      block_start = ((Long)tmp_block_pos.elementAt(i)).longValue();

      block_size = (int)((i+1==tmp_block_pos.size() ? tmp_block_rafile.length() : ((Long)tmp_block_pos.elementAt(i+1)).longValue())-block_start);

      tmp_block_rafile.seek(block_start);

      FileTools.readFromFile(buffer, tmp_block_rafile, block_size);

      smd_pos -= block_size;

      file.seek(smd_pos);

      FileTools.writeToFile(buffer, file);
    }

    tmp_block_rafile.close();

    tmp_block_file.delete();

    file.seek(end);

    if (close_file) file.close();
  }

  public void openNode(boolean is_final, int entry_num) throws IOException
  {
    WriterNode node = new WriterNode(entry_num);

    node.is_final = is_final;

    nodes.push(node);
  }

  public void closeNode() throws IOException
  {
    WriterNode node = (WriterNode)nodes.pop();

    int i;

    WriterNodeEntry entry;

    int ref_x=0,ref_y=0;

    // Minimum coordinates are stored relative to parent_entry's minimum when it is set, otherwise
    // relative to zero, and maxima are stored as widths and heights.
    if (node.parent_entry!=null)
    {
      ref_x = node.parent_entry.min_x;
      ref_y = node.parent_entry.min_y;
    }

    buffer.clear();

    buffer.writeBoolean(node.is_final);

    NumberCompressorV2.writeCompressedUInt(buffer,node.entry_num);

    // Entries go out last to first, which matches the reversed order in which finishWrite lays
    // their subtrees after this node.
    for (i=node.entry_num-1;i>=0;i--)
    {
      entry = node.entries[i];

      NumberCompressorV2.writeCompressedUInt(buffer, entry.min_x-ref_x);
      NumberCompressorV2.writeCompressedUInt(buffer, entry.min_y-ref_y);
      NumberCompressorV2.writeCompressedUInt(buffer, entry.max_x-entry.min_x);
      NumberCompressorV2.writeCompressedUInt(buffer, entry.max_y-entry.min_y);

      if (node.is_final)
      {
        NumberCompressorV2.writeCompressedUInt(buffer, entry.value);
      }
      else
      {
        NumberCompressorV2.writeCompressedUInt(buffer, entry.size);
      }
    }

    tmp_block_pos.addElement(new Long(tmp_block_rafile.getFilePointer()));

    NumberCompressorV2File.writeCompressedUInt(tmp_block_rafile, buffer.getSize());

    FileTools.writeToFile(buffer, tmp_block_rafile);
  }

  public void openNodeEntry(int min_x,int min_y,int max_x,int max_y) throws IOException
  {
    WriterNodeEntry entry = new WriterNodeEntry();

    entry.parent_node = (WriterNode)nodes.peek();

    entry.min_x = min_x;
    entry.min_y = min_y;
    entry.max_x = max_x;
    entry.max_y = max_y;

    // pos and size bracket the temporary bytes written while the entry is open, which is the
    // encoded size of its subtree.
    entry.pos = (int)tmp_block_rafile.length();

    nodes.push(entry);
  }

  public void closeNodeEntry() throws IOException
  {
    WriterNodeEntry entry = (WriterNodeEntry)nodes.pop();

    entry.size = (int)tmp_block_rafile.length() - entry.pos;

    entry.parent_node.addEntry(entry);
  }

  /**
   * Writes nothing to the temporary file, so the entry's size is 0 and only the int value is
   * encoded.
   */
  public void appendItemEntry(int min_x,int min_y,int max_x,int max_y, int item) throws IOException
  {
    openNodeEntry(min_x,min_y,max_x,max_y);

    WriterNodeEntry entry = (WriterNodeEntry)nodes.peek();

    entry.value = item;

    closeNodeEntry();
  }

  public void appendItemEntry(int min_x,int min_y,int max_x,int max_y, DataBuffer item) throws IOException
  {
    openNodeEntry(min_x,min_y,max_x,max_y);

    WriterNodeEntry entry = (WriterNodeEntry)nodes.peek();

    // The item bytes are stored without a length prefix; their length is kept as the entry value
    // and equals the entry size.
    tmp_block_pos.addElement(new Long(tmp_block_rafile.getFilePointer()));

    FileTools.writeToFile(item, tmp_block_rafile);

    entry.value = item.getSize();

    closeNodeEntry();
  }

  public void close() throws IOException
  {
    file.close();
  }
}
