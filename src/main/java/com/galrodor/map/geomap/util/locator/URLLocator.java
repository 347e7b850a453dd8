package com.galrodor.map.geomap.util.locator;

import java.net.URL;

/**
 * Interface for accessing resources via an URL-object
 * 
 */
public interface URLLocator {
  /**
   * Implementations here return null when the resource has no URL.
   */
  public URL getURL(String res_name);
  }
