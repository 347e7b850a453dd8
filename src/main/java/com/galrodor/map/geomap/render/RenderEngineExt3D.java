/*
 * Declares switching the render target between a front view and the map, and setting a z level.
 */
package com.galrodor.map.geomap.render;

public interface RenderEngineExt3D {
	public abstract void setRenderTargetFront(double z_angle, double yCenter, double dist, double pitch);
	public abstract void setRenderTargetMap();
	public abstract void setZLevel(double z_level);
}
