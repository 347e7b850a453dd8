/*
 * Single-method callback that receives a Marker through onMarker.
 */
package com.galrodor.map.geomap.gui.guidance;

public interface OnMarkerListener {
	public void onMarker(Marker marker);
}
