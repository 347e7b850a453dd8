/*
 * Orders index entries by normalized base name, then raw base name, then normalized full name,
 * then raw full name, so names that normalize alike still sort in a fixed order.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.util.buffer.ObjectComparator;

class IndexEntryComparator
  implements ObjectComparator
{
  public int compare(Object o1, Object o2)
  {
    IndexEntry e1 = (IndexEntry)o1;
    IndexEntry e2 = (IndexEntry)o2;
    int i = e1.norm_base_name.compareTo(e2.norm_base_name);
    if(i == 0) {
      i = e1.base_name.compareTo(e2.base_name);
      if(i == 0) {
        i = e1.norm_full_name.compareTo(e2.norm_full_name);
        if(i == 0)
          i = e1.full_name.compareTo(e2.full_name);
      }
    }
    return i;
  }
}
