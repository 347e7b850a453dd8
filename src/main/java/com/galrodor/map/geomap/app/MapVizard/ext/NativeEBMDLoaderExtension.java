/*
 * Declares a hook that supplies a feature loader for native EBMD data read through a
 * StreamLocator.
 */
package com.galrodor.map.geomap.app.MapVizard.ext;

import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.util.locator.StreamLocator;

public interface NativeEBMDLoaderExtension
  {
  public FeatureLoader getNativeEBMDLoader(StreamLocator sl);
  }
