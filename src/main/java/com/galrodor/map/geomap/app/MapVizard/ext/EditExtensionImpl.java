/*
 * Implements the editing hooks by forwarding each call to one GeoMapToolBar, which init creates on
 * the given shell and dispose releases.
 */
package com.galrodor.map.geomap.app.MapVizard.ext;

import com.galrodor.map.geomap.app.MapVizard.GeoMapToolBar;
import com.galrodor.map.geomap.app.MapVizard.MapPanel;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

public class EditExtensionImpl implements EditExtension
  {
  /**
   * Null until init and null again after dispose; every other method dereferences it, so calling
   * them outside that window throws NullPointerException.
   */
  GeoMapToolBar toolbar = null;

  public void init(Shell shell)
    {
    toolbar = new GeoMapToolBar(shell);
    }

  public void setMapPanel(MapPanel map_panel)
    {
    toolbar.setMapPanel(map_panel);
    }

  public ToolBar getToolbar()
    {
    return(toolbar.getSWTToolBar());
    }

  public void initTheme()
    {
    toolbar.initTheme();
    }

  public void saveAll()
    {
    toolbar.save();
    }

  public void dispose()
    {
    toolbar.dispose();
    toolbar = null;
    }
  }
