/*
 * Contract for map encoders: they are configured through setParameter, report the content type
 * they produce, and write a street map layer to a stream.
 */
package com.galrodor.map.geomap.gui.awt.raster;

import com.galrodor.map.geomap.layout.street.StreetMapRenderable;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

public interface MapWriterInterface
{
	public abstract void writeImage(OutputStream out, StreetMapRenderable street_layer) throws IOException,IllegalArgumentException;
	public abstract String getMimeType();
	public abstract void setParameter(Hashtable params) throws IllegalArgumentException;
}
