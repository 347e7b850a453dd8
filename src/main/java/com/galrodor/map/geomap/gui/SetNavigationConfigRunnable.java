/*
 * Holds a navigation configuration until run, then passes it to the feature database's routing
 * feature loader; if that loader is null the configuration is dropped.
 */
package com.galrodor.map.geomap.gui;

import com.galrodor.map.geomap.feature.navigation.NavigationConfig;
import com.galrodor.map.geomap.feature.navigation.NavigationFeatureLoader;

class SetNavigationConfigRunnable implements Runnable {

    private MapComponent mapComponent;
    private NavigationConfig navConfig;

    public SetNavigationConfigRunnable(MapComponent mapComponent, NavigationConfig navConfig) {
            this.mapComponent = mapComponent;
            this.navConfig = navConfig;
    }

    public void run() {
            // The loader is looked up when run rather than when built, so whichever loader exists
            // at that moment gets the config.
            NavigationFeatureLoader navLoader = this.mapComponent.getFeatureDatabase().getRoutingFeatureLoader();
            if (navLoader != null) {
                    navLoader.setNavigationConfig(this.navConfig);
            }
    }
}
