/*
 * Adapts URLStreamFactory to ResourceLocator. Streams come from the factory, and URLs come from
 * its resolveURL against the optional base URL given at construction.
 */
package com.galrodor.map.geomap.util.locator;

import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.sdf.input.URLStreamFactory;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

public class URLResourceLocator extends	URLStreamFactory implements ResourceLocator
{
	public URLResourceLocator()
	{
		super();
	}

	public URLResourceLocator(String base_url)
	{
		super(base_url);
	}

	public InputStream getStream(String location) throws Exception
	{
		return super.getStream(location);
	}

	/**
	 * A URL location has no local file, and images need a subclass such as AWTURLResourceLocator,
	 * so this method and both getImage methods return null.
	 */
	public File getFile(String location)
	{
		return null;
	}

	public URL getURL(String location)
	{
		return resolveURL(location);
	}

	public RenderImage getImage(String location) throws Exception
	{
		return null;
	}

	public RenderImage getImage(byte[] image_data) throws Exception
	{
		return null;
	}
}
