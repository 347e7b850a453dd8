/*
 * Hosts independent static diagnostic routines that exercise theme loading, the URL and wildcard
 * parsers, bounding-box geometry and the raster map generator, writing results through
 * Debug.output or System.out. Routines that read a theme first build an SDFLoader and ask it for a
 * StreamLocator for the theme argument. They then either pull a stream named by
 * SDFLoader.getThemeName or let another component read through that locator. No static state is
 * shared, so the routines can be called in any order.
 */
package com.galrodor.map.geomap.test;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.geo.PointBufferEnumeration;
import com.galrodor.map.geomap.geo.SphereBoundingBox;
import com.galrodor.map.geomap.gui.awt.raster.MapGenerator;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.util.URLParser;
import com.galrodor.map.geomap.util.locator.SDFLoader;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.locator.awt.AWTSDFLoader;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.SDFPreprocess;
import com.galrodor.sdf.parser.Lexer;
import com.galrodor.sdf.parser.Token;
import com.galrodor.sdf.util.WildcardMatcher;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public class Test {
	public static void main(String[] args) {
	}
	
	/**
	 * Tokenizes the whole file named by args[0] without keeping any result, printing START and
	 * DONE markers around the run. It then blocks until standard input yields a byte, so the
	 * process stays alive. Any failure is printed as a stack trace, not rethrown.
	 */
	public static void printStructProperties(String[] args) {
		if (args.length == 0) {
			Debug.output("Usage: java <OPTIONS> Test [FILE]");
		} else {
			String file = args[0];
			try {
				SDFLoader sdf_loader = new SDFLoader();
				StreamLocator locator = sdf_loader.getResourceLocator(file);

				Debug.output("START READING TOKENS");
				InputStream in = locator.getStream(SDFLoader.getThemeName(file));
				// A missing resource becomes an exception so it reaches the same stack-trace
				// handler as lexer errors.
				if (in == null) {
					throw new Exception("resource '" + file + "' not found");
				}
				try {
					Lexer lexer = new Lexer(in, file, locator);
					// The same Token and SDFNode objects are passed to every nextToken call, and
					// the empty loop runs until nextToken returns false.
					Token t = new Token();
					SDFNode p = new SDFNode();
					while (lexer.nextToken(t, p, p));
				} finally {
					// Closing in finally releases the stream even when the lexer throws.
					in.close();
				}
				Debug.output("READING TOKENS DONE");
				// wait for keyboard
				System.in.read();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs the SDF preprocessor over the named theme and streams its output straight to standard
	 * output; with no argument it returns without output.
	 */
	public static void testPreprocess(String[] args) throws Exception {
		if (args.length == 0) return;
		String theme = args[0];
		
		SDFLoader sdf_loader = new SDFLoader();
		StreamLocator locator = sdf_loader.getResourceLocator(theme);

		SDFPreprocess pp = new SDFPreprocess();
		pp.preprocess(SDFLoader.getThemeName(theme), locator, System.out);
	}	
	
	public static void testURLParser() {
		try {
			// The fixed URL sets a protocol, host, port and path, so each printed getter result
			// can be compared with it by eye.
			String test_url = "http://host:4711/d1/d2";
			URLParser parser = new URLParser(test_url);
			Debug.output("url: " + test_url);
			Debug.output("prot: " + parser.getProtocol());
			Debug.output("host: " + parser.getHost());
			Debug.output("port: " + parser.getPort());
			Debug.output("path: " + parser.getPath());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a fresh matcher for each pattern; the angle brackets in the output make leading or
	 * trailing whitespace and embedded newlines visible.
	 */
	private static void doWildcardTest(String text, String pattern) throws Exception {
		WildcardMatcher matcher = new WildcardMatcher(pattern);
		if (matcher.matches(text)) {
			Debug.output(">" + text + "< matches >" + pattern + "<");
		} else {
			Debug.output(">" + text + "< does not match >" + pattern + "<");
		}
	}
	
	/**
	 * The cases vary exact text, stars at either end, question marks, a star between literals,
	 * letter case and multi-line text; outcomes are printed, not asserted.
	 */
	public static void testWildcardMatcher() {
		try {
			doWildcardTest("test", "test");
			doWildcardTest("test", "*test*");
			doWildcardTest("testx", "test");
			doWildcardTest("testx", "test*");
			doWildcardTest("xtestx", "*test*");
			doWildcardTest("xtestx", "?test?");
			doWildcardTest("xtetx", "?te*t?");
			doWildcardTest("xtestx", "?te*t?");
			doWildcardTest("xTestx", "?te*t?");
			doWildcardTest("abc\ndef\nghi", "*abc*");
			doWildcardTest("abc\ndef\nghi", "*def*");
			doWildcardTest("abc\ndef\nghi", "def");
			doWildcardTest("EndStatus: negativ", "*negativ*");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Renders the theme to the file args[1] with the encoder named by args[2], at an optional
	 * width and height that default to 200 by 200, then exits the JVM. The format is the text
	 * after the last dot of the file name, or jpg if there is none; for example map.out.png gives
	 * png. For pdf, the loader's profile is set before the locator and theme are requested, so it
	 * applies to that loading.
	 */
	public static void generateMap(String[] args) throws Exception {
		int map_width = 200;
		int map_height = 200;

		if (args.length < 3) {
			Debug.output("Usage: java <OPTIONS> Test theme map_file encoder [width] [height] [params]");
		} else {
			String theme = args[0];
			String file = args[1];
			String encoderName = args[2];
			if (args.length >= 4) {
				int width_index = 3;
				// Integer.parseInt throws NumberFormatException on a non-numeric size, and it
				// propagates out of the method.
				map_width = Integer.parseInt(args[width_index]);
			}
			if (args.length >= 5) {
				int height_index = 4;
				map_height = Integer.parseInt(args[height_index]);
			}

			String mapFormat = "jpg";
			int point_pos = file.lastIndexOf(".");
			if (point_pos >= 0) mapFormat = file.substring(point_pos + 1);
			Debug.output("generated map format: " + mapFormat);

			MapGenerator map_generator = new MapGenerator();
			AWTSDFLoader sdf_loader = new AWTSDFLoader();
			if (mapFormat.equalsIgnoreCase("pdf")) sdf_loader.setProfile("profile_pdf.cfg");
			StreamLocator resourceLocator = sdf_loader.getResourceLocator(theme);
			SDFNode theme_props = sdf_loader.getSDFNode(theme);
			map_generator.init(theme_props, resourceLocator);
			FileOutputStream map_file = new FileOutputStream(file);
		
			DrawPointTransformation transform = map_generator.getDefaultTransform();
			// The target box is the image's pixel area, applied to the generator's default
			// transform before writing.
			transform.setTargetBoundingBox(0, 0, map_width, map_height);
			
			Hashtable parameter = new Hashtable();
			// The encoder receives the extension-derived format under the key imageFormat.
			parameter.put("imageFormat", mapFormat);
		
			Debug.output("starting map generation");
			long start_time = System.currentTimeMillis();
			// If setEncoder or writeMap throws, the finally block still closes the output file
			// already created above.
			try {
				map_generator.setEncoder(encoderName, parameter);
				map_generator.writeMap(map_file, transform, 10000);
			} finally {
				map_file.close();
			}
			long time_diff = System.currentTimeMillis() - start_time;
			Debug.output("writing map done (" + (time_diff / 1000.0) + "s)");
			// System.exit ends the JVM right after writing, whatever non-daemon threads are still
			// running.
			System.exit(0);
		}
	}

	/**
	 * Prints GeometryUtils.degDistance for pairs that straddle 0/360 and ±180, then prints whether
	 * a SphereBoundingBox intersects a small and a larger planar box; nothing is asserted.
	 */
	public static void testSphereBoundingBox() throws Exception {
		double a = 350;
		double b = 10;
		System.out.println("degree dist " + a + "->" + b + " : " + GeometryUtils.degDistance(a, b));
		a = 180;
		b = 210;
		System.out.println("degree dist " + a + "->" + b + " : " + GeometryUtils.degDistance(a, b));
		a = -180;
		b = -190;
		System.out.println("degree dist " + a + "->" + b + " : " + GeometryUtils.degDistance(a, b));
		
		BoundingBox sbb = new SphereBoundingBox(350, 0, 20, 20);
		BoundingBox bb = new BoundingBox();
		bb.x = 1;
		bb.y = 1;
		bb.dx = 1;
		bb.dy = 1;
		
		System.out.println(sbb.toString() + " intersects " + bb + ": " + sbb.intersects(bb));

		bb.x = 1;
		bb.y = 1;
		bb.dx = 30;
		bb.dy = 30;

		System.out.println(sbb.toString() + " intersects " + bb + ": " + sbb.intersects(bb));
	}

	/**
	 * Drains the enumeration, passing the same DoublePointBuffer to every nextPointBuffer call,
	 * and writes each buffer's text followed by \n\r.
	 */
	protected static void printPoints(OutputStream out, PointBufferEnumeration buf_seq) throws Exception {
		DoublePointBuffer points = new DoublePointBuffer();
		while (buf_seq.nextPointBuffer(points)) {
			out.write(points.toString().getBytes());
			out.write("\n\r".getBytes());
		}
	}
	
}
