/*
 * Writes map features to an SMD file, covering either all areas or only the area currently in
 * view. open shows two radio buttons and blocks in an event loop. OK calls readParameter to turn
 * the radio choice into clip_bb, closes the shell and runs export. export configures an
 * SMDBuilder, lets every feature loader from the panel's feature database that accepts the builder
 * load a single shared request block into it, and finishes the build once at the end. Failures are
 * only printed as stack traces.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.feature.smd.SMDBuilder;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.util.ObjectEnumeration;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class DialogExportSMD extends Dialog 
{
	MapPanel map_panel = null;

	Shell shell = null;
	Combo file_type_combo = null;
	Combo page_format_combo = null;
	Combo orientation_combo = null;
	
	int file_type_id = 0, page_format_id = 0, orientation_id = 0;
	Button area_all_button = null; 
	
	/**
	 * null means export everything; otherwise it holds the bounding box of the current view's
	 * source area.
	 */
	BoundingBox clip_bb = null;
	
	public DialogExportSMD(Shell parent, MapPanel map_panel)
	{
		super(parent, SWT.NONE);
		this.map_panel = map_panel;
	}

	public void open()
	{
		Shell parent = getParent();
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(getText());
		
		GridLayout layout = new GridLayout(2, false);
		shell.setLayout(layout);
		
		// Export area
		Label area_label = new Label(shell, SWT.NONE);
		area_label.setText("Export area");
		
		// Export all areas
		area_all_button = new Button(shell, SWT.RADIO);
		area_all_button.setText("all");
		area_all_button.setSelection(true);
		
		// Export current view
		new Label(shell, SWT.NONE);
		Button export_curview_button = new Button(shell, SWT.RADIO);
		export_curview_button.setText("current view");
		
		// Buttons
		Composite composite = new Composite(shell, SWT.NONE);
		GridData grid_data3 = new GridData();
		grid_data3.horizontalAlignment = SWT.CENTER;
		grid_data3.horizontalSpan = 2;
		composite.setLayoutData(grid_data3);
		composite.setLayout(new RowLayout());
		
		RowData row_data = new RowData();
		row_data.width = 80;
		Button ok = new Button(composite, SWT.NONE);
		ok.setText("Ok");
		ok.setLayoutData(row_data);
		ok.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e) 
			{
				readParameter();
				shell.close();
				export();
			}
		});		
		
		RowData row_data1 = new RowData();
		row_data1.width = 80;
		Button cancel = new Button(composite, SWT.NONE);
		cancel.setText("Cancel");
		cancel.setLayoutData(row_data1);
		cancel.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e) 
			{
				shell.close();
			}
		});
		
		// Open and Run
		shell.pack();
		shell.open();
		
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) 
		{
			if (!display.readAndDispatch()) display.sleep();
		}
	}
	
	protected void readParameter()
	{
		if (area_all_button.getSelection())
		{
			clip_bb = null;
		}
		else
		{
			// A fresh box that getBoundingBox fills from the view transformation's source bounding
			// region.
			clip_bb = new BoundingBox();
			BoundingRegion bounds = map_panel.getMapRenderable().getTransformation().getSourceBoundingBoxes(); 
			bounds.getBoundingBox(clip_bb);
		}
	}
	
	void export()
	{
        FileDialog dialog = new FileDialog(getParent().getShell(), SWT.SAVE);
        dialog.setFileName("map.smd");
        String filename = dialog.open();
        if (filename != null)
        {
        	try
        	{
        		Debug.output("export to '"+filename+"'");
        		
        		SMDBuilder smd_builder = SMDBuilder.createSMDBuilder();
            	smd_builder.setClippingArea(clip_bb);
            	// 5/1e6 evaluates to 0.000005 in floating point.
            	smd_builder.setPrecision(5/1e6);
            	smd_builder.enableShapeSplitting(true);
            	smd_builder.setFile(new File(filename));
            	smd_builder.startBuildup();
            	// The inner try makes finishBuildup run once startBuildup has succeeded, even if a
            	// loader throws; that exception then reaches the outer catch.
            	try
            	{

            	FeatureLoadRequest request = new FeatureLoadRequest();
            	// Without a clip box, the request uses a fixed region built from the constants
            	// -1e100 and 2e100 instead of the clip area.
            	request.bounding_boxes = clip_bb != null ? new BoundingRegion(clip_bb) : new BoundingRegion(-1e100, -1e100, 2e100, 2e100);
            	request.min_bb_width = 0.0;
            	request.min_bb_height = 0.0;
            	// One block is shared by all loaders.
            	FeatureLoadBlock block = new FeatureLoadBlock(request);
				ObjectEnumeration loader_enum = map_panel.getFeatureDatabase().getFeatureLoaders();
				while (true)
				{
					FeatureLoader loader = (FeatureLoader)loader_enum.nextObject();
					// The enumeration signals its end by returning null.
					if (loader == null) break;
					// Only loaders that return true for the builder get the load call, and the
					// finally detaches the builder with exportFeatures(null) even when load
					// throws.
					if (loader.exportFeatures(smd_builder))
					{
						try
						{
							loader.load(block);
						}
						finally
						{
							loader.exportFeatures(null);
						}
					}
				}
            	}
            	finally
            	{
            	// Called once, after every loader has delivered its features or one has failed.
            	smd_builder.finishBuildup(null);
            	}

        		Debug.output("export to '"+filename+"' done");
        	}
        	catch(Exception e)
        	{
        		e.printStackTrace();
        	}
        }
	}
}
