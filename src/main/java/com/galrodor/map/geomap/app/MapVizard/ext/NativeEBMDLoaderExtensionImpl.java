/*
 * Hands out one cached EBMDNativeGuidanceFeatureLoader, building a new one only when none exists
 * yet or the cached one has been disposed.
 */
package com.galrodor.map.geomap.app.MapVizard.ext;

import com.galrodor.map.geomap.feature.ebmd.EBMDNativeGuidanceFeatureLoader;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

public class NativeEBMDLoaderExtensionImpl implements NativeEBMDLoaderExtension
  {
  private EBMDNativeGuidanceFeatureLoader loader=null;
  public NativeEBMDLoaderExtensionImpl()
    {
    }

  public FeatureLoader getNativeEBMDLoader(StreamLocator sl)
    {
    // The locator is used only when a loader is built; while the cached loader stays live, later
    // calls return it even if they pass a different locator.
    if (loader==null || loader.isDisposed())
      {
      loader=new EBMDNativeGuidanceFeatureLoader(5*1024*1024);
      try
        {
        SDFNode sdf=new SDFNode();
        loader.init(sdf,sl);
        } catch (Exception e)
        {
        e.printStackTrace();
        // On any init failure the stack trace is printed and null is returned, so the next call
        // tries to build a loader again.
        loader=null;
        }
      }
    return(loader);
    }
  }
