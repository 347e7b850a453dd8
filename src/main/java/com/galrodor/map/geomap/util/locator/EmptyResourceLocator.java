/*
 * Implements ResourceLocator so that every file, URL, image and stream lookup returns null, giving
 * callers the same not-found result as any locator that finds nothing.
 */
package com.galrodor.map.geomap.util.locator;

import com.galrodor.map.geomap.render.RenderImage;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * Dummy for returning null every time.
 */
public class EmptyResourceLocator implements ResourceLocator {
  public File getFile(String res_name) { return null; }
  public URL  getURL(String res_name) { return null; }
  public RenderImage getImage(String res_name) throws Exception { return null; }
  public RenderImage getImage(byte[] image_data) throws Exception { return null; }
  public InputStream getStream(String res_name) throws Exception { return null; }
  }
