/*
 * Loads GPX XML, optionally gzip-compressed, or the compact binary GPC track format into a feature
 * collection of waypoints, routes, tracks and their points, and in editable mode writes the
 * collection back as GPX. init stores the file name and editable flag, and initializeFeatures
 * opens the stream through the locator, then hands it either to the SAX handler GPXHandler or to
 * parseGPCFile. Both paths create every point through createWaypoint, which shares
 * last_waypoint_feature with finishWaypoints to decide whether a point starts or extends a line
 * and to mark first and last points. data_boundingbox grows with each added feature and is
 * reported by getBoundingBox. In editable mode, lines are GPXLineShape objects whose GPXPoints
 * each carry their own point feature, so edits keep lines and point features in step.
 */
package com.galrodor.map.geomap.feature.gpx;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.FeatureEnumeration;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.WorkerThreadFeatureLoader;
import com.galrodor.map.geomap.feature.model.FeatureDescription;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.feature.props.PropertySet;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoubleRefGeometry;
import com.galrodor.map.geomap.geo.MathUtils;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;
import com.galrodor.map.geomap.geo.shape.DoubleRefGeometryShape;
import com.galrodor.map.geomap.util.compression.NumberCompressor;
import com.galrodor.map.geomap.util.io.InputStreamBitReader;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/////////////////////////////////////////////////////////////////////////////
/// Feature loader for GPX files (and the GPC format)
/////////////////////////////////////////////////////////////////////////////

public class GPXFeatureLoader extends WorkerThreadFeatureLoader
{
	/**
	 * Point types are compared by reference in createWaypoint and finishWaypoints, so feature
	 * types must be assigned from these constants and not from equal strings built elsewhere.
	 */
	public static final String TYPE_GPX_WAYPOINT	= "gpx-waypoint";
	public static final String TYPE_GPX_ROUTE		= "gpx-route";
	public static final String TYPE_GPX_ROUTEPOINT	= "gpx-routepoint";
	public static final String TYPE_GPX_TRACK		= "gpx-track";
	public static final String TYPE_GPX_TRACKPOINT	= "gpx-trackpoint";

    /**
     * Distance around the earth in meters, used to turn meters into degrees: 360/C gives about
     * 8.999e-6 degrees of latitude per meter.
     */
    public final static double WORLD_CIRCUMFERENCE = 40003419.483063774;
    public final static double WORLD_RADIUS        = 6371640;

	/**
	 * Whitelist used by GPXHandler.characters: text of a child element is kept as a property only
	 * if the element name is listed here.
	 */
	public static final String [] GPX_ATTRIBUTES = {
		"ele",
		"time",
		"magvar",
		"geoidheight",
		"name",
		"cmt",
		"desc",
		"src",
		"sym",
		"type",
		"fix",
		"sat",
		"hdop",
		"vdop",
		"pdop",
		"ageofdgpsdata",
		"dgpsid",
		"number"
	};

    /**
     * Taken from the "file" property and used for two things: as the key for reading through the
     * locator and as a plain file path when editSave writes. Its suffix selects the format: ".gpc"
     * means binary GPC, while ".gz" or ".gpz" means gzip-compressed GPX.
     */
    String gpx_file = null;

	StreamLocator locator   = null;
	boolean loaded          = false;
	/**
	 * Union of the bounds of every feature added while loading; tmp_boundingbox is scratch space
	 * that is overwritten for each feature before being merged in.
	 */
	BoundingBox data_boundingbox = new BoundingBox();
	BoundingBox tmp_boundingbox  = new BoundingBox();

	/**
	 * Pre-incremented by getNextID, so the first id handed out is 1.
	 */
	int id_counter       = 0;
	/**
	 * Most recent point created since the last finishWaypoints call; null means the next point
	 * starts a new line and gets the "first" property.
	 */
	Feature last_waypoint_feature = null; // special hack to activate last point of road

	/**
	 * Assigned at the start of initializeFeatures; every parse path and createGPXPoint add
	 * features to it, so it must be set before any of them run.
	 */
	FeatureCollection collection = null;

	////////////////////////////////////////////////////////////////////////

	public GPXFeatureLoader(String name)
    {
        super(name);
    }

	public GPXFeatureLoader()
    {
    }

	protected void setupCollection(FeatureCollection collection)
	{
		// Clearing is turned off after the base setup; all features are added once in
		// initializeFeatures, and handleRequests adds nothing.
		super.setupCollection(collection);
		collection.enableClear(false);
	}

    public void init(SDFNode props, StreamLocator locator) throws Exception
    {
        // The base init runs first; then "file" is read, along with "editable" (default false)
        // into the inherited flag.
        super.init(props, locator);

        gpx_file = props.getString("file");
		editable = props.getBoolean("editable", false);

		this.locator = locator;
    }

	protected void initializeFeatures() throws Exception
	{
		// Every parse method below writes into this collection.
		collection = getFeatureCollection();

		// open stream
		InputStream in = locator.getStream(gpx_file);
		// A missing stream is an error only when not editable; an editable loader starts empty, so
		// a new file can be created by saving.
		if (in == null) {
			if (!editable)
				throw new Exception("file '"+gpx_file+"' not found");
		} else {
			try {
			// read file

			if (gpx_file.endsWith(".gpc")) {
				parseGPCFile(in);

			} else {

				if (gpx_file.endsWith(".gz") || gpx_file.endsWith(".gpz")) {
					in = new GZIPInputStream(in);
				}

				XMLReader xr = XMLReaderFactory.createXMLReader();
				// do not resolve external entities
				try {
					// Turning off external entities keeps the parser from fetching outside
					// content; a parser that does not know these features throws, and that
					// exception is ignored.
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException e) {
					// parser does not support these features
				}
				GPXHandler handler = new GPXHandler();
				xr.setContentHandler(handler);
				// GPXHandler inherits DefaultHandler's error methods: recoverable errors are
				// ignored and fatal errors are thrown as SAXParseException.
				xr.setErrorHandler(handler);

				// parse gpx
				try {
					// On a parse error the stack trace is printed and loading stops, but every
					// feature already added to the collection stays there.
					xr.parse(new InputSource(in));
				} catch (SAXParseException e) {
					e.printStackTrace();
				}

			}
			} finally {
				// The stream is closed in finally; if gzip-wrapped, closing the wrapper also
				// closes the locator's stream.
				in.close();
			}
		}
	}

    protected double getLongitudePerMeter(double latitude)
    {
        // Degrees of longitude per meter at the given latitude, found by dividing 360 by the
        // length of that circle of latitude. At 60° the cosine is 0.5, giving about 1.8e-5 degrees
        // per meter.
        return 360/(WORLD_CIRCUMFERENCE * MathUtils.degCos(latitude));
    }

    //----------------------------- GPC loader -----------------------------
    void addGPCPoint(double x, double y, Feature feature)
    {
        // x is longitude and y latitude; each GPC point becomes a trackpoint feature chained into
        // the given track's line, and the bounds grow by the point.
        Debug.output("add GPC point: "+x+","+y);
        Feature waypoint_feature = createWaypoint(x, y, GPXFeatureLoader.TYPE_GPX_TRACKPOINT, feature);
        collection.addFeature(waypoint_feature);
        data_boundingbox.addPoint(x, y);
    }

	public void parseGPCFile(InputStream in) throws Exception
    {
        // Forced off because GPC tracks use DoubleGeometryShape; in editable mode createWaypoint
        // would cast the parent shape to GPXLineShape and fail.
        editable = false;

        // check format and version
        String format = NumberCompressor.readCompressedString(in);
        String version = NumberCompressor.readCompressedString(in);
        if (!format.equals("GPC"))
            throw new Exception("cannot read gpc format '"+format+"'");

        if (version.equals("2.0"))
            parseGPCFile20(in);
        else if (version.equals("3.0"))
            parseGPCFile30(in);
        else
            throw new Exception("cannot read gpc format '"+format+"' with version '"+version+"'");
    }

    public void parseGPCFile20(InputStream in) throws Exception
    {
        // read parameters
        int size = NumberCompressor.readCompressedUInt(in);
        Hashtable<String,String> params = new Hashtable<String,String>();

        for (int co=0; co<size; co++) {
            String key = NumberCompressor.readCompressedString(in);
            String value = NumberCompressor.readCompressedString(in);
            params.put(key, value);
        }

        String precision_str = params.get("precision");
        // Degrees per stored integer unit; the factor 1/precision turns units into degrees, so
        // with the default 1e-6, 1,000,000 units make one degree.
        double precision = 1e-6;
        if (precision_str != null) {
            precision = Double.parseDouble(precision_str);
        }
        double _longitudeFac = 1/precision;
        double _latitudeFac = 1/precision;

        String max_speed_str = params.get("max-speed");
        double max_speed = 300;
        if (max_speed_str != null) {
            max_speed = Double.parseDouble(max_speed_str);
        }
        // The default of 300 km/h becomes about 83.33 m/s.
        max_speed /= 3.6; // convert from Km/h to m/s

        // read data
        PushbackInputStream pin = new PushbackInputStream(in);

        int _longitudeAnchorTime=0, _latitudeAnchorTime=0;
        double _longitudeAnchor=0.0, _latitudeAnchor=0.0;
        double _latitudeSlope=0, _longitudeSlope=0;
        double _speedUnit = 0;

        // Version 2.0 puts all points into this single track feature.
        Feature feature = new Feature();
        feature.type = GPXFeatureLoader.TYPE_GPX_TRACK;
        feature.id = getNextID();
        feature.shape = new DoubleGeometryShape();
        feature.properties = new ArrayPropertySet();

        while (true) {

            // check data stream for more data
            int value = pin.read();
            if (value < 0)
                break;
            pin.unread(value);

            // A header with start time, longitude and latitude is read whenever either anchor time
            // is 0, which holds at the start of the stream.
            if (_longitudeAnchorTime == 0 || _latitudeAnchorTime == 0) {
                // new section

                _latitudeAnchorTime = _longitudeAnchorTime = NumberCompressor.readCompressedUInt(pin);

                _longitudeSlope = 0;
                _longitudeAnchor = (double) NumberCompressor.readCompressedSInt(pin) / _longitudeFac;

                _latitudeSlope = 0;
                _latitudeAnchor = (double) NumberCompressor.readCompressedSInt(pin) / _latitudeFac;

                // speed factor depends on latitude

                // degrees of longitude per meter at this latitude
                double degreePerMeter = getLongitudePerMeter(_latitudeAnchor);
                double maxDegreePerSecond /*deg/s*/ = max_speed /*m/s*/ * degreePerMeter;
                // Slope unit in integer units per second: top speed spread over 125 byte steps, so
                // a signed byte of up to ±127 covers about ±top speed. With the defaults at the
                // equator: 83.33 m/s × 8.999e-6 deg/m × 1e6 / 125 ≈ 6.0 units per step. The same
                // unit is used for both axes.
                _speedUnit = maxDegreePerSecond*_latitudeFac / 125 /*units*/;

                // add initial point
                addGPCPoint(_longitudeAnchor, _latitudeAnchor, feature);

            }

            // compute next data
            int duration = NumberCompressor.readCompressedUInt(pin);
            // The byte cast maps the raw read of 0..255 to -128..127, which gives the new slope's
            // sign.
            double v = _speedUnit*((byte) pin.read());

            // decode longitude/latitude change and time
            boolean longitudeChange;
            // The low bit of the duration selects the axis, even for longitude and odd for
            // latitude, and the rest is the duration; for example, 7 means latitude with duration
            // 3.
            if (duration % 2 == 0)
                longitudeChange = true;
            else
                longitudeChange = false;
            duration /= 2;

            int latestTime;
            // Each axis anchor only moves when that axis changes, so the next event time counts
            // from whichever anchor is later.
            if (_longitudeAnchorTime > _latitudeAnchorTime)
                latestTime = _longitudeAnchorTime;
            else
                latestTime = _latitudeAnchorTime;
            int nextTime = latestTime + duration;

            if (longitudeChange) {
                int dt = nextTime-_longitudeAnchorTime;
                // Moves the longitude anchor along its old slope to the event time and converts
                // units to degrees; a slope of 6 units/s over 10 s with a factor of 1e6 adds 6e-5
                // degrees.
                _longitudeAnchor += dt*_longitudeSlope/_longitudeFac;
                _longitudeAnchorTime = nextTime;
                _longitudeSlope = v;

                // The other axis is not re-anchored; its value at nextTime is extrapolated from
                // its own anchor and slope.
                addGPCPoint(_longitudeAnchor, _latitudeAnchor+(nextTime-_latitudeAnchorTime)*_latitudeSlope/_latitudeFac, feature);

            } else {
                int dt = nextTime-_latitudeAnchorTime;
                _latitudeAnchor += dt*_latitudeSlope/_latitudeFac;
                _latitudeAnchorTime = nextTime;
                _latitudeSlope = v;

                addGPCPoint(_longitudeAnchor+(nextTime-_longitudeAnchorTime)*_longitudeSlope/_longitudeFac, _latitudeAnchor, feature);
            }
        }

        // After the data ends, the last trackpoint is marked, and then the whole track and its
        // bounds are added.
        finishWaypoints();
        collection.addFeature(feature);
        feature.shape.getBoundingBox(tmp_boundingbox);
        data_boundingbox.addBoundingBox(tmp_boundingbox);
    }

    double getDeltaLongitude(double dist, double lat)
    {
        // Degrees of longitude covered by dist meters at latitude lat (in degrees), using Math.cos
        // on radians.
        return 360.0*dist/(WORLD_CIRCUMFERENCE*Math.cos(lat*Math.PI/180));
    }

    double getDeltaLatitude(double dist)
    {
        // Degrees of latitude covered by dist meters; for 1 m this is about 8.999e-6.
        return 360.0*dist/(WORLD_CIRCUMFERENCE);
    }

    public void parseGPCFile30(InputStream in) throws Exception
    {
        // read parameters
        int size = NumberCompressor.readCompressedUInt(in);
        Hashtable<String,String> params = new Hashtable<String,String>();

        for (int co=0; co<size; co++) {
            String key = NumberCompressor.readCompressedString(in);
            String value = NumberCompressor.readCompressedString(in);
            params.put(key, value);
        }

        // Version 3.0 parameters: speed-unit-factor (default 10), precision (default 1e-6, but a
        // given value is divided by √2 and multiplied by the factor) and max-speed (default 100).
        double speedUnitFactor = 10;
        String speedUnitFactorStr = params.get("speed-unit-factor");
        if (speedUnitFactorStr != null)
            speedUnitFactor = Double.parseDouble(speedUnitFactorStr);

        double precision = 1e-6;
        String precision_str = params.get("precision");
        if (precision_str != null) {
            precision = Double.parseDouble(precision_str)/Math.sqrt(2)*speedUnitFactor;
        }

        double maxSpeed = 100;
        String maxSpeedStr = params.get("max-speed");
        if (maxSpeedStr != null)
            maxSpeed = Double.parseDouble(maxSpeedStr);
        // The largest change per time unit, in stored units, that sizes each delta's bit field;
        // with defaults it is 100×10/1e-6 = 1e9.
        double speedUnit = maxSpeed*speedUnitFactor/precision;

        if (in instanceof FileInputStream)
            System.out.println(((FileInputStream)in).getChannel().position());

        // read data
        InputStreamBitReader bitIn = new InputStreamBitReader(in);
        Feature feature = null;

        double longitudeFac = 0;
        double longitudeAnchor=0.0f, longitudeAnchorTime=0, longitudeSlope=0, longitudeSlopeTime=0;

        double latitudeFac = 0;
        double latitudeAnchor=0.0f, latitudeAnchorTime=0, latitudeSlope=0, latitudeSlopeTime=0;

        // Starts true so the first iteration creates a feature and reads a header; the feature
        // therefore exists before any read can fail.
        boolean newSection = true;

        section_loop: while (true)
        {
            try
            {
                if (newSection)
                {
                    // At each section start the previous section's track is committed with its
                    // bounds before a new one is created.
                    if (feature != null)
                    {
                        collection.addFeature(feature);
                        feature.shape.getBoundingBox(tmp_boundingbox);
                        data_boundingbox.addBoundingBox(tmp_boundingbox);
                    }

                    // section starts

                    feature = new Feature();
                    feature.type = GPXFeatureLoader.TYPE_GPX_TRACK;
                    feature.id = getNextID();
                    feature.shape = new DoubleGeometryShape();
                    feature.properties = new ArrayPropertySet();

                    longitudeAnchorTime = NumberCompressor.readCompressedUInt(bitIn);
                    latitudeAnchorTime = longitudeAnchorTime;
                    longitudeAnchor = NumberCompressor.readCompressedSInt(bitIn);
                    latitudeAnchor = NumberCompressor.readCompressedSInt(bitIn);

                    // compute factors

                    double deltaLatitude = getDeltaLatitude(1.0);
                    // Units per degree of latitude: the speed unit factor divided by degrees per
                    // meter, 10/8.999e-6 ≈ 1.111e6 with defaults, so one unit is about 0.1 m.
                    latitudeFac = speedUnitFactor/deltaLatitude;
                    latitudeAnchor /= latitudeFac;
                    latitudeSlope = latitudeSlopeTime = 0.0;

                    // Longitude's factor depends on the latitude just decoded, so latitude has to
                    // be converted first.
                    double deltaLongitude = getDeltaLongitude(1.0, latitudeAnchor);
                    longitudeFac = speedUnitFactor/deltaLongitude;
                    longitudeAnchor /= longitudeFac;
                    longitudeSlope = longitudeSlopeTime = 0.0;

                    // add section start point

                    addGPCPoint(longitudeAnchor, latitudeAnchor, feature);

                    newSection = false;
                }

                // read delta from data stream

                // even time value: longitude change, odd: latitude change; negative: control value
                long timeDelta = NumberCompressor.readCompressedSInt(bitIn);

                // END: when time is negative
                if (timeDelta < 0)
                {
                    // ensure last point to be written
                    double longitude = longitudeAnchor + longitudeSlopeTime*longitudeSlope;
                    double latitude = latitudeAnchor + latitudeSlopeTime*latitudeSlope;
                    Debug.output("last point of section: "+longitude+","+latitude);
                    addGPCPoint(longitude, latitude, feature);

                    // -1 ends the file; -2 marks the last point, resets line state and starts a
                    // new feature on the next iteration; any other negative value stops decoding.
                    if (timeDelta == -1) // EOF
                    {
                        Debug.output("end of file");
                        break section_loop;
                    }
                    else if (timeDelta == -2) // NEW SECTION
                    {
                        Debug.output("new section");
                        finishWaypoints();
                        newSection = true;
                    }
                    else
                    {
                        Debug.warning("invalid special time "+timeDelta);
                        break section_loop;
                    }
                }
                else
                {
                    boolean longitudeChange;
                    // The value is not negative here, so % and /= 2 split it cleanly; for example,
                    // 10 means a longitude change over 5 time units.
                    if (timeDelta % 2 == 0)
                        longitudeChange = true;
                    else
                        longitudeChange = false;

                    timeDelta /= 2;

                    // read next delta from data stream

                    // approximate bit size
                    int bit_size = 0;
                    // Bit width is the number of bits in timeDelta×speedUnit+1, the largest change
                    // possible at top speed; with defaults, a duration of 1 gives 1e9+1, which
                    // needs 30 bits, and a duration of 0 gives 1 bit.
                    long change_max = (long)(timeDelta*speedUnit+1);
                    while (change_max > 0)
                    {
                        bit_size++;
                        change_max >>= 1;
                    }

                    // read delta
                    int factor = bitIn.readIntBits(bit_size);

                    // convert to signed value (zig-zag coding)
                    if ((factor & 1) == 1)
                        factor = -(factor >> 1)-1; // (not (zigzag >> 1))
                    else
                        factor >>= 1;

                    Debug.output("read factor with "+bit_size+" bits: "+factor+" (duration="+timeDelta+")");

                    if (longitudeChange)
                    {
                        // The previous longitude segment is committed first: the anchor moves to
                        // its end and the anchor time advances by its length, and only then is the
                        // new slope set.
                        longitudeAnchor += longitudeSlope*longitudeSlopeTime;
                        longitudeAnchorTime += longitudeSlopeTime;
                        longitudeSlopeTime = timeDelta;
                        // The slope is in degrees per time unit; a zero duration gets slope 0 so
                        // the division is skipped.
                        longitudeSlope = timeDelta == 0 ? 0 : 2*precision*factor/timeDelta/longitudeFac;

                        // add point
                        double latitude = latitudeAnchor + (longitudeAnchorTime-latitudeAnchorTime)*latitudeSlope;
                        Debug.output("longitude change: "+longitudeAnchor+","+latitude);
                        addGPCPoint(longitudeAnchor, latitude, feature);
                    }
                    else
                    {
                        latitudeAnchor += latitudeSlope*latitudeSlopeTime;
                        latitudeAnchorTime += latitudeSlopeTime;
                        latitudeSlopeTime = timeDelta;
                        latitudeSlope = timeDelta == 0 ? 0 : 2*precision*factor/timeDelta/latitudeFac;

                        // add point
                        double longitude = longitudeAnchor + (latitudeAnchorTime-longitudeAnchorTime)*longitudeSlope;
                        Debug.output("latitude change: "+longitude+","+latitudeAnchor);
                        addGPCPoint(longitude, latitudeAnchor, feature);
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure, such as data ending without a -1 code, prints the trace and stops;
                // points read so far are kept and the current feature is added below.
                e.printStackTrace();
                break section_loop;
            }
        }

        // feature is not null here, because the first loop pass creates it before its first read.
        finishWaypoints();
        collection.addFeature(feature);
        feature.shape.getBoundingBox(tmp_boundingbox);
        data_boundingbox.addBoundingBox(tmp_boundingbox);
    }

    //----------------------------- util -----------------------------

	protected void handleRequests(FeatureLoadBlock block) throws Exception
	{
	}

	public boolean getBoundingBox(BoundingBox bb)
	{
		// features_initialized is inherited; until it is set, bb is left untouched and false is
		// returned.
		if (features_initialized) {
			bb.setTo(data_boundingbox);
			return true;
		}
		return false;
	}

	protected int getNextID()
	{
		// One counter serves tracks, routes, waypoints and their points, giving 1, 2, 3, … in
		// creation order.
		return ++id_counter;
	}

	//----------------------------- waypoint functions -----------------------------

	protected void finishWaypoints()
	{
		// special hack to activate last point of road
		if (last_waypoint_feature != null &&
				 (last_waypoint_feature.type == TYPE_GPX_ROUTEPOINT ||
				  last_waypoint_feature.type == TYPE_GPX_TRACKPOINT)
		)
			last_waypoint_feature.properties.setProperty("last", "true");
		// Clearing this makes the next createWaypoint start a new line and set "first"; only route
		// and track points get "last", never plain waypoints.
		last_waypoint_feature = null;
	}

	/**
	 * In editable mode the coordinates go into a GPXPoint tied to its feature, and the same object
	 * is passed to the parent's line; otherwise the coordinates are copied into a DoublePointShape
	 * and the parent's DoubleGeometryShape.
	 */
	protected Feature createWaypoint(double x, double y, String type, Feature parent)
	{
		Feature waypoint_feature = new Feature();
		waypoint_feature.type = type;

		waypoint_feature.id = getNextID();

		if (editable) {
			GPXPoint p = new GPXPoint(x, y, waypoint_feature);
			DoubleRefGeometryShape waypoint_shape = new DoubleRefGeometryShape();
			waypoint_shape.newPoint(p);
			waypoint_feature.shape = waypoint_shape;
			// connect subpoint with route
			if (parent != null) {
				// Requires the parent shape to match the mode: GPXLineShape when editable, and
				// DoubleGeometryShape otherwise, or the cast fails.
				GPXLineShape gpx_line_shape = (GPXLineShape) parent.shape;
				p.parent = gpx_line_shape; // connect GPXPoint with road
				if (last_waypoint_feature == null) {
					// new route/track
					gpx_line_shape.newLine(p);
				} else {
					// add curve to route/track
					gpx_line_shape.addLinearCurve(p);
				}
			}
		} else {
			waypoint_feature.shape = new DoublePointShape(x, y);
			// connect subpoint with route
			if (parent != null) {
				DoubleGeometryShape geo_shape = (DoubleGeometryShape) parent.shape;
				if (last_waypoint_feature == null) {
					// new route/track
					geo_shape.newLine(x, y);
				} else {
					// add curve to route/track
					geo_shape.addLinearCurve(x, y);
				}
			}
		}

		waypoint_feature.properties = new ArrayPropertySet();
		// Only a route or track point that starts a line is marked "first"; waypoints with no
		// parent never are.
		if (last_waypoint_feature == null &&
				(type == TYPE_GPX_ROUTEPOINT ||	type == TYPE_GPX_TRACKPOINT))
			waypoint_feature.properties.setProperty("first", "true");

		// Set for every point type, which is why GPXHandler calls finishWaypoints after each wpt
		// so a later line still starts fresh.
		last_waypoint_feature = waypoint_feature;
		return waypoint_feature;
	}

	protected GPXPoint createGPXPoint(String parent_type)
	{
		// Builds a point feature with no coordinates for GPXLineShape.createPoint; a "gpx-route"
		// parent type gives a routepoint and any other type a trackpoint.
		Feature waypoint_feature = new Feature();
		waypoint_feature.type = parent_type.equals(TYPE_GPX_ROUTE)  ? TYPE_GPX_ROUTEPOINT : TYPE_GPX_TRACKPOINT;

		waypoint_feature.id = getNextID();
		waypoint_feature.properties = new ArrayPropertySet();

		GPXPoint p = new GPXPoint();
		p.feature = waypoint_feature;

		DoubleRefGeometryShape waypoint_shape = new DoubleRefGeometryShape();
		waypoint_shape.newPoint(p);
		waypoint_feature.shape = waypoint_shape;

		// The point feature joins the collection at once; the caller must set p.parent.
		collection.addFeature(waypoint_feature);
		return p;
	}

	//----------------------------- edit functions -----------------------------

	public Feature editNewFeature(FeatureDescription description) throws Exception
	{
		Feature feature = new Feature();
		// Single-line features get a GPXLineShape so points inserted while editing become point
		// features; the new feature is not added to the collection here.
		if (description.getGeometryType() == FeatureDescription.GEOTYPE_SINGLE_LINE) {
			feature.shape = new GPXLineShape(feature);
		} else {
			feature.shape = new DoubleRefGeometryShape();
		}
		feature.type = description.getType();
		feature.properties = new ArrayPropertySet();
		feature.id = getNextID();
		return feature;
	}

    public void editRemoveFeature(Feature feature) throws Exception
    {
        if (editable) {
            // In editable mode a removed route or track point is first taken out of its parent
            // line, then removed by the base class.
            if (feature.type.equals(TYPE_GPX_ROUTEPOINT) || feature.type.equals(TYPE_GPX_TRACKPOINT)) {
                GPXPoint point = (GPXPoint) ((DoubleRefGeometryShape)feature.shape).points[0];
                if (point.parent != null) {
                    point.parent.removePoint(point);
                }
            }
        }
        super.editRemoveFeature(feature);
    }

	protected void writeAttribute(PropertySet properties, String prop_name, TransformerHandler hd, AttributesImpl atts) throws SAXException
	{
		// The property must be a String or the cast fails; it is written as a child element with
		// text only when present.
		String value = (String) properties.getProperty(prop_name);
		if (value != null) {
			// The shared AttributesImpl is cleared because the caller filled it with lat/lon for
			// the enclosing element.
			atts.clear();
			hd.startElement("", "", prop_name, atts);
			char [] data = value.toCharArray();
			hd.characters(data, 0, data.length);
			hd.endElement("", "", prop_name);
		}
	}

	protected void writePointFeature(String type, Feature feature, TransformerHandler hd, AttributesImpl atts)
			throws SAXException
	{
		// Reads coordinates from a DoubleRefGeometryShape, which only editable-mode points have; y
		// becomes "lat" and x becomes "lon".
		DoublePoint p = ((DoubleRefGeometryShape)feature.shape).points[0];
		atts.clear();
		atts.addAttribute("", "", "lat", "CDATA", Double.toString(p.y));
		atts.addAttribute("", "", "lon", "CDATA", Double.toString(p.x));
		hd.startElement("", "", type, atts);
		// Child elements follow this fixed order whatever order the properties were set in.
		writeAttribute(feature.properties, "ele", hd, atts);
		writeAttribute(feature.properties, "time", hd, atts);
		writeAttribute(feature.properties, "magvar", hd, atts);
		writeAttribute(feature.properties, "geoidheight", hd, atts);
		writeAttribute(feature.properties, "name", hd, atts);
		writeAttribute(feature.properties, "cmt", hd, atts);
		writeAttribute(feature.properties, "desc", hd, atts);
		writeAttribute(feature.properties, "src", hd, atts);
		writeAttribute(feature.properties, "sym", hd, atts);
		writeAttribute(feature.properties, "type", hd, atts);
		writeAttribute(feature.properties, "fix", hd, atts);
		writeAttribute(feature.properties, "sat", hd, atts);
		writeAttribute(feature.properties, "hdop", hd, atts);
		writeAttribute(feature.properties, "vdop", hd, atts);
		writeAttribute(feature.properties, "pdop", hd, atts);
		writeAttribute(feature.properties, "ageofdgpsdata", hd, atts);
		writeAttribute(feature.properties, "dgpsid", hd, atts);
		hd.endElement("", "", type);
	}

	protected void writeRouteTrackAttributes(PropertySet properties, TransformerHandler hd, AttributesImpl atts)
			throws SAXException
	{
		// Routes and tracks share this list; "number" is written only here, not for points.
		writeAttribute(properties, "name", hd, atts);
		writeAttribute(properties, "cmt", hd, atts);
		writeAttribute(properties, "desc", hd, atts);
		writeAttribute(properties, "src", hd, atts);
		writeAttribute(properties, "number", hd, atts);
		writeAttribute(properties, "type", hd, atts);
	}

	protected void writeRouteFeature(Feature feature, TransformerHandler hd, AttributesImpl atts) throws SAXException
	{
		atts.clear();
		hd.startElement("", "", "rte", atts);
		writeRouteTrackAttributes(feature.properties, hd, atts);
		GPXLineShape shape = (GPXLineShape) feature.shape;
		// Each line point is a GPXPoint whose own feature supplies coordinates and properties, so
		// editing a point feature changes the saved route.
		for (int i=0; i<shape.size; i++) {
			writePointFeature("rtept", ((GPXPoint) shape.points[i]).feature, hd, atts);
		}
		hd.endElement("", "", "rte");
	}

	protected void writeTrackFeature(Feature feature, TransformerHandler hd, AttributesImpl atts) throws SAXException
	{
		atts.clear();
		hd.startElement("", "", "trk", atts);
		writeRouteTrackAttributes(feature.properties, hd, atts);
		GPXLineShape shape = (GPXLineShape) feature.shape;
		boolean req_close = false;
		// Each TYPE_LINE point opens a new trkseg, and req_close ensures every opened segment is
		// closed once; for example, types LINE, CURVE, LINE give two segments of 2 and 1 points,
		// and an empty shape gives a trk with no trkseg.
		for (int i=0; i<shape.size; i++) {
			// a line start point opens a new track segment
			if (shape.types[i] == DoubleRefGeometry.TYPE_LINE) {
				if (req_close)
					hd.endElement("", "", "trkseg");
				req_close = true;
				atts.clear();
				hd.startElement("", "", "trkseg", atts);
			}
			writePointFeature("trkpt", ((GPXPoint) shape.points[i]).feature, hd, atts);
		}
		if (req_close)
			hd.endElement("", "", "trkseg");
		hd.endElement("", "", "trk");
	}

	protected void writeFeature(Feature feature, TransformerHandler hd, AttributesImpl atts) throws SAXException
	{
		// Route and track points are skipped at this level because their parents write them; types
		// not listed are not written.
		if (feature.type.equals(TYPE_GPX_WAYPOINT)) {
			writePointFeature("wpt", feature, hd, atts);
		} else if (feature.type.equals(TYPE_GPX_ROUTE)) {
			writeRouteFeature(feature, hd, atts);
		} else if (feature.type.equals(TYPE_GPX_TRACK)) {
			writeTrackFeature(feature, hd, atts);
		}
	}

	public void editSave() throws Exception
	{
		// Nothing is written unless the collection was modified; the target is gpx_file opened as
		// a plain file path.
		if (isModified()) {

			OutputStream out = new FileOutputStream(gpx_file);
			try {

			if (gpx_file.endsWith(".gz") || gpx_file.endsWith(".gpz")) {
				// out is replaced so that the finally block closes the gzip stream, which writes
				// its trailer and closes the file.
				out = new GZIPOutputStream(out);
			}

			StreamResult streamResult = new StreamResult(out);
			SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
			TransformerHandler hd = tf.newTransformerHandler ();
			Transformer serializer = hd.getTransformer();
			serializer.setOutputProperty("encoding", "UTF-8");
			serializer.setOutputProperty("indent", "yes");

			hd.setResult(streamResult);
			hd.startDocument();
			// document tag
			AttributesImpl atts = new AttributesImpl();
			// The root element's attributes are set here; the same AttributesImpl is then reused
			// and cleared by every nested writer.
			atts.addAttribute("", "", "version", "CDATA", "1.1");
			atts.addAttribute("", "", "creator", "CDATA", "MapVizard");
			atts.addAttribute("", "", "xmlns:xsi", "CDATA", "http://www.w3.org/2001/XMLSchema-instance");
			atts.addAttribute("", "", "xsi:schemaLocation", "CDATA", "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd");
			hd.startElement("http://www.topografix.com/GPX/1/1", "", "gpx", atts);
			// features
			FeatureEnumeration features = collection.getFeatures();
			while (true) {
				Feature feature = features.nextFeature();
				// The enumeration ends by returning null.
				if (feature == null)
					break;
				writeFeature(feature, hd, atts);
			}

			hd.endElement("", "", "gpx");
			hd.endDocument();
			} finally {
				out.close();
			}
		}
	}

	////////////////////// GPXHandler //////////////////////

	class GPXHandler extends DefaultHandler
	{
		/**
		 * Open wpt, rte, trk, rtept and trkpt elements hold their Feature; every other element
		 * holds its name. Each startElement pushes exactly one entry and each endElement pops one,
		 * so depth always matches nesting.
		 */
		Stack element_stack = new Stack();

		public GPXHandler()
		{
		}

		public void startDocument() throws SAXException
		{
		}

		public void endDocument() throws SAXException
		{
		}

		public void startElement(String uri, String name, String qName, Attributes attrs)
			throws SAXException
		{
			// process standard GPX attributes or ignore

			if (name.equals("wpt")) {

				appendWaypoint(attrs, TYPE_GPX_WAYPOINT, null);

			} else if (name.equals("rtept")) {

				// The top of the stack is the enclosing rte feature.
				Feature route_feature = (Feature) element_stack.peek();
				appendWaypoint(attrs, TYPE_GPX_ROUTEPOINT, route_feature);

			} else if (name.equals("trkseg")) {

				// put element into stack
				element_stack.push(name);

			} else if (name.equals("trkpt")) {

				// The top of the stack is the "trkseg" name, with the trk feature just below it,
				// hence size-2.
				Feature track_feature = (Feature) element_stack.elementAt(element_stack.size()-2);
				appendWaypoint(attrs, TYPE_GPX_TRACKPOINT, track_feature);

			} else if (name.equals("rte") || name.equals("trk")) {

				Feature feature = new Feature();
				feature.type = name.equals("rte") ? TYPE_GPX_ROUTE : TYPE_GPX_TRACK;
				feature.id = getNextID();

				// The line shape type must follow the editable mode, because createWaypoint casts
				// to it.
				if (editable) {
					feature.shape = new GPXLineShape(feature);
				} else {
					feature.shape = new DoubleGeometryShape();
				}

				feature.properties = new ArrayPropertySet();

				element_stack.push(feature); // put into stack

			} else if (name.equals("attribute") &&
					   element_stack.peek().equals("extensions") && element_stack.size() >= 2 && element_stack.elementAt(element_stack.size()-2) instanceof Feature) {
				// An "attribute" element inside "extensions" directly under a feature stores its
				// name/value pair as a property, which lets non-standard properties load.
				Feature feature = (Feature) element_stack.elementAt(element_stack.size()-2);
				String attr_name = attrs.getValue("name");
				String attr_value = attrs.getValue("value");
				feature.properties.setProperty(attr_name, attr_value);
				// put element into stack
				element_stack.push(name);
			} else {
				// put element into stack
				element_stack.push(name);
			}
		}

		public void characters(char[] ch, int start, int length) throws SAXException
		{
			int size = element_stack.size();
			// Text counts only when the innermost element is a whitelisted name sitting directly
			// inside a Feature.
			if (size < 2)
				return;

			// ignore there is no feature
			if (!(element_stack.elementAt(size-2) instanceof Feature) || !(element_stack.elementAt(size-1) instanceof String))
				return;

			Feature feature = (Feature) element_stack.elementAt(size-2);
			String name = (String) element_stack.elementAt(size-1);

			// test if property is of standard type
			{
				boolean found = false;
				for (int i=0; i<GPX_ATTRIBUTES.length; i++) {
					if (GPX_ATTRIBUTES[i].equals(name)) {
						found = true;
						break;
					}
				}
				// ignore non standard GPX attribute
				if (!found) return;
			}

			// SAX may split one element's text over several calls, so the pieces are joined: "12"
			// then "3.4" gives "123.4".
			Object old_value = feature.properties.getProperty(name);
			String new_value;
			if (old_value instanceof String)
				new_value = ((String) old_value)+new String(ch, start, length);
			else
				new_value = new String(ch, start, length);

			feature.properties.setProperty(name, new_value);
		}

		public void endElement(String uri, String name, String qName)
		{
			// Ending a route or segment closes the current line, so the next segment of the same
			// track starts a new line. A waypoint is no part of a line, so the next line starts anew.
			if (name.equals("rte") || name.equals("trkseg") || name.equals("wpt")) {
				finishWaypoints();
			}

			// The feature on top is committed when its element closes, so a route or track enters
			// the collection after its points, with its full bounds.
			if (name.equals("wpt") || name.equals("rte") || name.equals("trk") || name.equals("rtept") || name.equals("trkpt")) {
				// add feature to collection
				Feature cur_feature = (Feature) element_stack.peek();
				collection.addFeature(cur_feature);
				cur_feature.shape.getBoundingBox(tmp_boundingbox);
				data_boundingbox.addBoundingBox(tmp_boundingbox);
			}

			// remove element from stack
			element_stack.pop();
		}

		//////////////////////

		protected void appendWaypoint(Attributes attrs, String type, Feature parent)
		{
			// A missing lon or lat makes parseDouble throw NullPointerException, which propagates
			// out of the parse.
			double x = Double.parseDouble(attrs.getValue("lon"));
			double y = Double.parseDouble(attrs.getValue("lat"));

			Feature waypoint_feature = createWaypoint(x, y, type, parent);

			// add feature to stack
			element_stack.push(waypoint_feature);
		}
	}

	class GPXLineShape extends DoubleRefGeometryShape
	{
		/**
		 * The owning route or track feature, used to give inserted points the matching point type.
		 */
		Feature feature = null;

		public GPXLineShape(Feature feature)
		{
			this.feature = feature;
		}

		public void remove(int index, int num)
		{
			// Point features leave the collection before their points leave the line, so the two
			// stay consistent; every point must be a GPXPoint.
			for (int i=index; i<index+num; i++)
				collection.removeFeature(((GPXPoint)points[i]).feature);
			super.remove(index, num);
		}

		public DoublePoint createPoint()
		{
			String s = feature.type.equals(GPXFeatureLoader.TYPE_GPX_ROUTE) ?
						GPXFeatureLoader.TYPE_GPX_ROUTEPOINT : GPXFeatureLoader.TYPE_GPX_TRACKPOINT;
			// The new point's feature is registered in the collection and linked back to this
			// line.
			GPXPoint p = createGPXPoint(s);
			p.parent = this;
			return p;
		}
	}

}
