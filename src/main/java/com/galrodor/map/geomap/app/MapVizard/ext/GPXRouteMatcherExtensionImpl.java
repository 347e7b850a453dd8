/*
 * Implements the route-matcher hooks by delegating each call to one GPXRouteMatcher created in
 * init; any call before init or after dispose reaches a null field and throws
 * NullPointerException.
 */
package com.galrodor.map.geomap.app.MapVizard.ext;

import com.galrodor.map.geomap.app.MapVizard.GPXRouteMatcher;

import java.io.File;

import org.eclipse.swt.widgets.Shell;

public class GPXRouteMatcherExtensionImpl implements GPXRouteMatcherExtension
  {
  GPXRouteMatcher route_matcher = null;

  public void init(Shell shell)
    {
    route_matcher = new GPXRouteMatcher(shell);
    }

  public void setDataset(String dataset_name)
    {
    route_matcher.setDataset(dataset_name);
    }

  public void enableDebug(boolean value)
    {
    route_matcher.enableDebug(value);
    }

  public void enableRealtime(boolean value)
    {
    route_matcher.enableRealtime(value);
    }

  public File[] matchFiles(File[] files)
    {
    // The service address is set on every call just before matching, so it replaces whatever URL
    // the matcher held before; the matched files come back from the delegate unchanged.
    route_matcher.setURL("http://routing.example/mosaic/Mosaic.matchGPX");
    return(route_matcher.matchFiles(files));
    }

  public void setModel(String model)
    {
    route_matcher.setModel(model);
    }

  public void dispose()
    {
    route_matcher.dispose();
    route_matcher = null;
    }
  }
