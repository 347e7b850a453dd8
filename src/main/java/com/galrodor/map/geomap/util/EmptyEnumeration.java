package com.galrodor.map.geomap.util;

/**
 * The shared instance of {@link com.galrodor.sdf.util.EmptyEnumeration}: no elements, and
 * nextElement returns null instead of throwing.
 */
public class EmptyEnumeration extends com.galrodor.sdf.util.EmptyEnumeration
{
	public static final EmptyEnumeration INSTANCE = new EmptyEnumeration();
}
