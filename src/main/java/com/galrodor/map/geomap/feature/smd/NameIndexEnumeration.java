/*
 * Walks the on-disk name-index tree depth first and returns, on each nextName call, one name with
 * its feature ids for a node that matches a normalized prefix pattern. A stack of NameIndexBlock
 * nodes keeps the walk state between calls. The top block first reports its ids, then pushes its
 * matching children one at a time, and is popped once its child entries are used up. Children lie
 * one after another from the parent's next_block, and each child entry gives that child's size.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.feature.names.Name;
import com.galrodor.map.geomap.feature.names.NameEnumeration;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.compression.NumberCompressorV2;
import com.galrodor.map.geomap.util.io.DataReader;

class NameIndexEnumeration
  implements NameEnumeration
{
  DataReader reader = null;
  int root_pos = 0;
  String path = null;
  String pattern = null;
  ObjectBuffer stack = new ObjectBuffer();

  public NameIndexEnumeration(DataReader reader, int root_pos, String path, String pattern)
  {
    this.reader = reader;
    this.root_pos = root_pos;
    this.path = path;
    this.pattern = SMDNameIndex.normalize(pattern);

    NameIndexBlock buffer = new NameIndexBlock(reader, root_pos, "", "");
    stack.addObject(buffer);
  }
  
  /**
   * Moves the text after the first NAME_SEPARATOR into nameExtension, undoing the discriminator
   * suffix added when entries are built; with no separator the extension is null.
   */
  private static void splitExtension(Name name)
  {
    int pos = name.name.indexOf(SMDNameIndex.NAME_SEPARATOR);
    if(pos >= 0) {
      name.nameExtension = name.name.substring(pos + 1);
      name.name = name.name.substring(0, pos);
    } else
      name.nameExtension = null;
  }

  public boolean nextName(Name name)
  {
    while(stack.size != 0) {
      NameIndexBlock top = (NameIndexBlock)stack.obj[stack.size - 1];
      int top_len = top.norm_prefix.length();
      int pattern_len = pattern.length();

      // Ids are read only once per block; because position then stays at ids_size, the next call
      // goes straight to the children.
      if(top.position < top.ids_size) {
        if(name.ids == null || name.ids.length < top.ids_size)
          name.ids = new long[top.ids_size];
        name.ids_num = 0;
        int id = 0;
        while(top.position < top.ids_size) {
          // Ids are stored as gaps: stored values 5, 2, 3 give ids 5, 7, 10.
          id += NumberCompressorV2.readCompressedUInt(top);
          name.ids[name.ids_num] = id;
          name.ids_num++;
        }

        name.name = top.prefix;
        name.path = path;
        // A first value of -1 marks a shortcut block, and that marker is never handed out as an
        // id.
        top.isShortcut = (name.ids[0] == -1);

        // A block prefix longer than the pattern is already inside the match, so it is reported; a
        // shortcut block is reported with no ids.
        if(pattern_len < top_len) {
          if(top.isShortcut)
            name.ids_num = 0;

          splitExtension(name);
          return true;
        } else if(pattern_len == top_len) {
          if(!top.isShortcut) {
            splitExtension(name);
            return true;
          }
          // At exactly the pattern length, a shortcut block is reported only if ids follow the
          // marker, which is shifted out: ids -1, 8, 9 become 8, 9.
          if(name.ids_num >= 2) {
            name.ids_num--;
            for(int i = 0; i < name.ids_num; i++)
              name.ids[i] = name.ids[i + 1];
            splitExtension(name);
            return true;
          }
        }
      }

      // Below a shortcut block whose prefix is longer than the pattern, no children are pushed.
      boolean skipall = (top.isShortcut && pattern_len < top_len);

      if(top.position < top.size) {
        String readStr = NumberCompressorV2.readCompressedString(top);
        String new_prefix = top.prefix + readStr;
        String norm_new_prefix = SMDNameIndex.normalize(new_prefix);
        int new_size = NumberCompressorV2.readCompressedUInt(top);
        int new_tail = top.next_block;
        top.next_block += new_size;

        // A child is pushed if its parent already covers the pattern, or if the shorter of the
        // pattern and the child prefix begins the other. Pattern "ab" accepts children "a" and
        // "abc" but not "ac".
        if(!skipall && (top.norm_prefix.length() >= pattern.length() ||
             (norm_new_prefix.length() < pattern.length() ?
                pattern.startsWith(norm_new_prefix) :
                norm_new_prefix.startsWith(pattern))))
        {
          NameIndexBlock new_buffer = new NameIndexBlock(reader, new_tail, new_prefix, norm_new_prefix);
          stack.addObject(new_buffer);
        }
      } else
        stack.size--;
    }
    return false;
  }
}
