/*
 * Orders IndexPair objects by index1 and then by index2, both ascending, so (1,9) comes before
 * (2,0) and (2,3) before (2,5).
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.map.geomap.util.buffer.ObjectComparator;

public class IndexPairComparator implements ObjectComparator {
    public int compare(Object o1, Object o2) {
        IndexPair pair1 = (IndexPair) o1,
                  pair2 = (IndexPair) o2;

        return pair1.index1 < pair2.index1 ? -1 :
               pair1.index1 > pair2.index1 ? 1 :
               pair1.index2 < pair2.index2 ? -1 :
               pair1.index2 > pair2.index2 ? 1 : 0;
    }
}
