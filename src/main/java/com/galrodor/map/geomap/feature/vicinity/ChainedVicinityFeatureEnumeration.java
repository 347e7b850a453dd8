/*
 * Builds a singly linked chain of vicinity enumerations. chain() wraps the existing list in a
 * chain node unless it already is one, then puts a new node holding the added enumeration in
 * front. The newest enumeration is therefore at the head, and older ones follow through next.
 */
package com.galrodor.map.geomap.feature.vicinity;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.util.holder.DoubleHolder;

public class ChainedVicinityFeatureEnumeration implements VicinityFeatureEnumeration
{
	// ------------------------------------------------------------------------------------------
	// DECLARATIONS

	VicinityFeatureEnumeration vic_enum = null;
	/**
	 * Next older node in the chain; null marks the end.
	 */
	ChainedVicinityFeatureEnumeration next = null;

	// ------------------------------------------------------------------------------------------
	// CONSTRUCTOR

	public ChainedVicinityFeatureEnumeration(VicinityFeatureEnumeration vic_enum)
	{
		this.vic_enum = vic_enum;
	}

	// ------------------------------------------------------------------------------------------
	// CHAIN A NEW ENUM

	public static VicinityFeatureEnumeration chain(VicinityFeatureEnumeration list, VicinityFeatureEnumeration vic_enum)
	{
		// 1. has this list any enum ?
		if (list == null) return vic_enum;

		// 2. test this as chained selector
		ChainedVicinityFeatureEnumeration cfs;
		// Reusing an existing chain node avoids nesting a chain inside another node's vic_enum.
		if (list instanceof ChainedVicinityFeatureEnumeration)
			cfs = (ChainedVicinityFeatureEnumeration)list;
		else
			cfs = new ChainedVicinityFeatureEnumeration(list);

		// 3. make the new head
		ChainedVicinityFeatureEnumeration chain = new ChainedVicinityFeatureEnumeration(vic_enum);
		// Example: chain(null, a) returns a unwrapped; chain(a, b) gives b -> a; chaining c onto
		// that gives c -> b -> a.
		chain.next = cfs;
		return chain;
	}

	// ------------------------------------------------------------------------------------------
	// BROWSING NEXT FEATURE

	public Feature nextFeature(DoubleHolder measure)
	{
		return null;
	}

}
