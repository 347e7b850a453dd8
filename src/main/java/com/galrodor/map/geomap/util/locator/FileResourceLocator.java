/*
 * Resolves resource names to files through the inherited resolveFile and builds file URLs from the
 * resolved path. Both image lookups always return null.
 */
package com.galrodor.map.geomap.util.locator;

import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.sdf.input.FileStreamFactory;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * ResourceLocator that resolves resources as files
 * 
 */
public class FileResourceLocator
    extends FileStreamFactory
    implements ResourceLocator {
  public FileResourceLocator() { super(); }
  public URL getURL(String res_name)    {
    URL url= null;
    // Any failure, including a name that resolves to no file, yields a null URL instead of an
    // exception.
    try {
      url=  new URL("file://"+getFile(res_name).
                    getPath());
    }catch (Exception e) {   }  
    return url;
  }
  public InputStream getStream(String location) throws Exception {
    return super.getStream(location);
  }
  public File getFile(String location) {
    return resolveFile(location);
  }
  
  public FileResourceLocator(String path) { super(path); }
  

  public RenderImage getImage(String res_name) throws Exception { return null; }
  public RenderImage getImage(byte[] image_data) throws Exception { return null; } 
  }
