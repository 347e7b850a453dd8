/*
 * Extends the tree enumeration so each matching item's value is used as a byte offset into the
 * tree's own file, where a length int is followed by that many bytes. nextDataBuffer reads that
 * record into the given buffer and returns its offset, or -1 at the end or when reading fails.
 */
package com.galrodor.map.geomap.geo.rtree.file;

import com.galrodor.map.geomap.geo.rtree.Rectangle;
import com.galrodor.map.geomap.geo.rtree.SpatialEnumerationDataBuffer;
import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.FileTools;

import java.io.IOException;

class RAFileNodeEnumerationDataBuffer extends FileRTreeNodeEnumeration implements SpatialEnumerationDataBuffer {
    
    private static final long serialVersionUID = 1L;
    
    public RAFileNodeEnumerationDataBuffer(SpatialIndexDataBufferFile rtree) {
        super (rtree);
    }
    
    public RAFileNodeEnumerationDataBuffer(int[] bounds, SpatialIndexDataBufferFile rtree) {
        super (bounds, rtree);
    }
    
    public RAFileNodeEnumerationDataBuffer(int[] bounds, int min_width, int min_height, SpatialIndexDataBufferFile rtree) {
        super (bounds, min_width, min_height, rtree);
    }
    
    public long nextDataBuffer(DataBuffer buffer, Rectangle rect) {
        try {
            
            long pos = nextLong(rect);
            if ( pos == Long.MIN_VALUE ) return -1;
            
            // read data
            rtree.rafile.seek(pos);
            
            // read sub buffer
            int size = rtree.rafile.readInt();
            // The buffer receives exactly the stored number of bytes.
            FileTools.readFromFile(buffer, rtree.rafile, size);
            
            return pos;
            
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }
}
