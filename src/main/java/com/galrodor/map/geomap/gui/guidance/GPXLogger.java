/*
 * Writes received locations as a GPX 1.1 track to a file. start only records the file and tags,
 * closing any earlier log. The file and its header, with metadata time and tags, are created by
 * the first addLocation, and each call appends one track point. stop writes the closing elements,
 * and cleanup closes the writer and clears the file, so addLocation does nothing until the next
 * start. A write error logs a warning and ends logging the same way.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.navigation.Location;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class GPXLogger {
	/**
	 * Target file; non-null means logging is active.
	 */
	File file = null;
	Hashtable tags = null;
	/**
	 * Open writer, null until the first location arrives or after cleanup.
	 */
	PrintWriter writer = null;
	SimpleDateFormat tdFormat;

	public GPXLogger() {
		// The same pattern GPXSimulator parses, so logged files can be replayed.
		tdFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'Z");
	}

	public void start(File file, Hashtable tags) {
		// Stopping first gives a previous log its closing tags before the target changes.
		stop();

		this.file = file;
		this.tags = tags;
	}

	/* escapes characters that are not allowed inside an XML attribute value */
	protected static String escapeAttribute(String value) {
		// Example: a<b&"c" becomes a&lt;b&amp;&quot;c&quot;; null is passed back as null.
		if (value == null)
			return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	protected void writeHeader() {
		Debug.output("start logging to GPX file '" + file + "'");

		try {
			// Missing parent directories are created before the file is opened.
			file.getParentFile().mkdirs();

			writer = new PrintWriter(new BufferedWriter(new FileWriter(file),
					4096));

			writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			writer.println("<gpx version= \"1.1\"");
			writer.println("  creator=\"NavDroyd\"");
			writer
					.println("  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
			writer.println("  xmlns=\"http://www.topografix.com/GPX/1/1\"");
			writer
					.println("  xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">");
			writer.println("  <metadata>");
			writer.print("    <time>");
			writer.print(tdFormat.format(new Date()));
			writer.println("</time>");
			// Tags become attributes of a single tags element, the form GPXSimulator.parseTags
			// reads back.
			if ((tags != null) && (tags.size() > 0)) {
				writer.print("    <extensions><tags");
				Enumeration keys = tags.keys();
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					String value = (String) tags.get(key);
					writer.print(" " + key + "=\"" + escapeAttribute(value) + "\"");
				}
				writer.println("/></extensions>");
			}
			writer.println("  </metadata>");
			writer.println("  <trk>");
			writer.println("    <trkseg>");
		} catch (Exception e) {
			Debug.warning("could not create gpx file '" + file + "'", e);
			cleanup();
		}
	}

	protected void cleanup() {
		if (writer != null) {
			writer.close();
			writer = null;
		}

		file = null;
	}

	public void addLocation(Location location) {
		if (file != null) {
			// The header is written only when a location arrives, so a started log with no
			// locations creates no file.
			if (writer == null)
				writeHeader();

			try {
				writer.print("    <trkpt lon=\"");
				// posX is written as longitude and posY as latitude, elevation is truncated to an
				// int, and accuracy goes into src as acc=value, the form GPXSimulator reads back.
				writer.print(location.posX);
				writer.print("\" lat=\"");
				writer.print(location.posY);
				writer.print("\"><time>");
				writer.print(tdFormat.format(new Date(location.timeStamp)));
				writer.print("</time><ele>");
				writer.print((int) location.altitude);
				writer.print("</ele><src>");
				writer.print("acc=");
				writer.print(location.accuracy);
				writer.print("</src>");
				writer.println("</trkpt>");
			} catch (Exception e) {
				Debug.warning("could not finish gpx file", e);
				cleanup();
			}
		}
	}

	public void stop() {
		if (writer != null) {
			try {
				Debug.output("close GPX file");
				writer.println("    </trkseg>");
				writer.println("  </trk>");
				writer.println("</gpx>");
				writer.flush();
			} catch (Exception e) {
				Debug.warning("could not finish gpx file", e);
			}

			// cleanup runs even when the closing tags failed, so the writer is closed and logging
			// ends either way.
			cleanup();
		}
	}
}
