/*
 * Loads the same theme three times through one SDFLoader, timing each load with NanoStopWatch.
 * This lets the first load be compared with repeated loads on the same loader instance.
 */
package com.galrodor.map.geomap.junit;

import com.galrodor.map.geomap.util.NanoStopWatch;
import com.galrodor.map.geomap.util.locator.SDFLoader;

import junit.framework.TestCase;

public class CaseSDFLoader extends TestCase
{
  String[] resource_dirs = 
  {
    "../GeoMapMobile/demo/shared",
  };

  String[] load_themes = 
  {
    "luxembourg.cfg",
    "luxembourg.cfg",
    "luxembourg.cfg",
  };

  long timestamp = 0;


  public void testSDFLoader() throws Exception
  {
    SDFLoader sdf_loader = new SDFLoader();
    for(int i=0; i<resource_dirs.length; i++)
      sdf_loader.appendResourcePath(resource_dirs[i]);

    for(int i=0; i<load_themes.length; i++)
    {
      NanoStopWatch.start();
      // The returned node is discarded, because only the time taken is of interest.
      sdf_loader.getSDFNode(load_themes[i]);
      NanoStopWatch.stop("load theme " + load_themes[i]);
    }
  }
}
