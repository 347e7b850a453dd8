/*
 * A feature that carries a version number, which stays -1 until one is assigned.
 */
package com.galrodor.map.geomap.feature.http;

import com.galrodor.map.geomap.feature.Feature;

class VersionedFeature extends Feature {

    int version = -1;

    public VersionedFeature() {
    }

}
