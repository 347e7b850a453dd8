/*
 * Carries one int type, TYPE_MODIFIED or TYPE_FINISHED_LOADING, from an elevation database to its
 * listeners.
 */
package com.galrodor.map.geomap.terrain;

public class ElevationDatabaseEvent {
	public static final int TYPE_MODIFIED = 1;
	public static final int TYPE_FINISHED_LOADING = 2;
	
	public int type = 0;
	
	public ElevationDatabaseEvent(int type) {
		this.type = type;
	}
}
