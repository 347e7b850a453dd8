/*
 * Shows a modal dialog that edits one feature's properties on a working copy and writes the copy
 * back only when Ok is pressed. The constructor copies the feature into tmp_feature. open builds a
 * Basic tab and, for expert grants, an Advanced tab, both editing that copy, then runs its own
 * event loop until the shell is disposed. Switching tabs flushes the page being left into the copy
 * and reloads the page being shown. Ok copies the working copy into the feature and saves it
 * through the feature database, while Cancel just closes.
 */
package com.galrodor.map.geomap.app.MapVizard.edit;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.edit.EditGrantVector;
import com.galrodor.map.geomap.feature.model.FeatureDescription;
import com.galrodor.map.geomap.feature.model.FeatureTypeModel;
import com.galrodor.map.geomap.feature.props.HashtablePropertySet;
import com.galrodor.map.geomap.gui.MapComponent;

import java.util.Hashtable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class PropertiesDialog
	extends Dialog
{
/**
 * Set by open; the error box in writePropsToFeature uses it as its parent, so open must have run
 * first.
 */
Shell				shell				= null;
Feature				feature				= null;
/**
 * Working copy edited by both pages. It has its own property set, so edits reach the real feature
 * only through writePropsToFeature.
 */
Feature				tmp_feature			= null;
TabFolder			tab_folder			= null;
Hashtable			prop_texts			= new Hashtable();
MapComponent		map_component		= null;
FeatureDescription	description			= null;

// Property page widgets
BasicPropsComposite		basic_composite		= null;
/**
 * Stays null when the edit grants are not expert, because open then builds no Advanced tab.
 */
AdvancedPropsComposite	advanced_composite	= null;

public PropertiesDialog(Shell parent,Feature _feature,MapComponent _map_component)
	{
	super(parent, SWT.APPLICATION_MODAL);
	feature			= _feature;
	map_component	= _map_component;
	// create a temporary feature, so that it can be more or less discarded if the user press cancel
	tmp_feature=new Feature();
	tmp_feature.properties=new HashtablePropertySet();
	copyFeatureProps(feature,tmp_feature);
	}

/**
 * Id, source, type and shape are assigned as references, while properties go through copyFrom into
 * the destination's own set, which must already exist. Flags are not copied; callers handle them
 * separately.
 */
protected void copyFeatureProps(Feature src_feature,Feature dest_feature)
	{
	dest_feature.id=src_feature.id;
	dest_feature.source=src_feature.source;
	dest_feature.type=src_feature.type;
	dest_feature.shape=src_feature.shape;
	dest_feature.properties.copyFrom(src_feature.properties);
	}

protected void writePropsToFeature()
    {    
    // read values of the current page
	if (tab_folder.getSelectionIndex()==0)
		basic_composite.writeToFeature();
	else
		advanced_composite.writeToFeature();
	// updates the feature itself
	Feature old_feature=new Feature();
	// The snapshot gets its own property set plus the current flags, so a failed save can put the
	// feature back exactly as it was.
	old_feature.properties=new HashtablePropertySet();
	copyFeatureProps(feature,old_feature);
	old_feature.flags=feature.flags;
	copyFeatureProps(tmp_feature,feature);
	feature.flags|=Feature.FLAG_PROPERTIES_CHANGED;
	// A failed database update restores the previous values and is reported to the user; the map
	// is still refreshed.
	try { map_component.getFeatureDatabase().editUpdateFeature(feature); }
	catch (Exception e)
		{
		e.printStackTrace();
		copyFeatureProps(old_feature,feature);
		feature.flags=old_feature.flags;
		MessageBox box=new MessageBox(shell,SWT.ICON_ERROR|SWT.OK);
		box.setText("Feature " + feature.id);
		box.setMessage("The feature could not be saved: "+e.getMessage());
		box.open();
		}
	map_component.requestMapUpdate();
    }

public Object open()
	{
	Shell parent = getParent(); 
	shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
	shell.setText("Feature " + feature.id);
		
	// Dialog layout
	GridLayout shell_layout 	= new GridLayout();
	shell_layout.numColumns 	= 1;
	shell_layout.marginWidth 	= 0;
	shell_layout.marginHeight 	= 0;
	shell_layout.horizontalSpacing = 0;
	shell_layout.verticalSpacing = 0;
	shell.setLayout(shell_layout);
	
	// Tab folder for different dialog parts
	tab_folder			= new TabFolder(shell, SWT.NONE);
	GridData grid_data  = new GridData();
	grid_data.grabExcessHorizontalSpace = true;
	grid_data.horizontalAlignment       = GridData.FILL;
	grid_data.grabExcessVerticalSpace	= true;
	grid_data.verticalAlignment			= GridData.FILL;
	tab_folder.setLayoutData(grid_data);
	

	// Basic properties page
	FeatureDatabase db					= map_component.getFeatureDatabase();
	FeatureTypeModel	type_model		= db.getEditCollection().getFeatureTypeModel();
	EditGrantVector		edit_grants		= db.getEditCollection().getEditGrants();
	basic_composite=new BasicPropsComposite(tab_folder,tmp_feature,type_model,edit_grants);
	
	TabItem basic_item = new TabItem(tab_folder, SWT.NONE);
	basic_item.setText("Basic");
	
	basic_item.setControl(basic_composite.getComposite());
		
	if (edit_grants.isExpert())
		{
		// Advanced properties page (if authorized)
		advanced_composite = new AdvancedPropsComposite(tab_folder,tmp_feature);
		
		TabItem advanced_item = new TabItem(tab_folder, SWT.NONE);
		advanced_item.setText("Avanced");
		
		advanced_item.setControl(advanced_composite.getComposite());
		}
				
	tab_folder.addSelectionListener(new SelectionAdapter()
		{
		public void widgetSelected(SelectionEvent evt) 
			{ 
			// Index 0 is the Basic tab, so the Advanced page is written into tmp_feature before
			// Basic rereads it. The other branch does the reverse, so both pages always show the
			// same values.
			if (tab_folder.getSelectionIndex()==0)
				{
				advanced_composite.writeToFeature();
				basic_composite.readFromFeature();
				}
			else
				{
				basic_composite.writeToFeature();
				advanced_composite.readFromFeature();
				}
			}
		});	
	

	// --*** Dialog buttons ***--
	Composite composite = new Composite(shell, SWT.NONE);
	
	// Button bar layout data
	GridData composite_data = new GridData();
	composite_data.horizontalAlignment = GridData.CENTER;
	composite.setLayoutData(composite_data);


	// Button bar layout
	composite.setLayout(new RowLayout());	
	
	
	// Ok button
	RowData row_data 		= new RowData();
	// Both buttons get a fixed width of 80 in the row layout, so Ok and Cancel line up at equal
	// size under the tabs.
	row_data.width			= 80;

	Button ok = new Button(composite, SWT.NONE);
	ok.setText("Ok");
	ok.setLayoutData(row_data);
	ok.addSelectionListener(new SelectionAdapter()
		{
		public void widgetSelected(SelectionEvent evt) 
			{
			// Saves before closing. A failed save is reported in a message box, and the dialog
			// still closes afterwards.
			writePropsToFeature();
			shell.close(); 
			}
		});
	
	// Cancel button
	RowData cancel_data = new RowData();
	cancel_data.width = 80;
	Button cancel = new Button(composite, SWT.NONE);
	cancel.setText("Cancel");
	cancel.setLayoutData(cancel_data);
	cancel.addSelectionListener(new SelectionAdapter()
		{
		// Closing without writing leaves the feature untouched; the discarded edits exist only in
		// tmp_feature.
		public void widgetSelected(SelectionEvent evt) { shell.close(); }
		});

	
	// Open the dialog
	shell.pack();
	shell.open();
	Display display = parent.getDisplay();
	// Runs the SWT event loop here, so open blocks until the shell is closed and disposed, and
	// then returns null.
	while (!shell.isDisposed()) 
		{ if (!display.readAndDispatch()) display.sleep(); }
	return null;
	}
}
