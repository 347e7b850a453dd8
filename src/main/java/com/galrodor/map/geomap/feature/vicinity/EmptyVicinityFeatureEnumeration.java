/*
 * Vicinity enumeration that holds no features: nextFeature ignores the holder and returns null on
 * every call, and the shared INSTANCE can be reused wherever an empty result is needed.
 */
package com.galrodor.map.geomap.feature.vicinity;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.util.holder.DoubleHolder;

public class EmptyVicinityFeatureEnumeration implements VicinityFeatureEnumeration
{
	// -----------------------------------------------------------------------------------------
	// STATIC INSTANCE
	
	static public final EmptyVicinityFeatureEnumeration INSTANCE = new EmptyVicinityFeatureEnumeration();
		
	// --------------------------------------------------------------------------------------
	// ENUMERATION

	public Feature nextFeature(DoubleHolder measure)
	{
		return null;
	}
}
