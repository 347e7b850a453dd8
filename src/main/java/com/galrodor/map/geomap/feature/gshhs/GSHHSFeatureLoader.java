/*
 * Reads a binary stream of GSHHS shoreline polygons on a worker thread and turns each level-1
 * polygon into a feature. handleRequests opens the file named in configuration through the locator
 * saved by init. It reads a fixed header into the shared h entry, then h.n coordinate pairs into
 * the shared p point, and repeats until a header read reaches end of stream. The version byte of
 * the first header decides whether all headers and points are byte-swapped. Coordinates are scaled
 * from micro-degrees to degrees and shifted by 360 where the polygon lies past 180 degrees east.
 */
package com.galrodor.map.geomap.feature.gshhs;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.WorkerThreadFeatureLoader;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;

public class GSHHSFeatureLoader extends WorkerThreadFeatureLoader {

    /**
     * Expected version byte in the header flag; any other value on the first header makes the
     * loader byte-swap every integer it reads.
     */
    static final int GSHHS_DATA_RELEASE = 7;    /* Data release */
    /* Scale from micro-degrees to degrees */
    static final double GSHHS_SCL = 1.0E-6;

    StreamLocator locator = null;
    String file = null;

    /**
     * Reused for every header, so each readNextGSHHSEntry call overwrites the previous polygon's
     * values.
     */
    GSHHSEntry h = new GSHHSEntry();
    /**
     * Reused for each coordinate pair and overwritten by every readNextPoint call.
     */
    GSHHSPoint p = new GSHHSPoint();

    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------

    public GSHHSFeatureLoader() {
    }

    public GSHHSFeatureLoader(String id) {
	super(id);
	export_possible = true;
    }

    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------

    public void init(SDFNode node, StreamLocator locator)  throws Exception {
	super.init(node, locator);

	this.locator = locator;	    
	file = node.getString("file");
    }

    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------
    
    protected boolean readNextGSHHSEntry(DataInputStream data_in) throws Exception {
	// Returns false when the stream ends anywhere inside the eleven header integers; fields read
	// before that point have already been overwritten.
	boolean end = false;

	try {
	    h.id = data_in.readInt();
	    h.n = data_in.readInt();
	    h.flag = data_in.readInt();
	    h.west = data_in.readInt();
	    h.east = data_in.readInt();
	    h.south = data_in.readInt();
	    h.north = data_in.readInt();
	    h.area = data_in.readInt();
	    h.area_full = data_in.readInt();
	    h.container = data_in.readInt();
	    h.ancestor = data_in.readInt();

	} catch(EOFException e) {
	    end = true;
	}

	return(!end);
    }

    //-----------------------------------------------------------------------

    protected void readNextPoint(DataInputStream data_in) throws Exception {
	p.x = data_in.readInt();
	p.y = data_in.readInt();
    }

    //-----------------------------------------------------------------------

    private static final int flip(int value) {
	// Reverses the byte order of a 32-bit value, e.g. 0x11223344 becomes 0x44332211; the unsigned
	// shift and the masks stop the sign bit from spreading into the other bytes.
	return ((value >>> 24) & 0xFF) | ((value >> 8) & 0xFF00) | ((value << 8) & 0xFF0000) | (value << 24);
    }

    //-----------------------------------------------------------------------
    //-----------------------------------------------------------------------
    
    protected void handleRequests(FeatureLoadBlock block) throws Exception {
	char[] letter =  {'P', 'L'};
	String[] type_names = {"polygon", "line"};

	int k;
	// 270 degrees in micro-degrees; it applies only to the first polygon, whose points east of it
	// are wrapped to negative longitude when the Greenwich bit is set.
	int max_east = 270000000;
	InputStream data_dump = null;
	DataInputStream data_in = null;
	double lon, lat;

	data_dump = locator.getStream(file);
	data_in = new DataInputStream(data_dump);
	try {

	// The first header is read before the loop so its raw version byte can choose byte swapping;
	// the return value is ignored, so the loop body runs once even when this read hits end of
	// stream.
	readNextGSHHSEntry(data_in);
	
	int version = (h.flag >> 8) & 0xFF;
	boolean flip = (version != GSHHS_DATA_RELEASE);         /* Take as sign that byte-swabbing is needed */

	do {
	    if (flip) {	/* Take as sign that byte-swabbing is needed */
		h.id = flip (h.id);
		h.n = flip (h.n);
		h.west = flip (h.west);
		h.east = flip (h.east);
		h.south = flip (h.south);
		h.north = flip (h.north);
		h.area = flip (h.area);
		h.area_full = flip (h.area_full);
		h.flag = flip (h.flag);
		h.container = flip (h.container);
		h.ancestor = flip (h.ancestor);
	    }

	    int level, source;
	    boolean river, I_greenwich;
	    
	    level = h.flag & 255;			/* Level is marked by the last byte in the 4-byte flag */
	    version = (h.flag >> 8) & 255;		/* Version is 2nd to last byte in flag */
	    I_greenwich = (((h.flag >> 16) & 0x1) == 1); /* Greenwich is bit 16 of flag */
	    source = (h.flag >> 24) & 0x1;		/* Source is bit 24 of flag */
	    river = (((h.flag >> 25) & 0x1) == 1);       /* River is bit 25 of flag */
	    char c;
	    if (source == 1) {
		c = 'W';
	    } else {
		c = 'C';
	    }
	    if (river) {
		c = Character.toLowerCase(c);
	    }
	    Feature feature = new Feature();
	    feature.id = h.id;
	    DoubleGeometryShape shape = new DoubleGeometryShape();
	    feature.shape = shape;

	    for (k = 0; k < h.n; k++) {	/* Read one point at a time */
		readNextPoint(data_in);
		if (flip) {
		    p.x = flip (p.x);
		    p.y = flip (p.y);
		}
		lon = p.x * GSHHS_SCL;
		// A point moves by -360 when the Greenwich bit is set and it lies east of max_east, or
		// when the polygon's west edge is past 180; e.g. x = 200000000 with west = 190000000 gives
		// 200 - 360 = -160.
		if ((I_greenwich && p.x > max_east) || h.west > 180000000) {
		    lon -= 360.0;
		}
		lat = p.y * GSHHS_SCL;
		
		// The first point opens a new area and each later point extends it with a straight
		// segment, so one polygon becomes one area shape.
		if (shape.size == 0) {
		    shape.newArea(lon, lat);
		} else {
		    shape.addLinearCurve(lon, lat);
		}
	    }
	    max_east = 180000000;	/* Only the first polygon uses 270 */
	    // Only level-1 polygons are stored, all under one fixed type code; other levels are still
	    // read in full so the stream stays aligned on the next header.
	    if (level == 1) {
		feature.type = "7212000";
		getFeatureCollection().addFeature(feature);
	    }
	} while (readNextGSHHSEntry(data_in));
	
	} finally {
	    // Closing in the finally block releases the stream after a normal end and after a read
	    // error alike.
	    data_in.close();
	}
    }	
    
    /**
     * No bounding box is known for this loader.
     */
    public boolean getBoundingBox(BoundingBox bb) {
	return false;
    }
 
}
