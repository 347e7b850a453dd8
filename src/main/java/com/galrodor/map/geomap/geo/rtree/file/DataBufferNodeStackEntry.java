package com.galrodor.map.geomap.geo.rtree.file;

/**
 * Bounds of a stack entry, a flag telling item data from node data, and a data pointer.
 */
class DataBufferNodeStackEntry {
    // values
    int min_x;
    int min_y;
    int max_x;
    int max_y;
    
    // type: node data or item data
    boolean is_item = false;
    
    // data pointer
    int value = -1;
}
