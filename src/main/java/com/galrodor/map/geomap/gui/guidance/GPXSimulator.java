/*
 * Replays a GPX file as a location source. Each constructor reads the whole document up front into
 * locations, taking waypoints, route points and track points in document order. It also reads
 * optional metadata tags, including a startOffset in seconds. Adding the first non-null listener
 * schedules a GPXFixRunnable on the map component. That runnable walks locations from locationsPos
 * and delivers them to listener with their original spacing in time. dispose clears listener,
 * which stops the replay at its next run.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.navigation.Location;
import com.galrodor.map.geomap.gui.MapComponent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class GPXSimulator implements LocationProducer {
	protected MapComponent mapComponent = null;
	/**
	 * Listener chain built by LocationListenerList; the replay checks it on every step and stops
	 * when it is null.
	 */
	protected LocationListenerList listener = null;
	protected Hashtable tags = null;
	/**
	 * Milliseconds to skip from the track's first timestamp before replay begins.
	 */
	protected long startOffset = 0;
	protected Vector locations = null;
	/**
	 * Index of the next location to deliver, shared with and advanced by GPXFixRunnable.
	 */
	protected int locationsPos = 0;
	/**
	 * Same pattern GPXLogger writes, so its files parse here.
	 */
	SimpleDateFormat tdFormat;

	protected GPXFixRunnable fixRunnable = null;

	public GPXSimulator(MapComponent mapComponent, InputStream in)
			throws Exception {
		this.mapComponent = mapComponent;
		tdFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'Z");

		// The stream is read completely here; any parse error propagates out of the constructor.
		BufferedInputStream bin = new BufferedInputStream(in, 8192);
		readGPX(bin);
	}

	public GPXSimulator(MapComponent mapComponent, String filename)
			throws Exception {
		this(mapComponent, new FileInputStream(filename));
	}

	public GPXSimulator(MapComponent mapComponent, File file) throws Exception {
		this(mapComponent, new FileInputStream(file));
	}

	/**
	 * Converts seconds to milliseconds, e.g. 90 gives 90000; it replaces a startOffset tag read
	 * during construction and only counts if set before the replay's first run.
	 */
	public void setStartOffset(int offsetInSeconds) {
		startOffset = offsetInSeconds * 1000;
	}

	public boolean isLocationAvailable(int locationClasses) {
		// the simulator never reports a location class as available
		return false;
	}

	public boolean isSensorAvailable(int sensorType) {
		return false;
	}

	public Hashtable getTags() {
		return tags;
	}

	public boolean getLastLocation(int locationClasses, Location result) {
		if ((0 != 0) && (locationsPos >= 0)
				&& (locationsPos < locations.size())) {
			result.copyFrom((Location) locations.elementAt(locationsPos));
			return true;
		} else
			return false;
	}

	public void dispose() {
		listener = null;
	}

	public void readGPX(InputStream in) throws Exception {
		// Each call replaces the list and restarts replay at the first location.
		locations = new Vector();
		locationsPos = 0;

		XmlPullParser parser = new KXmlParser();

		Reader r = new InputStreamReader(in);

		parser.setInput(r);
		parse(parser);
		Debug.output("GPX read successfully! Found " + locations.size()
				+ " gps points");
	}

	/**
	 * Reads to the end of the document, descending into gpx elements and skipping every other
	 * top-level element with its content.
	 */
	private void parse(XmlPullParser parser) throws Exception {
		int token;
		do {
			token = parser.next();
			if (token == XmlPullParser.START_TAG) {
				String tag = parser.getName();

				if ("gpx".equals(tag)) {
					parseGPX(parser);
				} else {
					skipContent(parser);
				}
			}
		} while (token != XmlPullParser.END_DOCUMENT);
	}

	private void parseGPX(XmlPullParser parser) throws Exception {
		// nextTag returns the enclosing element's END_TAG after its last child, which ends the
		// loop; each parse method below relies on the same pattern.
		while ((parser.nextTag() == XmlPullParser.START_TAG)) {
			String tag = parser.getName();
			if ("metadata".equals(tag)) {
				parseMetadata(parser);
			} else if ("wpt".equals(tag)) {
				parseWptType(parser);
			} else if ("rte".equals(tag)) {
				parseRteType(parser);
			} else if ("trk".equals(tag)) {
				parseTrkType(parser);
			} else {
				skipContent(parser);
			}
		}
	}

	/**
	 * Consumes tokens up to the end tag matching a start tag already read. Example: for
	 * <a><b/></a> after reading a, b's start raises depth to 2, its end lowers it to 1, and a's
	 * end to 0.
	 */
	private void skipContent(XmlPullParser parser) throws Exception {
		int deep = 1; // we already found the start tag
		while (deep > 0) {
			int token = parser.next();
			if (token == XmlPullParser.START_TAG) {
				deep++;
			}
			if (token == XmlPullParser.END_TAG) {
				deep--;
			}
		}
	}

	private void parseMetadata(XmlPullParser parser) throws Exception {
		while ((parser.nextTag() == XmlPullParser.START_TAG)) {
			String tag = parser.getName();
			if ("extensions".equals(tag)) {
				parseExtensions(parser);
			} else {
				skipContent(parser);
			}
		}
	}

	private void parseExtensions(XmlPullParser parser) throws Exception {
		while ((parser.nextTag() == XmlPullParser.START_TAG)) {
			String tag = parser.getName();
			if ("tags".equals(tag)) {
				parseTags(parser);
			} else {
				skipContent(parser);
			}
		}
	}

	private void parseTags(XmlPullParser parser) throws Exception {
		// A later tags element replaces earlier tags entirely.
		tags = new Hashtable();
		int count = parser.getAttributeCount();
		for (int idx = 0; idx < count; idx++) {
			String name = parser.getAttributeName(idx);
			String value = parser.getAttributeValue(idx);
			tags.put(name, value);
		}
		// Attributes are read while still on the start tag; skipContent then consumes up to the
		// tags end tag.
		checkTags();
		skipContent(parser);
	}

	private void checkTags() {
		String startOffsetString = (String) tags.get("startOffset");
		// Example: "30" gives 30000 ms; a missing tag resets the offset to 0, and a non-numeric
		// value throws out of the constructor.
		startOffset = (startOffsetString != null) ? Long
				.parseLong(startOffsetString)
				* 1000 : 0;
	}

	private void parseRteType(XmlPullParser parser) throws Exception {
		while ((parser.nextTag() == XmlPullParser.START_TAG)) {
			String tag = parser.getName();
			if ("rtept".equals(tag)) {
				parseWptType(parser);
			} else {
				skipContent(parser);
			}
		}
	}

	private void parseTrkType(XmlPullParser parser) throws Exception {
		while ((parser.nextTag() == XmlPullParser.START_TAG)) {
			String tag = parser.getName();
			if ("trkseg".equals(tag)) {
				parseTrkSegType(parser);
			} else {
				skipContent(parser);
			}
		}
	}

	private void parseTrkSegType(XmlPullParser parser) throws Exception {
		while ((parser.nextTag() == XmlPullParser.START_TAG)) {
			String tag = parser.getName();
			if ("trkpt".equals(tag)) {
				parseWptType(parser);
			} else {
				skipContent(parser);
			}
		}
	}

	private void parseWptType(XmlPullParser parser) throws Exception {
		// Attributes must be read before nextTag leaves the start tag; a missing lon or lat makes
		// parseDouble throw below.
		String lon_str = parser.getAttributeValue(null, "lon");
		String lat_str = parser.getAttributeValue(null, "lat");
		String time_str = null;
		String ele_str = null;
		String acc_str = null;
		while ((parser.nextTag() == XmlPullParser.START_TAG)) {
			String tag = parser.getName();
			if ("time".equals(tag)) {
				time_str = parser.nextText();
			} else if ("ele".equals(tag)) {
				ele_str = parser.nextText();
			} else if ("src".equals(tag)) {
				// Only src text of the form acc=value, as GPXLogger writes it, yields an accuracy;
				// "acc=12.5" gives 12.5, other text gives 0.
				acc_str = parser.nextText();
				if (acc_str.startsWith("acc="))
					acc_str = acc_str.substring(4);
				else
					acc_str = null;
			} else {
				skipContent(parser);
			}
		}

		Location l = new Location();

		l.posX = Double.parseDouble(lon_str);
		l.posY = Double.parseDouble(lat_str);
		// A point without time gets timestamp 0; missing elevation or accuracy likewise become 0.
		l.timeStamp = 0;
		if (time_str != null)
			l.timeStamp = tdFormat.parse(time_str).getTime();

		if (ele_str == null)
			l.altitude = 0;
		else
			l.altitude = Double.parseDouble(ele_str);

		if (acc_str == null)
			l.accuracy = 0;
		else
			l.accuracy = Double.parseDouble(acc_str);
		locations.addElement(l);
	}

	public void addLocationListener(LocationListener l, int locationClasss) {
		listener = LocationListenerList.add(listener, l, locationClasss);
		// Only the first non-null listener starts the replay; fixRunnable is kept, so later
		// listeners join the running replay without rescheduling it.
		if ((l != null) && (fixRunnable == null)) {
			fixRunnable = new GPXFixRunnable(this);
			mapComponent.asyncExec(fixRunnable);
		}
	}

	public void removeLocationListener(LocationListener l) {
		listener = LocationListenerList.remove(listener, l);
	}

}
