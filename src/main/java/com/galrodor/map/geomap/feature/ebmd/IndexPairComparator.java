package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.map.geomap.util.buffer.ObjectComparator;

public class IndexPairComparator implements ObjectComparator {
    public int compare(Object o1, Object o2) {
        IndexPair index1 = (IndexPair) o1,
                  index2 = (IndexPair) o2;

        // Orders by index1, then index2. Comparisons are used instead of subtraction, so extreme
        // values cannot overflow.
        return index1.index1 < index2.index1 ? -1 :
               index1.index1 > index2.index1 ? 1 :
               index1.index2 < index2.index2 ? -1 :
               index1.index2 > index2.index2 ? 1 : 0;
    }
}
