/*
 * Draws a marker at a screen anchor point and reports its bounds relative to that same anchor.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.render.RenderEngine;

/** 
 * Handles painting a map marker.
 * 
 */

public interface MarkerPainter 
{
	public void getBounds(RenderEngine engine, BoundingBox bb);
	public void paint(RenderEngine engine, double x, double y);
}
