/*
 * Adds to the generic feature edit interaction a way to open the SWT properties dialog. A left
 * click on the feature already being edited opens the dialog, and every other event goes to the
 * inherited handling.
 */
package com.galrodor.map.geomap.app.MapVizard.edit;

import com.galrodor.map.geomap.app.MapVizard.MapPanel;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.gui.MouseEvent;
import com.galrodor.map.geomap.gui.edit.EditFeatureInteraction;

import org.eclipse.swt.widgets.Shell;

public class EditFeatureInteractionSWT
	extends EditFeatureInteraction
{
Shell	shell		= null;
MapPanel	map_panel	= null;

public EditFeatureInteractionSWT(Shell _shell)
	{
	shell=_shell;
	}

public void setMapPanel(MapPanel _map_panel)
	{
	map_panel=_map_panel;
	}

public void openPropertiesDialog()
	{
	// Queued with asyncExec, so the dialog is built and its blocking loop runs later on the
	// display thread, after this mouse handler has returned.
	shell.getDisplay().asyncExec(new Runnable()
		{
		public void run()
			{
			PropertiesDialog dialog=new PropertiesDialog(shell,feature,map_component);
			dialog.open();
			}
		});
	}

public boolean handleMouseEvent(MouseEvent event)
	{
	if (feature!=null)
		{
		if (event.type==MouseEvent.TYPE_CLICK)
			if (event.button==MouseEvent.BUTTON_LEFT)
				{
				// Needs setMapPanel to have been called first. Only a hit on the very feature
				// being edited opens the dialog.
				Feature new_feature=map_panel.getMapComponent().getFeatureAt(event.pos_x,event.pos_y);
				if (feature==new_feature)
					{
					openPropertiesDialog();
					return(true);
					}
				}
		}
	return(super.handleMouseEvent(event));
	}
}
