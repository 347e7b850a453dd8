/*
 * Encodes an already painted BufferedImage through javax.imageio in the format named by the
 * "imageFormat" parameter, "png" by default, while the superclass paints the map and calls
 * writeImage.
 */
package com.galrodor.map.geomap.gui.awt.raster;

import com.galrodor.debug.Debug;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.imageio.ImageIO;

public class ImageIOWriter
extends ImageMapWriter
{
	String format = "png";

	@Override
	public String getMimeType()
	{
		// The MIME type is built from the format name, so "jpeg" gives "image/jpeg".
		return "image/"+format;
	}
	
	public void setParameter(Hashtable params) throws IllegalArgumentException
	{
		super.setParameter(params);
		String imageFormat = (String)params.get("imageFormat");
		if (imageFormat != null) format = imageFormat;
	}

	public void writeImage(OutputStream out, BufferedImage image) throws IOException,IllegalArgumentException
	{
		Debug.output("ImageIOWriter.writeImage(format="+format+")");
		// ImageIO.write returns false when no writer is registered for the format, and that case
		// becomes an IOException.
		if (!ImageIO.write(image, format, out))
			throw new IOException("No ImageIO writer for format "+format);
		Debug.output("ImageIOWriter.writeImage() done");
	}
}
