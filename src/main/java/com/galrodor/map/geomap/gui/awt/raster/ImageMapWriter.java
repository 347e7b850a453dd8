/*
 * Paints a street map layer into an in-memory BufferedImage sized by the layer's target bounding
 * box, then hands the image to the abstract writeImage(OutputStream, BufferedImage) for encoding.
 * setParameter has to run before writing, because it picks the pixel type; while color_mode is
 * still 0 (TYPE_CUSTOM), the BufferedImage constructor throws IllegalArgumentException. Any
 * failure during encoding is printed and rethrown as IllegalArgumentException.
 */
package com.galrodor.map.geomap.gui.awt.raster;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics2D;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

public abstract class ImageMapWriter
implements MapWriterInterface
{
	protected static final String COLOR_MODE_PARAM = "colorMode";

	/**
	 * BufferedImage type constant, set by setParameter to either TYPE_4BYTE_ABGR or
	 * TYPE_BYTE_INDEXED.
	 */
	protected int color_mode = 0;
	
	@Override
	public void writeImage(OutputStream out, StreetMapRenderable street_layer) throws IllegalArgumentException 
	{
		DrawPointTransformation transform = street_layer.getTransformation();
		// The bounding box extents are truncated to int, so a dx of 640.7 gives an image 640
		// pixels wide.
		int map_width = (int) transform.getTargetBoundingBox().dx;
		int map_height = (int) transform.getTargetBoundingBox().dy;
		Debug.output("ImageMapWriter: create buffered image with mode "+color_mode);
		BufferedImage map_image = new BufferedImage(map_width, map_height, color_mode);
		if (map_image == null) throw new IllegalArgumentException("could not create buffered image with mode "+color_mode);
		Graphics map_graphics = map_image.getGraphics();
		
		Debug.output("ImageMapWriter: start painting (color mode="+color_mode+")");
		// RenderEngineGraphics2D initialises its fields after the super constructor, so the graphics
		// are set once it is built
		RenderEngineGraphics engine = new RenderEngineGraphics2D();
		// The engine draws into the image's own Graphics at the same pixel size as the image.
		engine.setGraphics(map_graphics,map_width,map_height);
		street_layer.performRendering(render_context, engine);
		Debug.output("ImageMapWriter: painting done");
		
		// Encoding errors are printed and passed on to the caller as an IllegalArgumentException.
		try
		{
			writeImage(out,map_image);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new IllegalArgumentException("could not write image: "+e.getMessage(), e);
		}
	}
	/**
	 * One render context per writer, reused by every performRendering call.
	 */
	RenderContext render_context = new RenderContext();

	public void setParameter(Hashtable params) throws IllegalArgumentException
	{
		// The mode is reset on each call, so a later call without "colorMode" falls back to ABGR;
		// the check ignores case, so "Indexed" also selects TYPE_BYTE_INDEXED.
		color_mode = BufferedImage.TYPE_4BYTE_ABGR;
		String colorModeParam = (String)params.get(COLOR_MODE_PARAM);
		if((colorModeParam!=null) && (colorModeParam.equalsIgnoreCase("indexed"))) color_mode = BufferedImage.TYPE_BYTE_INDEXED;
	 }
	
	/**
	 * Encodes the finished image; any exception thrown here is wrapped by the caller above.
	 */
	abstract public void writeImage(OutputStream out, BufferedImage image) throws IOException,IllegalArgumentException;
}
