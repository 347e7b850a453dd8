package com.galrodor.map.geomap.util.locator.zip;

import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.util.locator.ResourceLocator;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * A ResourceLocator that handles .gz ending files transparently
 */
public class ZipResourceLocator implements ResourceLocator
{
	ResourceLocator	base_locator=null;

	/**
	 * constructur
	 *
	 * @param base_locator the actual locator
	 */
	public ZipResourceLocator(ResourceLocator base_locator)
	{
		this.base_locator=base_locator;
	}

	/**
	 * create a render image from the given byte array
	 *
	 * @param image_data the byte array of the image
	 * @return the render image
	 * @exception Exception Thrown if any error occures
	 * @see ResourceLocator
	 */
	public RenderImage getImage(byte[] image_data) throws Exception
	{
		return(base_locator.getImage(image_data));
	}

	/**
	 * create a render image from the given location
	 * @param location the location information
	 * @return the render image
	 * @exception Exception Thrown if any error occures
	 * @see ResourceLocator
	 */
	public RenderImage getImage(String location) throws Exception
	{
		// Images, files and URLs are passed through unchanged; only getStream decompresses.
		return(base_locator.getImage(location));
	}

	/**
	 * load a stream for reading from the given location
	 * @param location the location information
	 * @return the stream
	 * @exception Exception Thrown if any error occures
	 * @see ResourceLocator
	 */
	public InputStream getStream(String location) throws Exception
	{
		InputStream		result;
		
		result=base_locator.getStream(location);
		
		// Only locations ending in exactly ".gz" (case-sensitive) are decompressed, and a null
		// base stream stays null. GZIPInputStream reads the gzip header in its constructor, so a
		// ".gz" location holding other data fails here with an IOException.
		return(result==null						?		null:
				location.endsWith(".gz")		?		new GZIPInputStream(result):
														result);
	}

	/**
	 * load the file with the given location
	 * @param location the location information
	 * @return the file
	 * @see ResourceLocator
	 */
	public File getFile(String location)
	{
		return(base_locator.getFile(location));
	}

	/**
	 * generate a URL from the given location
	 * @param location the location information
	 * @return the URL
	 * @see ResourceLocator
	 */
	public URL getURL(String location)
	{
		return(base_locator.getURL(location));
	}
	
	/**
	 * generate a String representation of the locator
	 */
	public String toString()
	{
		// base_locator must not be null here.
		return(getClass().getName()+"("+base_locator.toString()+")");
	}
}
