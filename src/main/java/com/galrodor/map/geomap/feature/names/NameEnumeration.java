/*
 * Yields names into a caller-supplied Name; a false result means no name was produced.
 */
package com.galrodor.map.geomap.feature.names;

public interface NameEnumeration
{
	public boolean nextName(Name n);
}
