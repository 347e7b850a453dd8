/*
 * Skin frame drawn from a single image whose non-transparent pixels form its clickable shape.
 * setSkinImage waits for the image to load, sizes the component to it and caches its pixel array.
 * contains then tests the alpha byte of the pixel under the point.
 */
package com.galrodor.map.geomap.gui.awt.skin;

import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics;
import com.galrodor.map.geomap.util.locator.ImageLocator;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Graphics;

public class ImageSkinFrame
extends SkinFrame
{
	private static final long serialVersionUID = -9095124002863577684L;
	RenderImage skin_image = null;
	Dimension image_size = new Dimension();
	int[] pixels;

	public ImageSkinFrame()
	{
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}

	public void init(SDFNode props, StreamLocator locator)
	throws Exception
	{
		// The locator must be an ImageLocator, and the image path is read from the "image" key.
		setSkinImage(((ImageLocator)locator).getImage(props.getString("image")));
	}

	public void setSkinImage(RenderImage image) throws Exception
	{
		if (image == null)
		{
			skin_image = null;
			// With no image the size becomes 0x0, and contains returns false everywhere.
			image_size = new Dimension();
		}
		else
		{
			skin_image = image;
			// Loading is awaited so that width, height and the pixel array are valid when they are
			// read.
			skin_image.waitForLoaded();
			image_size = new Dimension(image.getWidth(),image.getHeight());
			pixels = skin_image.getPixels();
		}
		setSize(image_size);
	}

	public void paint(RenderEngine engine)
	{
		if (skin_image != null)
		{
			engine.renderImage(skin_image,0,0);
		}
	}

	public void paint(Graphics g)
	{
		paint(new RenderEngineGraphics(g,getWidth(),getHeight()));
	}

	public void update(Graphics g)
	{
		paint(g);
	}

	public Dimension getPreferredSize()
	{
		return image_size;
	}

	public boolean contains(int x, int y)
	{
		boolean result;
		if (skin_image == null)
			result = false;
		else if (! super.contains(x,y))
			result = false;
		else if ((x < 0) || (x >= image_size.width) || (y < 0) || (y >= image_size.height))
			result = false;
		else
		{
			// only pixels with a non-zero alpha value belong to the frame
			int color = pixels[y*image_size.width+x];
			// Pixels are stored row by row with the image width as stride, so point (3,2) in a
			// 10-pixel-wide image reads index 23; the alpha value sits in the top byte.
			result = ((color & 0xff000000) != 0);
		}
		return result;
	}
}
