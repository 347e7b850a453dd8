/*
 * Growable int array whose first size slots are in use; clear only resets size and keeps the
 * array. Capacity grows by doubling, and merge combines two ascending lists in place.
 */
package com.galrodor.map.geomap.feature.smd;

/**
 * class that holds a dynamic array of indices
 */

class PointIndices
{
  int size = 0;
  int[] indices = new int[16];

  public PointIndices()
  {
    size = 0;
  }

  void clear()
  {
    size = 0;
  }
  
  /**
   * Doubles from the current length until it is large enough: length 16 with capacity 40 gives 32,
   * then 64. Only the first size values are copied.
   */
  void ensureCapacity(int capacity)
  {
    if(indices.length < capacity) {
      int new_length = indices.length;
      while(new_length < capacity)
        new_length *= 2;
      int[] new_indices = new int[new_length];
      System.arraycopy(indices, 0, new_indices, 0, size);
      indices = new_indices;
    }
  }
  
  void addIndex(int index)
  {
    if(indices.length == size)
      ensureCapacity(size + 1);
    indices[size++] = index;
  }
  
  void copyFrom(PointIndices other)
  {
    ensureCapacity(other.size);
    System.arraycopy(other.indices, 0, indices, 0, other.size);
    size = other.size;
  }

  /**
   * Both lists must be ascending, and the result is ascending with a value found in both kept
   * once: [1, 4] merged with [2, 4] gives [1, 2, 4] with size 3. Writing from the front never
   * overtakes unread own values.
   */
  void merge(PointIndices other)
  {
    int new_size = size + other.size;
    ensureCapacity(new_size);
    // move own indices behind the space needed for the other ones
    System.arraycopy(indices, 0, indices, other.size, size);
        
    int pos = 0;
    int i1 = other.size;
    int i2 = 0;

    while(i1 < new_size || i2 < other.size) {
      if(i2 < other.size && (i1 >= new_size || indices[i1] >= other.indices[i2])) {
        if(i1 < new_size && indices[i1] <= other.indices[i2]) {
          // same index in both: keep it once
          indices[pos] = indices[i1++];
          i2++;
        } else
          indices[pos] = other.indices[i2++];
      } else
        indices[pos] = indices[i1++];
      pos++;
    }

    size = pos;
  }    
}
