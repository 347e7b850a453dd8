/*
 * A double-precision point that also records its feature and a parent line shape, both null until
 * set.
 */
package com.galrodor.map.geomap.feature.gpx;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.geo.DoublePoint;

class GPXPoint extends DoublePoint {

    Feature feature = null;
    GPXFeatureLoader.GPXLineShape parent = null;
    
    public GPXPoint() {
	super();
    }

    public GPXPoint(double x, double y, Feature feature) {
	super.x = x;
	super.y = y;
	this.feature = feature;
    }

}
