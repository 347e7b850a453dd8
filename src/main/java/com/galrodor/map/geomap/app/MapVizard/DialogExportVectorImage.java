/*
 * Exports the current map as a PDF, SVG or gzip-compressed SVG document at a chosen paper size and
 * orientation. open builds three combos and blocks in an event loop. OK maps the selections
 * through the parallel id arrays in readParameter, closes the shell and calls export. export opens
 * the target file and dispatches on the file type name to exportToPDF, exportToSVG or
 * exportToSVGZ, each of which installs its own render engine on the map component and renders
 * through it. Afterwards, export restores the previous engine and re-enables render requests; a
 * failed export closes and deletes the partial file and shows an error box.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;
import com.galrodor.map.geomap.render.FormatConstants;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.pdf.RenderEngineIText;
import com.galrodor.map.geomap.render.svg.RenderEngineBatik;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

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

public class DialogExportVectorImage extends Dialog 
{
	/**
	 * export compares these entries by name, and each one also serves as the default file
	 * extension.
	 */
	static String[] file_types = new String[] 
 	{
		"pdf",
		"svg",
		"svgz"		
	};
	/**
	 * page_formats and page_format_ids are parallel arrays: a combo index selects the same
	 * position in both, so they must keep equal length and order.
	 */
	static String[] page_formats = new String[] 
  	{
		"A0", "A1", "A2", "A3", "A4", "A5", "A6",
		"B0", "B1", "B2", "B3", "B4", "B5", "B6"
	};
	static int[] page_format_ids = new int[]
 	{
		FormatConstants.FORMAT_A0, FormatConstants.FORMAT_A1, FormatConstants.FORMAT_A2, FormatConstants.FORMAT_A3, FormatConstants.FORMAT_A4, FormatConstants.FORMAT_A5, FormatConstants.FORMAT_A6,
		FormatConstants.FORMAT_B0, FormatConstants.FORMAT_B1, FormatConstants.FORMAT_B2, FormatConstants.FORMAT_B3, FormatConstants.FORMAT_B4, FormatConstants.FORMAT_B5, FormatConstants.FORMAT_B6
	};
	static String[] orientations = new String[] 
 	{
		"Portrait",
		"Landscape"	
	};
	/**
	 * Parallel to orientations, index for index.
	 */
	static int[]  orientation_ids = new int[]
	{
		FormatConstants.ORIENTATION_PORTRAIT, FormatConstants.ORIENTATION_LANDSCAPE		
	};

	MapPanel map_panel = null;

	Shell shell = null;
	Combo file_type_combo = null;
	Combo page_format_combo = null;
	Combo orientation_combo = null;
	
	/**
	 * file_type_id holds a combo index into file_types, whereas page_format_id and orientation_id
	 * hold FormatConstants values.
	 */
	int file_type_id = 0, page_format_id = 0, orientation_id = 0;
	
	public DialogExportVectorImage(Shell parent, MapPanel map_panel)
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
		
  		// File Type
		GridData grid_data = new GridData();
		Label label = new Label(shell, SWT.NONE);
		label.setText("File Type:");
		label.setLayoutData(grid_data);
		
		GridData grid_data1 = new GridData();
		grid_data1.horizontalAlignment = SWT.FILL;
		file_type_combo = new Combo(shell, SWT.READ_ONLY);
		file_type_combo.setItems(file_types);
		file_type_combo.select(0);
		file_type_combo.setLayoutData(grid_data1);

		// Page Format
		Label page_format_label = new Label(shell, SWT.NONE);
		page_format_label.setText("Page Format:");
		page_format_label.setLayoutData(new GridData());
		
		GridData grid_data2 = new GridData();
		grid_data2.horizontalAlignment = SWT.FILL;
		page_format_combo = new Combo(shell, SWT.READ_ONLY);
		page_format_combo.setItems(page_formats);
		// Index 4 is A4, the default page size.
		page_format_combo.select(4);
		page_format_combo.setLayoutData(grid_data2);

		// Orientation
		Label orientation_label = new Label(shell, SWT.NONE);
		orientation_label.setText("Orientation:");
		
		GridData grid_data3 = new GridData();
		grid_data3.horizontalAlignment = SWT.FILL;
		orientation_combo = new Combo(shell, SWT.READ_ONLY);
		orientation_combo.setItems(orientations);
		orientation_combo.select(0);
		orientation_combo.setLayoutData(grid_data3);

		// Buttons
		Composite composite = new Composite(shell, SWT.NONE);
		GridData grid_data4 = new GridData();
		grid_data4.horizontalAlignment = SWT.CENTER;
		grid_data4.horizontalSpan = 2;
		composite.setLayoutData(grid_data4);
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
		file_type_id = file_type_combo.getSelectionIndex();
		// Example: combo index 4 picks "A4" and stores FormatConstants.FORMAT_A4.
		page_format_id = page_format_ids[page_format_combo.getSelectionIndex()];
		orientation_id = orientation_ids[orientation_combo.getSelectionIndex()];
	}
	
	void export()
	{
		String file_type = file_types[file_type_id];
		
        FileDialog dialog = new FileDialog(getParent().getShell(), SWT.SAVE);
        dialog.setFileName("map."+file_type);
        String filename = dialog.open();
        if (filename != null)
        {
			MapComponent map_component = map_panel.getMapComponent();
			StreetMapRenderable map_renderable = map_panel.getMapRenderable();
        	// Render requests are paused and the current engine is saved; both are restored after
        	// the try, on success and on a caught exception alike.
        	map_renderable.enableRenderRequests(false);
        	
        	RenderEngine old_engine = map_component.getRenderEngine();
        	FileOutputStream out = null;
        	
        	try
        	{
        		Debug.output("export to '"+filename+"'");

        		out = new FileOutputStream(filename);
        		
				// Each branch replaces the map component's render engine, which is why old_engine
				// is saved beforehand.
				if (file_type.equals("pdf")) exportToPDF(out);
				else if (file_type.equals("svg")) exportToSVG(out);
				else if (file_type.equals("svgz")) exportToSVGZ(out);
        		
        		out.close();
        		
        		Debug.output("export to '"+filename+"' done");
        	}
        	catch(Exception e)
        	{
        		e.printStackTrace();
        		// out is null only if opening the file failed, in which case there is no partial
        		// file to remove; otherwise the stream is closed before the file is deleted.
        		if (out != null)
        		{
        			try { out.close(); } catch (Exception e2) {}
        			new File(filename).delete();
        		}
        		MessageBox message_box = new MessageBox(getParent().getShell(), SWT.ICON_ERROR | SWT.OK);
        		message_box.setMessage("Export to '"+filename+"' failed: "+e.getMessage());
        		message_box.open();
        	}
			
			map_component.setRenderEngine(old_engine);
			map_renderable.enableRenderRequests(true);
        }
	}
	
	void exportToPDF(OutputStream out) throws Exception
	{
		MapComponent map_component = map_panel.getMapComponent();

		// Renderer
		RenderEngineIText engine = new RenderEngineIText();
		// The PDF engine gets its page format and becomes the component's engine before load,
		// while the output stream is attached and opened only after the map data is loaded.
		engine.setPageFormat(page_format_id, orientation_id);
		map_component.setRenderEngine(engine);

		// Load Map Data
		Debug.output("loading map data for pdf output");
		map_component.load();

		// Export to PDF
		engine.setOutputStream(out);
		engine.open();

		Debug.output("rendering pdf output");
		// Rendering happens between open and close, and close finishes the document in out, which
		// export closes afterwards.
		map_component.performMapUpdate();

		engine.close();
	}

	void exportToSVGZ(OutputStream out) throws Exception
	{
		// The gzip stream wraps the file stream, so the SVG that exportToSVG writes is compressed
		// on its way to the file.
		GZIPOutputStream gzip_out = new GZIPOutputStream(out);
		exportToSVG(gzip_out);
	}

	void exportToSVG(OutputStream out) throws Exception
	{
		MapComponent map_component = map_panel.getMapComponent();
		
		// Renderer
		RenderEngineBatik engine = new RenderEngineBatik();
		// Unlike the PDF engine, the SVG engine gets its stream and is opened before its page
		// format is set and before map data is loaded.
		engine.setOutputStream(out);
		engine.open();
		engine.setPageFormat(page_format_id, orientation_id);
		map_component.setRenderEngine(engine);

		// Load Map Data
		Debug.output("loading map data for svg output");
		map_component.load();

		// Export to SVG
		map_component.setRenderEngine(engine);
		Debug.output("rendering svg output");
		map_component.performMapUpdate();

		engine.close();
	}
}
