/*
 * Lets a street map layer receive the feature database it reads from.
 */
package com.galrodor.map.geomap.layout.street;

import com.galrodor.map.geomap.feature.FeatureDatabase;

public interface StreetMapLayerDatabase
{
    void setFeatureDatabase(FeatureDatabase database);
}
