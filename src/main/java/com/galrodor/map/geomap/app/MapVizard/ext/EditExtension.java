/*
 * Declares the hooks the map application uses for an optional editing toolbar: build it on a
 * shell, attach a map panel, apply the theme, save, expose the SWT toolbar and dispose it.
 */
package com.galrodor.map.geomap.app.MapVizard.ext;

import com.galrodor.map.geomap.app.MapVizard.MapPanel;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

public interface EditExtension
  {
  public void init(Shell shell);
  public void setMapPanel(MapPanel map_panel);
  public void initTheme();
  public void saveAll();
  public ToolBar getToolbar();
  public void dispose();
  }
