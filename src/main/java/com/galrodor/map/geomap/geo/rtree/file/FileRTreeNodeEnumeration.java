/*
 * Walks the tree depth-first for one query, with inner nodes still to expand and matched leaf
 * entries on one stack. nextLong pops until it finds an entry and returns its value. A popped node
 * instead has its passing entries or children pushed and is then handed back to the cache. The end
 * is signalled by Long.MIN_VALUE.
 */
package com.galrodor.map.geomap.geo.rtree.file;

import com.galrodor.map.geomap.geo.rtree.Rectangle;
import com.galrodor.map.geomap.geo.rtree.SpatialEnumerationLong;

import java.util.Stack;

class FileRTreeNodeEnumeration extends Stack implements SpatialEnumerationLong {
    
    private static final long serialVersionUID = 1L;
    FileRTree rtree = null;
    /**
     * Query boxes as groups of min x, min y, max x, max y; the empty default means no box filter.
     */
    int[] bounds = new int[0];
    int min_width = 0;
    int min_height = 0;
    
    
    public FileRTreeNodeEnumeration(FileRTree rtree) {
        this.rtree = rtree;
        push ( rtree.root );
    }
    
    public FileRTreeNodeEnumeration(int[] bounds, FileRTree rtree) {
        this.bounds     = bounds;
        this.min_width  = 0;
        this.min_height = 0;
        this.rtree     = rtree;
        push ( rtree.root );
    }
    
    public FileRTreeNodeEnumeration(int[] bounds, int min_width, int min_height, FileRTree rtree) {
        this.bounds     = bounds;
        this.min_width  = min_width;
        this.min_height = min_height;
        this.rtree     = rtree;
        push ( rtree.root );
    }
    
    public long nextLong(Rectangle rect) {

        while (!isEmpty()) {
            
            // retrieve entry
            Object obj = pop();
            if ( obj instanceof FileRTreeNodeEntry ) {
                
                FileRTreeNodeEntry entry = (FileRTreeNodeEntry) obj;
                
                if (rect != null) {
                    rect.min_x = entry.min_x;
                    rect.min_y = entry.min_y;
                    rect.max_x = entry.max_x;
                    rect.max_y = entry.max_y;
                }
                
                return entry.data;
            }
            
            FileRTreeNode node = (FileRTreeNode) obj;
            for (int i=0; i<node.entry_num; i++) {

                // check if node is in bounds
                FileRTreeNodeEntry entry = node.entries[i];
                // Stops at the first box the entry touches, so j reaches bounds.length only when
                // the entry misses all of them. Shared edges count as touching, because only
                // strict comparisons reject.
                int j=0;
                while (j < bounds.length) {
                    if ((bounds[j]   > entry.max_x) ||
                        (bounds[j+1] > entry.max_y) ||
                        (bounds[j+2] < entry.min_x) ||
                        (bounds[j+3] < entry.min_y)) j += 4; else break;
                }

                // An entry is skipped when boxes are given and it touches none, or when both its
                // width and its height fall below the minimum.
                if ( (bounds.length > 0 && j >= bounds.length) // node is not in bounds
                    || ((entry.max_x - entry.min_x < min_width)      // node is too small
                        &&  (entry.max_y - entry.min_y < min_height))) continue;
                
                if (node.is_final)  push  ( entry );
                else                push  ( rtree.cache.getNode(entry.data) );
            }
            // The expanded node goes back to the cache unmodified. The children just pushed stay
            // borrowed from the cache until they are popped.
            rtree.cache.releaseNode(node);
        }
        return Long.MIN_VALUE;
    }
}
