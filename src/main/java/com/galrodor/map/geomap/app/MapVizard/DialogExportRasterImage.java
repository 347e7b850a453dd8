/*
 * Lets the user pick an image format and a pixel size, then renders the current map off screen
 * into a BufferedImage and writes it to a file chosen in a save dialog. open builds the two combos
 * and blocks in an event loop. OK copies the selections into format, width and height through
 * readParameter, closes the shell and runs exportToRasterImage. That method swaps the map
 * component's render engine for a Graphics2D engine for the duration of the export and restores it
 * afterwards. An exception during export is reported in an error box.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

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
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class DialogExportRasterImage extends Dialog 
{
	/**
	 * Each format name is used both as the ImageIO writer name and as the default file extension.
	 */
	static String[] image_formats = new String[] 
 	{
		"png",
		"jpg",
		"bmp",
		"tiff"		
	};
	/**
	 * Flat width,height pairs: combo entry n maps to indices 2n and 2n+1, so the array length must
	 * stay even.
	 */
	static int[] dimensions = new int[] 
   	{
		640, 480,
		800, 600,
		1024, 768,
		1024, 1280,
		1600, 1200,
		480, 640,
		600, 800,
		768, 1024,
		1280, 1024,
		1200, 1600
	};

	MapPanel map_panel = null;

	Shell shell = null;
	Combo format_combo = null;
	Combo dimension_combo = null;
	
	String format = null;
	int width = 0, height = 0;
	
	public DialogExportRasterImage(Shell parent, MapPanel map_panel)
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
		
  		// Image Format
		GridData grid_data = new GridData();
		Label label = new Label(shell, SWT.NONE);
		label.setText("Image Format:");
		label.setLayoutData(grid_data);
		
		GridData grid_data1 = new GridData();
		grid_data1.horizontalAlignment = SWT.FILL;
		format_combo = new Combo(shell, SWT.READ_ONLY);
		format_combo.setItems(image_formats);
		format_combo.select(0);
		format_combo.setLayoutData(grid_data1);

		// Image Dimension
		Label dimension_label = new Label(shell, SWT.NONE);
		dimension_label.setText("Dimension:");
		
		GridData grid_data2 = new GridData();
		grid_data2.horizontalAlignment = SWT.FILL;
		dimension_combo = new Combo(shell, SWT.READ_ONLY);
		// Example: i=4 reads 1024 and 768 and fills items[2] with "1024x768", which is the entry
		// selected by default below.
		String[] items = new String[dimensions.length/2];
		for(int i=0; i < dimensions.length; i+=2)
		{
			String dim = Integer.toString(dimensions[i]) + "x" + Integer.toString(dimensions[i+1]);
			items[i/2] = dim;
		}
		dimension_combo.setItems(items);
		dimension_combo.select(2);
		dimension_combo.setLayoutData(grid_data2);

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
				// Selections are read before close because closing disposes the combos. The export
				// then runs inside this listener, so open returns only after the export has
				// finished.
				shell.close();
				exportToRasterImage();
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
		format = image_formats[format_combo.getSelectionIndex()];
		// Combo index 2 gives dim_index 4, so width is 1024 and height is 768.
		int dim_index = dimension_combo.getSelectionIndex()*2;
		width = dimensions[dim_index];
		height = dimensions[dim_index+1];
	}
	
	void exportToRasterImage()
	{
        FileDialog dialog = new FileDialog(getParent().getShell(), SWT.SAVE);
        dialog.setFileName("map."+format);
        String filename = dialog.open();
        if (filename != null)
        {
			MapComponent map_component = map_panel.getMapComponent();
			StreetMapRenderable map_renderable = map_panel.getMapRenderable();
        	// Render requests stay off and the previous engine is saved, so that both can be
        	// restored below whether the export succeeded or an exception was caught.
        	map_renderable.enableRenderRequests(false);
        	
        	RenderEngine old_engine = map_component.getRenderEngine();
        	Exception failure = null;

        	try
        	{
        		Debug.output("export to '"+filename+"'");
        		// The image takes the chosen pixel size, and TYPE_INT_RGB gives it no alpha
        		// channel.
        		BufferedImage raster_image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);        		

        		// Renderer
				RenderEngineGraphics2D engine = new RenderEngineGraphics2D();
				Graphics2D graphics = raster_image.createGraphics();
				engine.setGraphics(graphics, width, height);
				map_component.setRenderEngine(engine);

				// Render
				map_component.load();
				map_component.performMapUpdate();
				
				// Write Image file
				ImageIO.write(raster_image, format, new File(filename));
				graphics.dispose();
				
        		Debug.output("export to '"+filename+"' done");
        	}
        	catch(Exception e)
        	{
        		e.printStackTrace();
        		failure = e;
        	}
			
			// Runs after both the success path and the caught-exception path, returning the
			// on-screen component to its previous engine before any error box is shown.
			map_component.setRenderEngine(old_engine);
			map_renderable.enableRenderRequests(true);
			if (failure != null)
			{
				MessageBox message = new MessageBox(getParent().getShell(), SWT.ICON_ERROR | SWT.OK);
				message.setText("Export");
				message.setMessage("Could not export the map to '" + filename + "': " + failure.getMessage());
				message.open();
			}
        }
	}
}
