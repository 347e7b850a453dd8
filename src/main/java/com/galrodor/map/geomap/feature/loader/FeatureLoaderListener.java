package com.galrodor.map.geomap.feature.loader;

/**
* Listener receiving activity events from
* loader instances.
*/

public interface FeatureLoaderListener {

    /**
    * This method is called whenever an event has
    * been send by a loader.
    */

    public void handleFeatureLoaderEvent(FeatureLoaderEvent event);

} // FeatureLoaderListener
