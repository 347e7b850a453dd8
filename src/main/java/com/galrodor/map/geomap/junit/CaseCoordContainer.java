/*
 * Writes 1000 coordinate records to test.coords with CoordContainerBuilder and finishes the file
 * before CoordContainer reopens it. It then asks the container to fill a Hashtable keyed by
 * 500..599 and prints each key with its resulting value.
 */
package com.galrodor.map.geomap.junit;

import com.galrodor.map.geomap.feature.osm.CoordContainer;
import com.galrodor.map.geomap.feature.osm.CoordContainerBuilder;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import junit.framework.TestCase;

public class CaseCoordContainer extends TestCase {

    String filename = "test.coords";
    
    public void testCoordContainer() throws IOException {
        
        CoordContainerBuilder ccb = new CoordContainerBuilder(this.filename);
        for (int i = 0; i < 1000; i++) {
            // All three values equal i * 3, e.g. 1500 for i = 500, so printed values are easy to
            // check.
            ccb.addCoords(i * 3, i * 3, i * 3);
        }
        
        ccb.finish(); 

        
        CoordContainer cc = new CoordContainer(this.filename);

        Hashtable ids = new Hashtable();
        
        for (int i = 500; i < 600; i++) {
            Integer key = new Integer(i);
            ids.put(key, key);
        }
        
        cc.getCoords(ids);
        
        // Hashtable enumeration order is unspecified, so keys print in no particular order.
        for (Enumeration e = ids.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            System.out.println(key.toString() + " -> " + ids.get(key));
        }
        
    }
    
}
