/*
 * Adds AWT image loading to the classpath locator. A location resolves to a URL through the
 * inherited lookup, giving null when it is not found, and raw bytes are decoded directly.
 */
package com.galrodor.map.geomap.util.locator.awt;

import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.util.locator.ClasspathResourceLocator;

import java.net.URL;

public class AWTClasspathResourceLocator extends ClasspathResourceLocator
{
	public RenderImage getImage(String location) throws Exception
	{
		URL url = getURL(location);

		return (url == null) ?
					null :
					new AWTRenderImage(url);
	}

	public RenderImage getImage(byte[] image_data) throws Exception
	{
		return new AWTRenderImage(image_data);
	}
}
