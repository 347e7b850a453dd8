package com.galrodor.map.geomap.util;

/**
 * Told when resources that were requested for loading (for example image data) are available.
 */
public interface ResourcesLoadedListener
{
	void resourcesLoaded();
}
