/*
 * Enumeration contract whose nextElement returns a primitive int instead of an object.
 */
package com.galrodor.map.geomap.util.table;

public interface IntEnumeration {

	boolean hasMoreElements();

	int nextElement();
}
