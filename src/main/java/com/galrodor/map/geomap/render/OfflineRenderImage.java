/*
 * Render image that also exposes the engine used to draw into it.
 */
package com.galrodor.map.geomap.render;

public interface OfflineRenderImage extends RenderImage {
	RenderEngine getRenderEngine();
}
