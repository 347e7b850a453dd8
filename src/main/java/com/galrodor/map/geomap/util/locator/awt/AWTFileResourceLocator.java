/*
 * Adds AWT image loading to the file locator. A location becomes a File through the inherited
 * lookup, and a null File yields a null image instead of an exception; raw bytes are decoded
 * without any file.
 */
package com.galrodor.map.geomap.util.locator.awt;

import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.util.locator.FileResourceLocator;

import java.io.File;

public class AWTFileResourceLocator extends FileResourceLocator
{
	public AWTFileResourceLocator()
	{
		super();
	}
	
	public AWTFileResourceLocator(String path)
	{
		super(path);
	}
	
	public RenderImage getImage(String location) throws Exception
	{
		File file = getFile(location);

		return (file == null) ?
					null :
					new AWTRenderImage(file);
	}

	public RenderImage getImage(byte[] image_data) throws Exception
	{
		return new AWTRenderImage(image_data);
	}
}
