package com.galrodor.map.geomap.util.locator.awt;

import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.util.locator.HttpResourceLocator;

public class AWTHttpResourceLocator extends HttpResourceLocator
{
	public AWTHttpResourceLocator()
	{
		super();
	}
		
	public AWTHttpResourceLocator(String argBasePath)
	{
		super(argBasePath);
	}

  /**
	argBasePath: 			Die url für den Download
	argReferer: 			Der Eintrag für den referer
	  */
	public AWTHttpResourceLocator(String argBasePath, String argReferer)
	{
		super(argBasePath, argReferer);
	}

	/**
	location: 			Die url für den Download.
	  */
	public RenderImage getImage(String location) throws Exception
	{
		// No null check here: a null URL makes the AWTRenderImage constructor throw instead of
		// returning null.
		return new AWTRenderImage(getURL(location));
	}

	/**
	 * Images built from bytes never go through the image cache.
	 */
	public RenderImage getImage(byte[] image_data) throws Exception
	{
		return new AWTRenderImage(image_data);
	}
}
