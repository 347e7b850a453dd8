/*
 * Holds one record's numeric type and its text after the type.
 */
package com.galrodor.map.geomap.feature.gdf;

public class StringRecord {

	public int type = 0;
	public String value = null;
}
