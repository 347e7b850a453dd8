package com.galrodor.map.geomap.gui;

import com.galrodor.map.geomap.feature.Feature;

/**
 * Handles an array of found features.
 */
public interface OnFeaturesListener {
    /**
     * Called with the found features.
     * @param features requested features
     */
    void onFeatures(Feature[] features);
}
