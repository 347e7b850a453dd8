package com.galrodor.map.geomap.util.locator.awt;

import com.galrodor.map.geomap.util.locator.StreamLocator;

/**
 * Sends "http:" paths to the proxy-aware locator with the referer, and lets AWTSDFLoader choose
 * for every other path.
 */
public class ProxySDFLoader extends AWTSDFLoader
{
	protected StreamLocator createResourceLocator(String path)
	{
		return path.startsWith("http:") ? new ProxyHttpResourceLocator(path, referer) : super.createResourceLocator(path);
	}
}
