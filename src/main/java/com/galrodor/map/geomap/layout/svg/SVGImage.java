/*
 * Loads an SVG file only when it is first needed, and turns a subset of its elements into
 * VectorDrawElement shapes that the VectorImage base class bounds and paints. Initialization comes
 * from init or the locator constructor, and getBoundingBox, getAnchor and both paint methods call
 * loadSVG first. Loading walks the XML in document order: parseSVG sets a unit bounding box, each
 * element parser builds a geometry and applies its style and own transform, and each group applies
 * its transform to what it added. Once all elements are parsed, one scale brings the image so its
 * longer side is 1. An element whose id is "anchor" is then taken out of the drawing list and sets
 * the anchor point.
 */
package com.galrodor.map.geomap.layout.svg;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.map.geomap.util.sdf.ParseUtil;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.SDFPool;
import com.galrodor.sdf.util.SDFStringTokenizer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/** SVG Image plugin. Only implements a subset of the SVG spec. */
public class SVGImage extends VectorImage implements Initializable {

    /**
     * Only black and white are looked up here, and parseColorNoMapping falls back to hex parsing
     * or ParseUtil for any other name.
     */
    static Hashtable COLOR_NAMES = null;
    static String ANCHOR_ID = "anchor";

    static {
	COLOR_NAMES = new Hashtable();
	COLOR_NAMES.put("black", new RenderColor(0,0,0));
	COLOR_NAMES.put("white", new RenderColor(255,255,255));
    }

    /**
     * Black carrying the image alpha after init, used for elements without a style attribute and
     * as the fallback for unparseable colors.
     */
    RenderColor default_color = RenderColor.BLACK;
    /**
     * Source color to replacement color, built from the "colorMap" property, and null when none is
     * set.
     */
    Hashtable color_map = null;
    Hashtable named_elements = new Hashtable();
    String svg_filename = null;
    /**
     * Set only after a full successful parse, so loadSVG parses at most once.
     */
    boolean loaded = false;
    StreamLocator locator = null;
    /**
     * The element whose id matched ANCHOR_ID while parsing, used by parseSVG to move the anchor.
     */
    VectorDrawElement anchor_element = null;

    /**
     * Image-wide opacity from 1 - transparency, multiplied into every fill and stroke alpha while
     * styles are parsed.
     */
    float alpha = 1;

    /** empty constructor */
    public SVGImage() {
	super();
    }

    /** Constructor.
     * @param locator the StreamLocator used to load the SVG file
     * @param filename the SVG image filename.
     */
    public SVGImage(StreamLocator locator, String filename) {
        super();
        this.locator = locator;
        this.svg_filename = filename;
    }

    /** Init from an SDFNode. */
    @Override
    public void init(SDFNode props, StreamLocator locator) throws Exception {
        super.init(props, locator);

        svg_filename = props.getString("file");
        this.locator = locator;

	// For example "black:#ff0000" tokenizes on colon and whitespace into a pair, so black is drawn
	// as red.
	color_map = parseColorMap( props.getString("colorMap", null) );

        // A transparency of 0.25 gives alpha 0.75, and the default of 0 keeps the image opaque.
        alpha = 1 - props.getFloat("transparency", 0);
	default_color = new RenderColor(0, 0, 0, alpha);
    }


    /** Return the image bounding box */
    @Override
    public BoundingBox getBoundingBox() {
        loadSVG();
        return super.getBoundingBox();
    }

    /** Get the image anchor */
    @Override
    public DoublePoint getAnchor() {
        loadSVG();
        return super.getAnchor();
    }

    /**
     * Returns true once the file has parsed. A missing stream or any exception clears
     * svg_filename, so later calls return false at once and do not retry.
     */
    public boolean loadSVG() {
        if( loaded ) {
            return true;
        }
        try {
            if( svg_filename == null ) {
                return false;
            }
            InputStream in = locator.getStream( svg_filename );
            if( in == null ) {
                Debug.warning("could not load SVG file: " + svg_filename);
                svg_filename = null;
                return false;
            }

            XmlPullParser parser = new KXmlParser();
            Reader reader = new InputStreamReader(in);
            try {
                parser.setInput( reader );

                parse( parser );
            } finally {
                // The reader is closed even when parsing throws, and the exception is then handled
                // by the outer catch.
                reader.close();
            }

            loaded = true;
            return true;
        } catch(Exception e) {
            e.printStackTrace();
            svg_filename = null;
            return false;
        }
    }


    @Override
    public void paint(RenderEngine engine,AffineMatrix screen_affine) {
        // An image that cannot load is not painted at all.
        if( !loadSVG() ) {
            return;
        }
        super.paint( engine, screen_affine );
    }

    @Override
    public void paint(RenderEngine engine, double screen_x, double screen_y, double screen_size_factor, double screen_rotation) {
        if( !loadSVG() ) {
            return;
        }
        super.paint(engine, screen_x, screen_y, screen_size_factor, screen_rotation);
    }

    /**
     * Reads whitespace-separated source:target color pairs. Both sides are lower-cased and parsed
     * without mapping, so the lookup in parseColor compares raw parsed colors.
     */
    protected Hashtable parseColorMap(String map_str) throws Exception {
	if( map_str != null ) {
	    Hashtable result = new Hashtable(); 
	    SDFStringTokenizer tokenizer = SDFPool.borrowSDFStringTokenizer();
	    tokenizer.reset(map_str, " \n\t:");
	    while( tokenizer.hasMoreElements() ) {
		RenderColor source = parseColorNoMapping(tokenizer.nextToken().toLowerCase());
		RenderColor target = parseColorNoMapping(tokenizer.nextToken().toLowerCase());
		result.put(source, target);
	    }
	    SDFPool.returnSDFStringTokenizer(tokenizer);
	    return result;
	} else {
	    return null;
	}
    }

    /**
     * Only svg start tags are acted on here, and parseSVG consumes everything up to its own
     * closing tag.
     */
    protected void parse(XmlPullParser parser) throws Exception {
        while( true ) {
            int event = parser.next();
            if( event == XmlPullParser.END_DOCUMENT ) {
                break;
            }
            if( event == XmlPullParser.START_TAG ) {
                String tag_name = parser.getName();
                if( tag_name.equals("svg") ) {
                    parseSVG(parser);
                }
            }
        }
    }

    /**
     * The scale is collected in a matrix and applied only after all children are parsed, so
     * element coordinates stay in SVG units until then. For width 200 and height 100, the scale is
     * 0.005, the bounding box is 1 by 0.5, and the default anchor is (0.5, 0.25).
     */
    protected void parseSVG(XmlPullParser parser) throws Exception {
	AffineMatrix transform = new AffineMatrix();

        double width = Double.parseDouble( parser.getAttributeValue(null, "width") );
        double height = Double.parseDouble( parser.getAttributeValue(null, "height") );

        // the SVG is resized so that the biggest side is 1
        double scale = 1.0 / Math.max(width, height);
	transform.scale(scale, scale);
        width *= scale;
        height *= scale;
        
        setBoundingBox(0, 0, width, height);
        setAnchor(width/2, height/2);

        while( true ) {
            int event = parser.next();
            if( event == XmlPullParser.END_TAG &&  parser.getName().equals("svg") ) {
                break;
            }
            if( event == XmlPullParser.START_TAG ) {
                parseSVGElement(parser);
            }
        }


	/* Apply the scaling to all elements. */
	for(int i = 0; i < draw_elements.size(); i++) {
	    VectorDrawElement element = (VectorDrawElement) draw_elements.elementAt(i);
	    applyTransform(transform, element);
	}

	// The anchor shape was scaled with the rest, so its box center is in the same unit coordinates
	// as the bounding box. Removing it keeps it out of painting.
	if( anchor_element != null ) {
	    draw_elements.removeElement(anchor_element);
	    BoundingBox bb = new BoundingBox();
	    anchor_element.addToBoundingBox(bb);
	    setAnchor(bb.x + bb.dx/2, bb.y + bb.dy/2);
	}

        parser.next(); // </svg>
    }

    /**
     * Each supported tag is matched on its own. An unknown tag adds nothing and returns without
     * consuming its children, so the caller's loop still parses shapes nested inside it.
     */
    protected void parseSVGElement(XmlPullParser parser) throws Exception {
	String name = parser.getName();
	String id = parser.getAttributeValue(null, "id");
	boolean is_anchor = (id != null) && id.equals(ANCHOR_ID);

	if( name.equals("g") ) {
	    parseGroup(parser);
	}
	if( name.equals("line") ) {
	    parseLine(parser);
	}
	if( name.equals("rect") ) {
	    parseRectangle(parser);
	}
	if( name.equals("circle") ) {
	    parseCircle(parser);
	}
	if( name.equals("ellipse") ) {
	    parseEllipse(parser);
	}
	if( name.equals("polygon") ) {
	    parsePolygon(parser);
	}
	if( name.equals("path") ) {
	    parsePath(parser);
	}

	// This takes the last element added, so for a g with the anchor id it is the last shape parsed
	// inside that group.
	if( is_anchor ) {
	    anchor_element = (VectorDrawElement) draw_elements.lastElement();
	}

    }

    protected void parseGroup(XmlPullParser parser) throws Exception {
	// Remembering the list size marks this group's own elements, including those of nested groups,
	// so the transform below reaches only them. Nested groups have already applied their own
	// matrix, so inner transforms take effect before outer ones.
	int start_index = draw_elements.size();
	AffineMatrix m = null;
	String transform_str = parser.getAttributeValue(null, "transform");
	if( transform_str != null ) {
	    m = parseTransform(transform_str);
	}

        while( true ) {
            int event = parser.next();
            if( event == XmlPullParser.END_TAG &&  parser.getName().equals("g") ) {
                break;
            }
            if( event == XmlPullParser.START_TAG ) {
                parseSVGElement(parser);
            }
        }
	
	if( m != null ) {
	    for(int i = start_index; i < draw_elements.size(); i++) {
		VectorDrawElement element = (VectorDrawElement) draw_elements.elementAt(i);
		applyTransform(m, element);
	    }
	}

        // </g> has already been consumed by the loop above
    }

    /**
     * Unlike the other shapes, the path is appended straight to draw_elements. trim runs once all
     * coordinates are added and before styling.
     */
    protected void parsePath(XmlPullParser parser) throws Exception {
        VectorDrawElement element = new VectorDrawElement();
        String path_coords = parser.getAttributeValue(null, "d");
        parsePathCoords(path_coords, element);
	element.trim();
        parseStyle(parser, element);
        parseTransform(parser, element);
        draw_elements.addElement(element);
        parser.next(); // </path>
    }

    /**
     * Without rx or ry this is a closed four-segment area. With only one radius given, both
     * corners use it. For x=10, y=20, width 30 and rx=5, the outline starts at (15,20), runs to
     * (35,20), and arcs to (40,25).
     */
    protected void parseRectangle(XmlPullParser parser) throws Exception {
        VectorDrawElement element = new VectorDrawElement();

        double x1 = Double.parseDouble( parser.getAttributeValue(null, "x") );
        double y1 = Double.parseDouble( parser.getAttributeValue(null, "y") );
        double x2 = x1 + Double.parseDouble( parser.getAttributeValue(null, "width") );
        double y2 = y1 + Double.parseDouble( parser.getAttributeValue(null, "height") );

        String rx_str = parser.getAttributeValue(null, "rx");
        String ry_str = parser.getAttributeValue(null, "ry");

        if( rx_str == null && ry_str == null ) {
            element.newArea(x1, y1);
            element.addLinearCurve(x2, y1);
            element.addLinearCurve(x2, y2);
            element.addLinearCurve(x1, y2);
            element.addLinearCurve(x1, y1);
        } else {
            if( rx_str == null ) rx_str = ry_str;
            if( ry_str == null ) ry_str = rx_str;
            double rx = Double.parseDouble(rx_str);
            double ry = Double.parseDouble(ry_str);
            element.newArea(x1 + rx, y1);
            element.addLinearCurve(x2 - rx, y1);
            element.addEllipticCurve(rx, ry, 0, true, true, x2, y1 + ry);
            element.addLinearCurve(x2, y2 - ry);
            element.addEllipticCurve(rx, ry, 0, true, true, x2 - rx, y2);
            element.addLinearCurve(x1 + rx, y2);
            element.addEllipticCurve(rx, ry, 0, true, true, x1, y2 - ry);
            element.addLinearCurve(x1, y1 + ry);
            element.addEllipticCurve(rx, ry, 0, true, true, x1 + rx, y1);
        }

        parseStyle(parser, element);
        parseTransform(parser, element);
        addDrawElement(element);

        parser.next(); // </rect>
    }

    /**
     * The circle is drawn as two half arcs, first from the rightmost point to the leftmost and
     * then back again.
     */
    protected void parseCircle(XmlPullParser parser) throws Exception {
        VectorDrawElement element = new VectorDrawElement();

        double cx = Double.parseDouble( parser.getAttributeValue(null, "cx") );
        double cy = Double.parseDouble( parser.getAttributeValue(null, "cy") );
        double r = Double.parseDouble( parser.getAttributeValue(null, "r") );

        element.newArea(cx + r, cy);
        element.addEllipticCurve(r, r, 0, true, true, cx - r, cy);
        element.addEllipticCurve(r, r, 0, true, true, cx + r, cy);

        parseStyle(parser, element);
        parseTransform(parser, element);
        addDrawElement(element);

        parser.next(); // </circle>
    }

    protected void parseEllipse(XmlPullParser parser) throws Exception {
        VectorDrawElement element = new VectorDrawElement();

        double cx = Double.parseDouble( parser.getAttributeValue(null, "cx") );
        double cy = Double.parseDouble( parser.getAttributeValue(null, "cy") );
        double rx = Double.parseDouble( parser.getAttributeValue(null, "rx") );
        double ry = Double.parseDouble( parser.getAttributeValue(null, "ry") );

        element.newArea(cx + rx, cy);
        element.addEllipticCurve(rx, ry, 0, true, true, cx - rx, cy);
        element.addEllipticCurve(rx, ry, 0, true, true, cx + rx, cy);

        parseStyle(parser, element);
        parseTransform(parser, element);
        addDrawElement(element);

        parser.next(); // </ellipse>
    }

    protected void parseLine(XmlPullParser parser) throws Exception {
        VectorDrawElement element = new VectorDrawElement();

        double x1 = Double.parseDouble( parser.getAttributeValue(null, "x1") );
        double y1 = Double.parseDouble( parser.getAttributeValue(null, "y1") );
        double x2 = Double.parseDouble( parser.getAttributeValue(null, "x2") );
        double y2 = Double.parseDouble( parser.getAttributeValue(null, "y2") );

        element.newLine(x1, y1);
        element.addLinearCurve(x2, y2);

        parseStyle(parser, element);
        parseTransform(parser, element);
        addDrawElement(element);

        parser.next(); // </line>
    }

    /**
     * Coordinates come as x,y pairs, so "0,0 10,0 10,10" gives 6 tokens and 3 points. The first
     * opens the area and the rest add line segments. With an odd token count, the last token is
     * never read.
     */
    protected void parsePolygon(XmlPullParser parser) throws Exception {
        VectorDrawElement element = new VectorDrawElement();

        String points = parser.getAttributeValue(null, "points");
        SDFStringTokenizer tokenizer = SDFPool.borrowSDFStringTokenizer();
        tokenizer.reset(points, " ,");
        int num = tokenizer.countTokens() / 2;
        
        element.setCapacity(num);
        for(int i = 0; i < num; i++) {
            double x = Double.parseDouble( tokenizer.nextToken() );
            double y = Double.parseDouble( tokenizer.nextToken() );
            // Uses the element's point count to tell the first pair from the rest.
            if( element.size == 0 ) {
                element.newArea(x, y);
            } else {
                element.addLinearCurve(x, y);
            }
        }

        parseStyle(parser, element);
        parseTransform(parser, element);
        addDrawElement(element);

        parser.next(); // </polygon>
    }

    /**
     * lastX and lastY track the current point that each lowercase command is relative to, control
     * points included. The first move opens the area and later moves start further parts of it.
     */
    protected void parsePathCoords(String path_coords,DoubleGeometry geo) throws Exception {
        boolean first_area = true;
        SDFStringTokenizer tokenizer = SDFPool.borrowSDFStringTokenizer(); 
        tokenizer.reset(path_coords, " ,");
        char type = 0;
        double lastX = 0;
        double lastY = 0;

        while( tokenizer.hasMoreTokens() ) {

            String token = tokenizer.nextToken();

            // 'z' and 'Z' only change the current type. No branch handles them, so number tokens
            // after them are skipped until the next command letter.
            if( token.length() == 1 && "MmLlQqCcAazZ".contains(token) ) {
                type = token.charAt(0);
                continue;
            }

            if( type == 'M' ) {

                double start_x = Double.parseDouble(token);
                double start_y = Double.parseDouble( tokenizer.nextToken() );

                if( first_area ) {
                    geo.newArea(start_x, start_y);
                    first_area = false;
                } else {
                    geo.newAreaPart(start_x, start_y);
                }
                lastX = start_x;
                lastY = start_y;
                // After a moveto, later coordinate pairs are read as linetos with the same
                // absolute or relative sense, as SVG's implicit lineto works.
                type = 'L';

            } else if( type == 'm' ) {

                double x = Double.parseDouble(token) + lastX;
                double y = Double.parseDouble( tokenizer.nextToken() ) + lastY;
                lastX = x;
                lastY = y;
                if( first_area ) {
                    geo.newArea(x, y);
                    first_area = false;
                } else {
                    geo.newAreaPart(x, y);
                }
                type = 'l';

            } else if( type == 'L' ) {

                double x = Double.parseDouble(token);
                double y = Double.parseDouble( tokenizer.nextToken() );
                lastX = x;
                lastY = y;
                geo.addLinearCurve(x, y);

            } else if( type == 'l' ) {

                double x = Double.parseDouble(token) + lastX;
                double y = Double.parseDouble( tokenizer.nextToken() ) + lastY;
                lastX = x;
                lastY = y;
                geo.addLinearCurve(x, y);

            } else if( type == 'Q' ) {

                double x1 = Double.parseDouble(token);
                double y1 = Double.parseDouble( tokenizer.nextToken() );
                double x2 = Double.parseDouble( tokenizer.nextToken() );
                double y2 = Double.parseDouble( tokenizer.nextToken() );
                lastX = x2;
                lastY = y2;
                geo.addQuadraticCurve(x1, y1, x2, y2);

            } else if( type == 'q' ) {

                double x1 = Double.parseDouble(token) + lastX;
                double y1 = Double.parseDouble( tokenizer.nextToken() ) + lastY;
                double x2 = Double.parseDouble( tokenizer.nextToken() ) + lastX;
                double y2 = Double.parseDouble( tokenizer.nextToken() ) + lastY;
                lastX = x2;
                lastY = y2;
                geo.addQuadraticCurve(x1, y1, x2, y2);

            } else if( type == 'C' ) {

                double x1 = Double.parseDouble(token);
                double y1 = Double.parseDouble( tokenizer.nextToken() );
                double x2 = Double.parseDouble( tokenizer.nextToken() );
                double y2 = Double.parseDouble( tokenizer.nextToken() );
                double x3 = Double.parseDouble( tokenizer.nextToken() );
                double y3 = Double.parseDouble( tokenizer.nextToken() );
                lastX = x3;
                lastY = y3;
                geo.addCubicCurve(x1, y1, x2, y2, x3, y3);

            } else if( type == 'c' ) {

                double x1 = Double.parseDouble(token) + lastX;
                double y1 = Double.parseDouble( tokenizer.nextToken() ) + lastY;
                double x2 = Double.parseDouble( tokenizer.nextToken() ) + lastX;
                double y2 = Double.parseDouble( tokenizer.nextToken() ) + lastY;
                double x3 = Double.parseDouble( tokenizer.nextToken() ) + lastX;
                double y3 = Double.parseDouble( tokenizer.nextToken() ) + lastY;
                lastX = x3;
                lastY = y3;
                geo.addCubicCurve(x1, y1, x2, y2, x3, y3);

            } else if( type == 'A' ) {

                double rx = Double.parseDouble(token);
                double ry = Double.parseDouble( tokenizer.nextToken() );
                // Degrees become radians, so 90 becomes PI/2. The sweep flag is read as clockwise
                // when it is not "0", and short_way is always passed as true.
                double rotation = Double.parseDouble( tokenizer.nextToken() ) / 180 * Math.PI;
                tokenizer.nextToken(); // large-arc flag is not used
                boolean clockwise = tokenizer.nextToken().equals("0") ? false : true;
                double x = Double.parseDouble( tokenizer.nextToken() );
                double y = Double.parseDouble( tokenizer.nextToken() );
                boolean short_way = true;
                geo.addEllipticCurve(rx, ry, rotation, clockwise, short_way, x, y);
                lastX = x;
                lastY = y;

            } else if( type == 'a' ) {

                // Only the end point is relative here; the radii and rotation are read as they
                // stand.
                double rx = Double.parseDouble(token);
                double ry = Double.parseDouble( tokenizer.nextToken() );
                double rotation = Double.parseDouble( tokenizer.nextToken() ) / 180 * Math.PI;
                tokenizer.nextToken(); // large-arc flag is not used
                boolean clockwise = tokenizer.nextToken().equals("0") ? false : true;
                double x = Double.parseDouble( tokenizer.nextToken() ) + lastX;
                double y = Double.parseDouble( tokenizer.nextToken() ) + lastY;
                boolean short_way = true;
                geo.addEllipticCurve(rx, ry, rotation, clockwise, short_way, x, y);
                lastX = x;
                lastY = y;

            }


        }

        SDFPool.returnSDFStringTokenizer(tokenizer);
    }

    /**
     * The element's own transform is applied right after its geometry is built, so the group and
     * unit scale transforms that follow act on top of it.
     */
    protected void parseTransform(XmlPullParser parser,VectorDrawElement element) throws Exception {
	String transform_str = parser.getAttributeValue(null, "transform");
	if( transform_str != null ) {
	    AffineMatrix m = parseTransform(transform_str);
	    applyTransform(m, element);
        }
    }

    /**
     * Each command is composed into one matrix from left to right, and unknown command names are
     * skipped. The rotate angle is converted from degrees, and matrix(a,b,c,d,e,f) is passed row
     * by row as a, c, e and b, d, f.
     */
    protected AffineMatrix parseTransform(String transform_str) {
	SDFStringTokenizer tokenizer = SDFPool.borrowSDFStringTokenizer();
	tokenizer.reset(transform_str, " ,()");
	AffineMatrix result = new AffineMatrix();
	while( tokenizer.hasMoreElements() ) {
	    String command = tokenizer.nextToken();

	    if( command.equals("translate") ) {
		double tx = Double.parseDouble( tokenizer.nextToken() );
		double ty = Double.parseDouble( tokenizer.nextToken() );
		result.translate(tx, ty);
	    } else if( command.equals("scale") ) {
		double sx = Double.parseDouble( tokenizer.nextToken() );
		double sy = Double.parseDouble( tokenizer.nextToken() );
		result.scale(sx, sy);
	    } else if( command.equals("rotate") ) {
		double rot = Double.parseDouble( tokenizer.nextToken() ) / 180 * Math.PI;
		result.rotate(rot);
	    } else if( command.equals("matrix") ) {
		double matrix_a = Double.parseDouble( tokenizer.nextToken() );
		double matrix_b = Double.parseDouble( tokenizer.nextToken() );
		double matrix_c = Double.parseDouble( tokenizer.nextToken() );
		double matrix_d = Double.parseDouble( tokenizer.nextToken() );
		double matrix_e = Double.parseDouble( tokenizer.nextToken() );
		double matrix_f = Double.parseDouble( tokenizer.nextToken() );
		AffineMatrix m = new AffineMatrix(matrix_a, matrix_c, matrix_e,
						  matrix_b, matrix_d, matrix_f);
		result.multiply(m);
	    }
	}
	SDFPool.returnSDFStringTokenizer(tokenizer);
	return result;
    }

    /**
     * Returns null for "none". Otherwise it tries the static names, then #rgb or #rrggbb hex, then
     * ParseUtil, and uses default_color if ParseUtil fails.
     */
    protected RenderColor parseColorNoMapping(String color_str) throws Exception {
	RenderColor named_color;

	if( color_str.equals("none") ) {
	    return null;
	}

	named_color = (RenderColor) COLOR_NAMES.get(color_str);

	if( named_color == null ) {
	    // Hex strings: #f0d or #ff00dd
	    if( color_str.startsWith("#") ) {
		if( color_str.length() == 4 ) {
		    int r = Integer.parseInt(color_str.substring(1,2), 16);
		    int g = Integer.parseInt(color_str.substring(2,3), 16);
		    int b = Integer.parseInt(color_str.substring(3,4), 16);
		    // Each short hex digit is doubled, so #f0d gives 255, 0 and 221.
		    named_color = new RenderColor(r*16+r, g*16+g, b*16+b);
		    return named_color;
		}
		if( color_str.length() == 7 ) {
		    int r = Integer.parseInt(color_str.substring(1,3), 16);
		    int g = Integer.parseInt(color_str.substring(3,5), 16);
		    int b = Integer.parseInt(color_str.substring(5,7), 16);
		    named_color = new RenderColor(r, g, b);
		    return named_color;
		}
	    }
	    try {
		named_color = ParseUtil.parseColor(null, color_str);
	    } catch(Exception e) {
		Debug.error("could not parse color string '" + color_str + "', using default color");
		named_color = default_color;
	    }
	    
	}

	return named_color;
    }

    /**
     * The mapping step applies only to non-null colors found in color_map. Any other color is
     * returned as parsed.
     */
    protected RenderColor parseColor(String str) throws Exception {
	RenderColor color = parseColorNoMapping(str);
	if( color == null ) {
	    color = null;
	} else if( color_map != null ) {
	    RenderColor mapped_color = (RenderColor) color_map.get(color);
	    if( mapped_color != null ) {
		color = mapped_color;
	    }
	}
	return color;
    }

    /**
     * Values that do not parse as a plain number, such as "2px", give 1.
     */
    protected double parseUnit(String unit_str) {
	double value = 1;
	try {
	    value = Double.parseDouble(unit_str);
	} catch(Exception e) {
	}
	return value;
    }


    /**
     * A missing style attribute gives the default fill. A style that names no fill leaves
     * fill_color null.
     */
    protected void parseStyle(XmlPullParser parser,VectorDrawElement element) throws Exception {
        String style_str = parser.getAttributeValue(null, "style");
        if( style_str != null ) {
            parseStyle(style_str, element);
        } else {
	    setDefaultStyle(element);
	}
    }

    /**
     * Splitting on space, colon and semicolon turns "fill:#ff0000;stroke-width:2" into name and
     * value tokens read in pairs. Unknown names are skipped, and their value is then read as a
     * name that matches nothing.
     */
    protected void parseStyle(String style_str, VectorDrawElement element) throws Exception {
        SDFStringTokenizer tokenizer = SDFPool.borrowSDFStringTokenizer();
        tokenizer.reset(style_str, " :;");

	float fill_opacity = 1;
	float stroke_opacity = 1;
	float opacity = 1;

        while( tokenizer.hasMoreElements() ) {
            String name = tokenizer.nextToken();
	    if( name.equals("fill") ) {
		element.fill_color = parseColor(tokenizer.nextToken());
	    } else if( name.equals("stroke") ) {
		element.stroke_color = parseColor(tokenizer.nextToken());
	    } else if( name.equals("stroke-width") ) {
		element.stroke_width = parseUnit( tokenizer.nextToken() );
	    } else if( name.equals("fill-rule") ) {
		if( tokenizer.nextToken().equals("nonzero") ) {
		    element.fill_rule = RenderEngine.FILL_NON_ZERO;
		} else {
		    element.fill_rule = RenderEngine.FILL_EVEN_ODD;
		}
	    } else if( name.equals("fill-opacity") ) {
		fill_opacity = Float.parseFloat( tokenizer.nextToken() );
	    } else if( name.equals("stroke-opacity") ) {
		stroke_opacity = Float.parseFloat( tokenizer.nextToken() );
	    } else if( name.equals("opacity") ) {
		opacity = Float.parseFloat( tokenizer.nextToken() );
	    }
        }

        SDFPool.returnSDFStringTokenizer(tokenizer);

	if( element.fill_color != null ) {
	    // copy first, the parsed color may be shared with other elements
	    element.fill_color = new RenderColor(element.fill_color);
	    // Any alpha in the parsed color is replaced. With fill-opacity 0.5, opacity 0.8 and image
	    // alpha 0.75, the final alpha is 0.5 * 0.8 * 0.75 = 0.3.
	    element.fill_color.a = fill_opacity * opacity;
	    if( alpha != 1 ) {
		RenderColor fill_color = new RenderColor(element.fill_color);
		fill_color.a *= alpha;
		element.fill_color = fill_color;
	    }
	}
	if( element.stroke_color != null ) {
	    element.stroke_color = new RenderColor(element.stroke_color);
	    element.stroke_color.a = stroke_opacity * opacity;
	    if( alpha != 1 ) {
		RenderColor stroke_color = new RenderColor(element.stroke_color);
		stroke_color.a *= alpha;
		element.stroke_color = stroke_color;
	    }
	}
    }

    /**
     * Only the fill is set, so unstyled elements get no stroke color.
     */
    protected void setDefaultStyle(VectorDrawElement element) throws Exception {
	if( alpha != 1 ) {
	    RenderColor fill_color = new RenderColor(default_color);
	    fill_color.a = alpha;
	    element.fill_color = fill_color;
	} else {
	    element.fill_color = default_color;
	}
    }

    /**
     * Stroke widths scale along with the geometry, so a width of 2 under the 0.005 unit scale
     * becomes 0.01 when getScale returns that factor.
     */
    protected void applyTransform(AffineMatrix transform,VectorDrawElement element) {
	transform.apply(element);
	element.stroke_width *= transform.getScale();
    }

}
