/*
 * Enumeration contract whose nextElement returns a primitive long, as the key enumerators use.
 */
package com.galrodor.map.geomap.util.table;

public interface LongEnumeration {

	boolean hasMoreElements();

	long nextElement();

}
