/*
 * Declares the hooks for an optional GPX route matcher: create it on a shell, set the dataset,
 * model, debug and realtime modes, match files and dispose it.
 */
package com.galrodor.map.geomap.app.MapVizard.ext;

import java.io.File;

import org.eclipse.swt.widgets.Shell;

public interface GPXRouteMatcherExtension
  {
  public void init(Shell shell);
  public void setDataset(String dataset_name);
  public void enableDebug(boolean value);
  public void enableRealtime(boolean value);
  public File[] matchFiles(File[] files);
  public void dispose();
  public void setModel(String model);
  }
