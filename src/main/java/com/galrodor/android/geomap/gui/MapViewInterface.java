/*
 * Contract for Android map views: render engine access, pause and resume, the linked map
 * component, input toggles, scaling points by screen density, and repaint requests.
 */
package com.galrodor.android.geomap.gui;

import com.galrodor.android.geomap.MapComponentAndroid;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.render.RenderEngine;

public interface MapViewInterface {
	public RenderEngine getRenderEngine();
	
	public void pause();
	public void resume();
	
	public void setMapComponent(MapComponentAndroid mapComponent);

	public MapComponentAndroid getMapComponent();
	public void enableNavigationKeys(boolean value);
	public void enableTouchEvents(boolean value);

	public void removeDensity(DoublePoint p);
	public void addDensity(DoublePoint p);
	public double getDensity();
	
	public void requestRepaint();
}
