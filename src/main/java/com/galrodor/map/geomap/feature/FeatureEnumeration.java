package com.galrodor.map.geomap.feature;

/**
 * Feature Enumeration
 * this is an enumeration interface for a several Feature list selected by a
 * FeatureSelector.
 *
 */
public interface FeatureEnumeration {
/**
* returns the next Feature in this enumeration
* @return next feature object in this enumeration or
*         null if there are no more features.
*/
    public Feature nextFeature();
}
