/*
 * Holds one nearest-feature query, its type codes, and its results in two parallel fixed-capacity
 * arrays of features and distances.
 */
package com.galrodor.map.geomap.feature.vicinity;

import com.galrodor.map.geomap.feature.Feature;

public class NearestFeatureRecord
{
	// -----------------------------------------------------------------------------------
	// DECLARATIONS

	public String typecodes[] = null;

	/**
	 * Count of leading slots in feature and distance that hold results, starting at 0.
	 */
	public int result_num = 0;
	public Feature feature[] = null;
	public double distance[] = null;

	// -----------------------------------------------------------------------------------
	// CONSTRUCTOR

	public NearestFeatureRecord(String typecodes[], int max_feature_num)
	{
		this.typecodes = typecodes;
		// Both arrays get the same capacity, so index i of each describes the same result.
		this.feature = new Feature[max_feature_num];
		this.distance = new double[max_feature_num];
	}
}
