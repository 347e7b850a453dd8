/*
 * When run, asks the feature database's routing feature loader to reset its locations, and does
 * nothing if there is no loader.
 */
package com.galrodor.map.geomap.gui;

import com.galrodor.map.geomap.feature.navigation.NavigationFeatureLoader;

class ResetLocationsRunnable implements Runnable {
    private MapComponent mapComponent;

    public ResetLocationsRunnable(MapComponent mapComponent) {
            this.mapComponent = mapComponent;
    }

    public void run() {
            NavigationFeatureLoader loader = mapComponent.getFeatureDatabase().getRoutingFeatureLoader();
            if (loader != null) {
                    loader.resetLocations();
            }
    }
}
