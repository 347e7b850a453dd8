package com.galrodor.map.geomap.feature;

/**
 * Listener for feature database events.
 */

public interface FeatureDatabaseListener {
    /**
     * Implementations must check event.type to know which optional event fields are set.
     */
    public void handleFeatureDatabaseEvent(FeatureDatabaseEvent event);
}
