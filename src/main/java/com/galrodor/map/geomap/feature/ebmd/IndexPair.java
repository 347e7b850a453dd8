/*
 * Pair of ints used as a hash key: two pairs are equal when both fields match, and the hash is
 * their XOR, so (1,2) and (2,1) share hash 3 but stay unequal.
 */
package com.galrodor.map.geomap.feature.ebmd;

public class IndexPair {
    public int index1 = 0,
               index2 = 0;

    public IndexPair() {}
    public IndexPair(int type, int index) {
        index1 = type;
        index2 = index;
    }
    public int hashCode() {
        return index1 ^ index2;
    }
    public boolean equals(Object obj) {
        IndexPair other = (IndexPair) obj;

        return (other.index1 == index1) && (other.index2 == index2);
    }
    public String toString() {
        return "(" + index1 + "," + index2 + ") " + super.toString();
    }
}
