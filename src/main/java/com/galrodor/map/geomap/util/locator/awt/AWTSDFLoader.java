/*
 * Supplies the AWT locators: the classpath and file locators as defaults, plus a locator chosen by
 * path prefix.
 */
package com.galrodor.map.geomap.util.locator.awt;

import com.galrodor.map.geomap.util.locator.SDFLoader;
import com.galrodor.map.geomap.util.locator.StreamLocator;

public class AWTSDFLoader extends SDFLoader
{
	public void appendDefaultResourceLocators()
	{
		default_locators.append(new AWTClasspathResourceLocator());
		default_locators.append(new AWTFileResourceLocator());
	}

	protected StreamLocator createResourceLocator(String path)
	{
		// A "file:" prefix gets the URL locator, and "http:" gets the HTTP locator with the
		// inherited referer. Anything else, such as "maps/a.cfg", gets the file locator.
		return	path.startsWith("file:") ?
					new AWTURLResourceLocator(path) :
					(path.startsWith("http:") ?
						new AWTHttpResourceLocator(path, referer) :
						new AWTFileResourceLocator(path));
	}
}
