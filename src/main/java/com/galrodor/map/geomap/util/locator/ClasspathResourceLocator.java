package com.galrodor.map.geomap.util.locator;

import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.sdf.input.ClasspathStreamFactory;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * Class for accessing resources via the ClassLoader class loader<br>
 * that makes resources available under the classpath.
 * This class does not provide any image loading methods
 * 
 */
public class ClasspathResourceLocator 
    extends ClasspathStreamFactory
    implements ResourceLocator {
      
  public InputStream getStream(String location) throws Exception {
    return super.getStream(location);
    }
  
  /**
   * Image loading is not provided here. Returning null lets a combined locator try the next entry.
   */
  public RenderImage getImage(String location) throws Exception { return null; }
  public RenderImage getImage(byte[] image_data) throws Exception {
    return null;
    } 
    
  public File getFile(String location) { return null; }
  public URL getURL(String location ) {
    if ( location.startsWith("http://") )
      return null;
    else
      return getClass().getClassLoader().getResource(location);
  }

  public String toString() { return getClass().getName(); }
  }
