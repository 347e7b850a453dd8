package com.galrodor.map.geomap.util.locator;

import com.galrodor.map.geomap.render.RenderImage;

/**
 * interface for accessing images from a native or byte data dependant source
 * 
 */
public interface ImageLocator { 
  /**
   * Implementations here return null when they cannot supply the image.
   */
  public RenderImage getImage(String res_name) throws Exception;
  public RenderImage getImage(byte[] image_data) throws Exception;
  }
