/*
 * Sends GPS track files to an HTTP route-matching service and saves each reply as a
 * gzip-compressed file next to its source. matchFiles drives this through a modal progress dialog:
 * for each file it calls match, then lists the attributes read from the result file. Settings made
 * through the setters (URL, dataset, model, debug and realtime flags) become query parameters, so
 * they must be set before matching. The file format is judged from the file name, and it decides
 * both the declared input format and whether the upload is compressed.
 */
package com.galrodor.map.geomap.app.MapVizard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Stack;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class GPXRouteMatcher
{
	/**
	 * Format codes returned by getFileFormat.
	 */
	public static final int FORMAT_GPX = 1;
	public static final int FORMAT_GPZ = 2;
	public static final int FORMAT_GPC = 3;
	private static final String MAPMATCH_AGENT = "RouteMatchAgent";

	public static final String MATCHED_SUFFIX = "-matched";
	
	Composite parent = null;
	String url = null;
	String dataset_name = null;
	String model = null;
	boolean debug = false;
	boolean realtime = false;
	
	/**
	 * Copy buffer of 65535 bytes shared by every copyStream call, so two copies running at once on
	 * one instance would use the same buffer.
	 */
	byte[] buffer = new byte[0xffff];
	
	public GPXRouteMatcher(Composite parent)
	{
		this.parent = parent;
	}
	
	public void setURL(String url)
	{
		this.url = url;
	}
	
	public void enableDebug(boolean value)
	{
		debug = value;
	}
	
	public void enableRealtime(boolean value)
	{
		realtime = value;
	}
	
	public void setDataset(String dataset_name)
	{
		this.dataset_name = dataset_name;
	}
	
	public void setModel(String model)
	{
		this.model = model;
	}
	
	/**
	 * Matches each file in turn on the calling thread, adding a status label per file and, on
	 * success, the result's attribute rows.
	 */
	public File[] matchFiles(File[] source_files)
	{
		File[] result = new File[source_files.length];
		Shell match_dialog = new Shell(parent.getShell(),SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		match_dialog.setText("Matching GPX routes");
		GridLayout shell_layout = new GridLayout();
		match_dialog.setLayout(shell_layout);
		
		Composite content = new Composite(match_dialog,SWT.NONE);
		GridLayout content_layout = new GridLayout();
		content_layout.numColumns = 2;
		content.setLayout(content_layout);
		
		Button button = new Button(match_dialog,SWT.NONE);
		button.setText("Ok");
		button.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				((Button) e.widget).getShell().dispose();
			}
		});
		// Ok stays disabled until every file has been processed; pressing it disposes the dialog.
		button.setEnabled(false);
		GridData grid_data;

		grid_data = new GridData();
		grid_data.horizontalAlignment = GridData.CENTER;
		button.setLayoutData(grid_data);

		for(int i = 0;i < source_files.length;i++)
		{
			String error = null;
			File file = source_files[i];
			Label label = new Label(content,SWT.NONE);
			label.setText("Matching " + file.getName() + "...");
			grid_data = new GridData();
			grid_data.horizontalSpan = 2;
			label.setLayoutData(grid_data);
			// Packing resizes the dialog for the new label; the dialog is opened for the first
			// file only.
			match_dialog.pack();
			if (!match_dialog.isVisible())
				match_dialog.open();
			
			try
			{
				// A failed match leaves result[i] null, so the returned array keeps one slot per
				// source file, in the same order.
				result[i] = match(source_files[i]);
			}
			catch(Exception ex)
			{
				// Some exceptions carry no message, so toString, which includes the class name, is
				// used instead.
				error = ex.getMessage() != null ? ex.getMessage() : ex.toString();
				ex.printStackTrace();
			}
			
			if (error == null)
			{
				label.setText("Matching " + file.getName() + " finished");
				appendFileInfos(result[i],content);
			}
			else
			{
				label.setText("Matching " + file.getName() + " failed");
				label = new Label(content,SWT.NONE);
				label.setText("Error: " + error);
				grid_data = new GridData();
				grid_data.horizontalSpan = 2;
				label.setLayoutData(grid_data);
			}
			
			match_dialog.pack();
		}
		// Returns without waiting for Ok; the dialog stays open for the caller's event loop.
		button.setEnabled(true);
		return result;
	}

	/**
	 * Adds two labels per name/value pair, filling one row of the two-column grid. GPC files are
	 * skipped. Any read or parse error is printed, and the labels added before it remain.
	 */
	protected void appendFileInfos(File file,Composite content)
	{
		try
		{
			int format = getFileFormat(file);
			if (format != GPXRouteMatcher.FORMAT_GPC)
			{
				InputStream in = new FileInputStream(file);
				try
				{
					if (format == GPXRouteMatcher.FORMAT_GPZ)
					{
						in = new GZIPInputStream(in);
					}

					XmlPullParser parser = new KXmlParser();
					parser.setInput(new InputStreamReader(in));
					// Tracks the path of open elements, so only attribute elements exactly three
					// levels deep under gpx/extensions match; deeper or differently placed
					// attribute elements are ignored.
					Stack tag_stack=new Stack();

					while (true)
					{
						int eventType = parser.next();
						if (eventType == XmlPullParser.END_DOCUMENT)
							break;
						if (eventType == XmlPullParser.START_TAG)
						{
							tag_stack.push(parser.getName());
							if (tag_stack.size() == 3 && tag_stack.elementAt(0).equals("gpx") &&
									tag_stack.elementAt(1).equals("extensions") &&
									tag_stack.elementAt(2).equals("attribute"))
							{
								String name = parser.getAttributeValue(null, "name");
								String value = parser.getAttributeValue(null, "value");
								if (name != null && value != null)
									appendFileInfo(content,name,value);
							}
						}
						if (eventType == XmlPullParser.END_TAG)
							tag_stack.pop();
					}
				}
				finally
				{
					in.close();
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	protected void appendFileInfo(Composite content,String name,String value)
	{
		Label label = new Label(content,SWT.NONE);
		label.setText(name);
		GridData grid_data = new GridData();
		grid_data.horizontalIndent = 20;
		label.setLayoutData(grid_data);
		
		label = new Label(content,SWT.NONE);
		label.setText(value);
		grid_data = new GridData();
		grid_data.horizontalIndent = 20;
		label.setLayoutData(grid_data);
	}
	
	/**
	 * Judges the format from the name alone. "a.gpx.gz" and "a.gpz" give FORMAT_GPZ, "a.gpc" gives
	 * FORMAT_GPC, and any other name, such as "a.gpx" or "a.txt", gives FORMAT_GPX. The gpz test
	 * has no dot, so any name ending in gpz counts.
	 */
	public int getFileFormat(File file)
	{
		String filename = file.getName();
		if (filename.endsWith(".gpx.gz") || filename.endsWith("gpz"))
			return GPXRouteMatcher.FORMAT_GPZ;
		if (filename.endsWith(".gpc"))
			return GPXRouteMatcher.FORMAT_GPC;
		return FORMAT_GPX;
	}
	
	public File match(File source_file) throws Exception
	{
		String target_filename;
		String source_filename = source_file.getName();
		// The name is cut at the first dot, so "ride.gpx.gz" becomes "ride-matched.gpz" in the
		// same directory. A name without a dot is kept whole, so "ride" gives "ride-matched.gpz".
		// A file already there is overwritten.
		int extension_pos = source_filename.indexOf('.');
		if (extension_pos >= 0)
		{
			target_filename = source_filename.substring(0,extension_pos) + MATCHED_SUFFIX + ".gpz";
		}
		else
		{
			target_filename = source_filename + MATCHED_SUFFIX + ".gpz";
		}

		File target_file = new File(source_file.getParent(), target_filename);
		match(source_file, target_file);
		return target_file;
	}

	/**
	 * Uploads the source file and writes the response body to target_file; a reply other than 200
	 * throws instead.
	 */
	public void match(File source_file,File target_file) throws Exception
	{
		int source_format = getFileFormat(source_file);
		
		// With dataset "d" and a GPX source, the query is
		// ?source=d&inputFormat=gpz&outputFormat=gpz. GPX still declares gpz because it is gzipped
		// on upload. realtime and debug are sent as bare flags.
		String url_str = url + "?source=" + dataset_name;
		if (source_format == GPXRouteMatcher.FORMAT_GPC)
			url_str = url_str + "&inputFormat=gpc&outputFormat=gpz";
		else
			url_str = url_str + "&inputFormat=gpz&outputFormat=gpz";
		
		if (realtime)
			url_str += "&realtime";
		
		if (debug)
			url_str += "&debug";
	
		if (model != null && model.length() > 0)
			url_str += "&model=" + model;
		
		URL url = new URL(url_str);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.addRequestProperty("User-Agent", MAPMATCH_AGENT);
		// Enabling output lets the file be written as the request body.
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		// plain GPX is compressed before upload
		if (source_format == FORMAT_GPX)
			out = new GZIPOutputStream(out);
		sendFile(source_file,out);
		// Closing writes the gzip trailer and completes the request body, which must be finished
		// before the response code is read.
		out.close();
		
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
		{
			InputStream in = connection.getErrorStream();
			// The error body is preferred as the message because matchFiles shows it to the user;
			// without one, the HTTP status text is used.
			throw new Exception(in != null ? receiveString(in) : connection.getResponseMessage());
		}

		InputStream in = connection.getInputStream();
		receiveFile(in, target_file);
	}

	public void sendFile(File file,OutputStream out) throws Exception
	{
		InputStream in = new FileInputStream(file);
		try
		{
			copyStream(in,out);
		}
		finally
		{
			in.close();
		}
	}
	
	/**
	 * Closes both streams even on failure, the file first and then the input.
	 */
	public void receiveFile(InputStream in,File file) throws Exception
	{
		try
		{
			OutputStream out = new FileOutputStream(file);
			try
			{
				copyStream(in,out);
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}
	
	/**
	 * Copies until end of stream and returns the byte count, which callers ignore; neither stream
	 * is closed here.
	 */
	protected int copyStream(InputStream in,OutputStream out) throws Exception
	{
		int size = 0;
		while (true)
		{
			int num = in.read(buffer);
			if (num < 0)
				break;
			size += num;
			out.write(buffer, 0, num);
		}
		return size;
	}
	
	public String receiveString(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copyStream(in,out);
		in.close();
		// Decodes with the platform default charset.
		return new String(out.toByteArray());
	}
	
	public void dispose()
	{
	}
}
