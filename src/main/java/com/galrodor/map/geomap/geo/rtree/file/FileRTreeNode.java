/*
 * Holds one tree node in memory: its file offset as id, whether it is a leaf holding items or an
 * inner node whose entries hold child offsets, and up to MAX_ENTRY_NUM entries. prev, next and
 * modified serve the tree's node cache.
 */
package com.galrodor.map.geomap.geo.rtree.file;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.geo.rtree.Rectangle;

class FileRTreeNode {
    
    FileRTreeNode prev = null;
    FileRTreeNode next = null;
    boolean modified   = false;
    
    long id            = -1;
    boolean is_final   = false;
    int entry_num      = 0;
    FileRTreeNodeEntry[] entries = new FileRTreeNodeEntry [FileRTree.MAX_ENTRY_NUM];
    
    public FileRTreeNode() {
        // empty
    }
    
    public void clear() {
        entry_num = 0;
    }
    
    public boolean isFull() {
        return ( entry_num >= entries.length );
    }
    
    /**
     * Calculate bounding box of entire node.
     */
    public void getBoundingBox (Rectangle rect) {
        rect.clear ();
        for (int i=0; i<entry_num; i++) rect.enlargeRect( entries[i] );
    }

    /**
     * Add entry to node
     */
    void addEntry(FileRTreeNodeEntry entry) {
        // An overflow is reported through Debug.error and the entry is dropped, so the tree checks
        // isFull and splits before adding.
        if (entry_num >= entries.length)
            Debug.error("Cannot add child");
        else
            entries[entry_num++] = entry;
    }
    
    /**
     * Add sub node to this node
     */
    void addSubnode(FileRTreeNode subnode) {
        FileRTreeNodeEntry entry = new FileRTreeNodeEntry ();
        subnode.getBoundingBox( entry );
        entry.data = subnode.id;
        addEntry( entry );
    }
}
