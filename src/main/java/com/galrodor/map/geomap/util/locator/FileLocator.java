package com.galrodor.map.geomap.util.locator;

import java.io.File;

/**
 * Interface for objects that find files on the file system
 * 
 */
public interface FileLocator {
  /**
   * Implementations here return null when the resource is not available as a file.
   */
  public File getFile(String res_name);
  }
