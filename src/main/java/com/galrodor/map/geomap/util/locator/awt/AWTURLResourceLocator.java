/*
 * URL locator that builds AWT images from the URL resolved against the base path, using the
 * URL-keyed image cache, or builds them straight from raw bytes.
 */
package com.galrodor.map.geomap.util.locator.awt;

import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.util.locator.URLResourceLocator;

public class AWTURLResourceLocator extends URLResourceLocator
{

	public AWTURLResourceLocator(String path)
	{
		super(path);
	}


	public RenderImage getImage(String location) throws Exception
	{
		return new AWTRenderImage(getURL(location));
	}

	public RenderImage getImage(byte[] image_data) throws Exception
	{
		return new AWTRenderImage(image_data);
	}
}
