/*
 * Extends the base add-feature interaction so that, once the base class has added a new feature, a
 * properties dialog for that feature opens on the SWT display thread.
 */
package com.galrodor.map.geomap.app.MapVizard.edit;

import com.galrodor.map.geomap.app.MapVizard.MapPanel;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.gui.edit.AddFeatureInteraction;

import org.eclipse.swt.widgets.Shell;

public class AddFeatureInteractionSWT extends AddFeatureInteraction
{
	Shell		shell		= null;
	MapPanel	map_panel	= null;
	
	public AddFeatureInteractionSWT(Shell shell)
	{
		this.shell = shell;
	}
	
	public void setMapPanel(MapPanel panel)
	{
		this.map_panel = panel;
	}
	
	public void openPropertiesDialog(final Feature feature)
	{
		// asyncExec queues the dialog on the UI thread and returns at once, so addNewFeature
		// finishes before the dialog opens.
		shell.getDisplay().asyncExec(new Runnable(){
			public void run()
			{
				PropertiesDialog dialog = new PropertiesDialog(shell,feature,map_component);
				dialog.open();
			}
		});
	}
	
	protected void addNewFeature(Feature feature) throws Exception
	{
		super.addNewFeature(feature);
		// Runs only if the base call returns normally; if it throws, no dialog opens.
		openPropertiesDialog(feature);
	}
}
