/*
 * A shared enumeration that never yields a name and leaves the Name untouched.
 */
package com.galrodor.map.geomap.feature.names;

public class EmptyNameEnumeration implements NameEnumeration
{
	public static final EmptyNameEnumeration INSTANCE = new EmptyNameEnumeration();

	public boolean nextName(Name name)
	{
		return false;
	}
}
