package com.galrodor.map.geomap.geo.rtree.file;

import com.galrodor.map.geomap.geo.rtree.Rectangle;

/**
 * Class representing an entry in a node.
 * It extends Rectangle by adding a pointer to an object or subnode
 */
class FileRTreeNodeEntry extends Rectangle {
    
    /** point to the object */
    long data;
    
}
