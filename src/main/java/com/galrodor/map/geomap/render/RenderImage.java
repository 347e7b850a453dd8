/*
 * Image contract: size, pixels as an int array, scaling, and loading that can be requested with a
 * listener or awaited.
 */
package com.galrodor.map.geomap.render;

import com.galrodor.map.geomap.util.ResourcesLoadedListener;

public interface RenderImage {
	void requestLoading(ResourcesLoadedListener notify);
	int		getWidth();
	int		getHeight();
	int[]	getPixels();
	RenderImage	getScaledImage(int width, int height);
	boolean isLoaded();
	void waitForLoaded() throws Exception;
}
