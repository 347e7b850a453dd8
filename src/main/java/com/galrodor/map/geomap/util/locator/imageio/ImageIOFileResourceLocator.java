/*
 * Decodes images with javax.imageio and wraps each decoded AWT image in an AWTRenderImage, taking
 * its input either from an in-memory byte array or from a location resolved to a file.
 */
package com.galrodor.map.geomap.util.locator.imageio;

import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.util.locator.FileResourceLocator;
import com.galrodor.map.geomap.util.locator.awt.AWTRenderImage;

import java.awt.Image;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

public class ImageIOFileResourceLocator extends FileResourceLocator
{
	public ImageIOFileResourceLocator()
	{
		super();
	}
	
	public ImageIOFileResourceLocator(String path)
	{
		super(path);
	}

	public RenderImage getImage(byte[] image_data) throws Exception
	{
		ByteArrayInputStream in=new ByteArrayInputStream(image_data);
		Image image=ImageIO.read(in);
		return(new AWTRenderImage(image));
	}

	public RenderImage getImage(String location) throws Exception
	{
		// The location is first turned into a File by the inherited FileResourceLocator lookup;
		// read errors propagate to the caller as exceptions.
		Image image=ImageIO.read(getFile(location));
		return(new AWTRenderImage(image));
	}
}
