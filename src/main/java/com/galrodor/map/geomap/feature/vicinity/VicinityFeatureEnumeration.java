/*
 * Declares a pull-style enumeration of features, returned one per nextFeature call.
 */
package com.galrodor.map.geomap.feature.vicinity;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.util.holder.DoubleHolder;

public interface VicinityFeatureEnumeration
{
	public Feature nextFeature(DoubleHolder measure);
}
