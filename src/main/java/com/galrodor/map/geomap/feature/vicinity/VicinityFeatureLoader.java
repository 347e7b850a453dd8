/*
 * Declares loading of named features near a place given by a VicinityMeasure.
 */
package com.galrodor.map.geomap.feature.vicinity;

public interface VicinityFeatureLoader
{
	public VicinityFeatureEnumeration loadFeaturesInVicinity(String features[],
										VicinityMeasure measure);

	public void enableVicinity(boolean enable);
}
