/*
 * Gives queries over a tree stored inside a larger, already open file, starting at root_pos. It
 * keeps only the file, a shared buffer and the root offset. Each getDataBuffers call returns a new
 * ROFileRTreeEnumeration over this object, with an optional query box and optional minimum item
 * width and height.
 */
package com.galrodor.map.geomap.geo.rtree.file;

import com.galrodor.map.geomap.geo.rtree.SpatialEnumerationDataBuffer;
import com.galrodor.map.geomap.util.DataBuffer;

import java.io.RandomAccessFile;

// access a static rtree in a big gis file
public abstract class ROFileRTree {
    
    RandomAccessFile file = null;
    DataBuffer buffer     = new DataBuffer();
    int root_pos          = 0;
    
    
    public ROFileRTree(RandomAccessFile file, int root_pos) {
        super();
        this.file     = file;
        this.root_pos = root_pos;
    }
    
    public SpatialEnumerationDataBuffer getDataBuffers() {
        return new ROFileRTreeEnumeration (this);
    }
    
    public SpatialEnumerationDataBuffer getDataBuffers(int xmin, int ymin, int xmax, int ymax) {
        return new ROFileRTreeEnumeration (xmin, ymin, xmax, ymax, this);
    }
    
    public SpatialEnumerationDataBuffer getDataBuffers(int xmin, int ymin, int xmax, int ymax, int min_width, int min_height) {
        return new ROFileRTreeEnumeration (xmin, ymin, xmax, ymax, min_width, min_height, this);
    }
}
