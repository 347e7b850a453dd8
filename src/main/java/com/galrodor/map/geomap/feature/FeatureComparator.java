package com.galrodor.map.geomap.feature;

/**
 * A helper information for feature compare.
 */

public interface FeatureComparator {
/** returns true if first feature is less than second */
    public boolean less(Feature feature1, Feature feature2);
}
