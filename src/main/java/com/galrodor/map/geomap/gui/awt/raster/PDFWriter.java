/*
 * Renders the street map layer into a PDF document through an iText-based render engine instead of
 * a raster image. The page is given the size of the layer's target bounding box. setParameter
 * keeps a shallow clone of the parameter table.
 */
package com.galrodor.map.geomap.gui.awt.raster;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.pdf.RenderEngineIText;

import java.io.OutputStream;
import java.util.Hashtable;

public class PDFWriter
implements MapWriterInterface
{
	Hashtable params;

	public void setParameter(Hashtable argParams)
		throws IllegalArgumentException
	{
		params = (Hashtable)argParams.clone();
	}

	public String getMimeType()
	{
		return "application/pdf";
	}
	RenderContext render_context = new RenderContext();
	
	public void writeImage(OutputStream out, StreetMapRenderable street_layer) throws IllegalArgumentException 
	{
		// The page is the target bounding box, taken as points.
		BoundingBox page = street_layer.getTransformation().getTargetBoundingBox();
		RenderEngineIText engine = new RenderEngineIText();
		engine.setPageFormat((float) page.dx, (float) page.dy);
		engine.setOutputStream(out);
		try
		{
			// open has to come before rendering and close after it. An exception in any of these
			// steps skips the steps that follow, and is printed and rethrown as
			// IllegalArgumentException.
			engine.open();
			street_layer.performRendering(render_context, engine);
			engine.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new IllegalArgumentException("PDF rendering failed", e);
		}
	}
}
