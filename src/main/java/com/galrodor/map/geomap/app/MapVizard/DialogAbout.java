/*
 * Shows a modal About box with the application name in bold, a text block that may contain links
 * and, when they can be read from a jar's manifest, Version and Build Date rows. The constructor
 * takes the name and the jar path, and setAboutText must supply the body before open is called.
 * open builds a form layout from top to bottom, attaching each control below the previous one, and
 * then blocks until the OK button disposes the shell.
 */
package com.galrodor.map.geomap.app.MapVizard;

import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public class DialogAbout extends Dialog 
{
	Shell shell = null;
    String jar_filename = null;
    String app_name = null;
    String about_text = null;

	/**
	 * Pairs of display label and manifest attribute key: each even index is the text shown and the
	 * following odd index is the key looked up in the jar's main attributes, so the length must
	 * stay even.
	 */
	static final String[] SHOW_MAINFEST_ENTRIES = new String[] {
		"Version", "Version", 
		"Build Date", "Build-Date"
	};

	public DialogAbout(Shell parent, String app_name, String jar_filename)
	{
		super(parent, SWT.NONE);
		this.jar_filename = jar_filename;
		this.app_name = app_name;
	}

    public void setAboutText(String text)
    {
        this.about_text = text;
    }
    
	/**
	 * Blocks the caller by running its own event loop until the shell is disposed, either by the
	 * OK button or by the window's close control.
	 */
	public void open()
	{
		Shell parent = getParent();
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText("About "+app_name);
		FormLayout layout = new FormLayout();
		layout.marginTop = 10;
		layout.marginLeft = 20;
		layout.marginBottom = 10;
		layout.marginRight = 20;
		shell.setLayout(layout);
		
		// Title Text
		Label title = new Label(shell, SWT.NONE);
		title.setText(app_name);
		// This method owns the font and disposes it only after the event loop ends, because the
		// title label uses it while the dialog is visible.
		Font title_font = new Font(shell.getDisplay(), new FontData("Dialog", 12, SWT.BOLD));
		title.setFont(title_font);
		FormData form_data = new FormData();
		form_data.top = new FormAttachment(0);
		form_data.left = new FormAttachment(0);
		title.setLayoutData(form_data);
		
		// Info Text
		Link text = new Link(shell, SWT.NONE);
		// SWT's Link rejects a null text, so setAboutText must have been called before open.
		text.setText(about_text);
		text.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
			}
		});
		FormData form_data1 = new FormData();
		form_data1.top= new FormAttachment(title,10);
		form_data1.left= new FormAttachment(0);
		form_data1.width = 400;
		text.setLayoutData(form_data1);
		
		// Manifest entries
		Control last_control = text;
		JarFile jar = null;
		try
		{
			// If the jar cannot be opened or has no manifest, the exception falls into the empty
			// catch and no rows are added, so the OK button attaches directly below the text.
			jar = new JarFile(jar_filename);
			Manifest manifest = jar.getManifest();
			Attributes attr = manifest.getMainAttributes();
			for(int i=0; i < SHOW_MAINFEST_ENTRIES.length; i+=2)
			{
				String value = attr.getValue(SHOW_MAINFEST_ENTRIES[i+1]);
				if (value != null)
				{
					Label name_label = new Label(shell, SWT.NONE);
					name_label.setText(SHOW_MAINFEST_ENTRIES[i]);
					FormData form_data2 = new FormData();
					form_data2.width=100;
					form_data2.top= new FormAttachment(last_control,10);
					name_label.setLayoutData(form_data2);
					
					Label value_label = new Label(shell, SWT.NONE);
					value_label.setText(value);
					FormData form_data3 = new FormData();
					form_data3.top= new FormAttachment(last_control,10);
					form_data3.left= new FormAttachment(name_label,0);
					value_label.setLayoutData(form_data3);
					
					// The next row, and finally the OK button, attach 10 pixels below this label;
					// with both attributes present, the button sits under the Build Date row.
					last_control = name_label;					
				}
			}
		}
		catch (Exception e) {}
		finally
		{
			if (jar != null) try { jar.close(); } catch (Exception e) {}
		}
		
		// Buttons
		Button ok = new Button(shell, SWT.PUSH);
		ok.setText("Ok");
		ok.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent arg0)
			{
				shell.dispose();
			}
		});
		FormData form_data2 = new FormData();
		form_data2.top= new FormAttachment(last_control,10);
		// Offsets of -40 and +40 from the 50% line center the button at a fixed width of 80
		// pixels.
		form_data2.left= new FormAttachment(50,-40);
		form_data2.right= new FormAttachment(50,+40);
		ok.setLayoutData(form_data2);
		
		// Open and Run
		shell.pack();
		shell.open();

		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) 
		{
			if (!display.readAndDispatch()) display.sleep();
		}
		title_font.dispose();
	}

}
