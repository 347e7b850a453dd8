package com.galrodor.map.geomap.terrain;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 *	The HTTP-specific part of the tiled elevation representation,
 *	using the AWT ImageIO library for image decompression.
 */
public class MosaicElevationHttpAWT extends MosaicElevationHttp
{
	// Constructors
	public MosaicElevationHttpAWT()
	{
	}


	@Override
	protected short[] loadElevationData(long index)
		throws Exception
	{
		BufferedImage img = null;
		try
		{
			// The tile URL is the base url followed directly by the decimal index.
			img = ImageIO.read(new URL(url + index));
		}
		catch (Exception ex)
		{
			throw new Exception("could not load image from url " + url, ex);
		}
		if (img == null)
			throw new Exception("could not decode image from url " + url);
		// The cast needs the image to be backed by 16-bit unsigned samples; any other buffer type
		// throws ClassCastException.
		DataBufferUShort dbus = (DataBufferUShort)img.getData().getDataBuffer();
		return dbus.getData();
	}
}
