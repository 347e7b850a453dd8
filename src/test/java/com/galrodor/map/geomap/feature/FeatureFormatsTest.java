package com.galrodor.map.geomap.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.galrodor.map.geomap.feature.gshhs.GSHHSFeatureLoader;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.feature.names.Name;
import com.galrodor.map.geomap.feature.names.NameTask;
import com.galrodor.map.geomap.feature.sdf.SDFFeatureFactory;
import com.galrodor.map.geomap.feature.smd.SMDBuilder;
import com.galrodor.map.geomap.feature.vicinity.WGS84VicinityMeasure;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.gui.awt.MapComponentAWTGraphics;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics2D;
import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.compression.NumberCompressor;
import com.galrodor.map.geomap.util.holder.DoubleHolder;
import com.galrodor.map.geomap.util.locator.awt.AWTSDFLoader;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.parser.SDFParser;

/**
 * Each feature source type of FeatureDatabase.DEFAULT_FEATURECOLLECTION_TYPES, named in a theme's
 * map.featureSources, on a file the test writes: the features reach the FeatureDatabase and are
 * drawn, as ShellCommands --render does it.
 */
public class FeatureFormatsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	MapComponentAWTGraphics map;
	int drawn;

	File write(String name, String text) throws Exception {
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Renders the area x0,y0,x1,y1 (lon/lat) with a theme whose areas, lines and points layers
	 * draw the given feature types from the given map.featureSources (and the loaders given, added
	 * as ShellCommands --render adds those of its sources); returns the feature types in the
	 * FeatureDatabase with their counts, and sets drawn to the count of coloured pixels.
	 */
	String render(String sources, String areas, String lines, String points,
			double x0, double y0, double x1, double y1, FeatureLoader... loaders) throws Exception {
		write("theme.cfg", "map = {\n"
				+ " renderEngine = \"render2D\"\n"
				+ " displayTransformation = { type = \"linear\" autoAdjustByLatitude = \"false\" adjustByLatitude = \"0\" }\n"
				+ " layers = {\n"
				+ "  earth = { type = \"background\" color = \"white\" }\n"
				+ "  areas = { type = \"area\" fillColor = \"blue\" borderColor = \"blue\"\n"
				+ "   features = { type = \"" + areas + "\" loadProperties = \"name\" } }\n"
				+ "  lines = { type = \"line\" width = \"3\" fillColor = \"red\"\n"
				+ "   features = { type = \"" + lines + "\" loadProperties = \"name\" } }\n"
				+ "  points = { type = \"symbol\" symbol = { type = \"circle\" size = \"9\" fillColor = \"green\" }\n"
				+ "   features = { type = \"" + points + "\" loadProperties = \"name\" } }\n"
				+ " }\n"
				+ " drawGroups = [ [ \"earth\" ] [ \"areas\" ] [ \"lines\" ] [ \"points\" ] ]\n"
				+ " featureSources = {\n" + sources + "\n }\n"
				+ "}\n");
		AWTSDFLoader sdf_loader = new AWTSDFLoader();
		sdf_loader.appendDefaultResourceLocators();
		sdf_loader.prependResourcePath(tmp.getRoot().getPath());
		map = new MapComponentAWTGraphics();
		map.init(sdf_loader.getSDFNode("theme.cfg"), sdf_loader.getDefaultResourceLocator());
		for (FeatureLoader loader : loaders)
			map.getFeatureDatabase().addFeatureLoader(loader);
		map.getMapRenderable().getTransformation().setDisplayArea(new BoundingBox(x0, y0, x1 - x0, y1 - y0));
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		RenderEngineGraphics2D engine = new RenderEngineGraphics2D();
		engine.setGraphics(image.createGraphics(), 200, 200);
		map.setRenderEngine(engine);
		map.load();
		map.performMapUpdate();
		drawn = 0;
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 200; x++)
				if ((image.getRGB(x, y) & 0xffffff) != 0xffffff)
					drawn++;
		TreeMap<String, Integer> types = new TreeMap<>();
		FeatureEnumeration features = map.getFeatureDatabase().getFeatures(new FeatureSelector[] { new FeatureSelector() });
		for (Feature f = features.nextFeature(); f != null; f = features.nextFeature())
			types.merge(f.type, 1, Integer::sum);
		return types.toString();
	}

	/** The names of the features in the FeatureDatabase, sorted. */
	String names() {
		ArrayList<String> names = new ArrayList<>();
		FeatureEnumeration features = map.getFeatureDatabase().getFeatures(new FeatureSelector[] { new FeatureSelector() });
		for (Feature f = features.nextFeature(); f != null; f = features.nextFeature())
			if (f.properties.getProperty("name") != null)
				names.add(f.properties.getProperty("name").toString());
		Collections.sort(names);
		return names.toString();
	}

	/** Features written inline in an sdf source. */
	@Test
	public void sdfFeaturesWrittenInTheConfig() throws Exception {
		assertEquals("{city=1, road=1, water=1}", render(
				"inline = { type = \"sdf\" features = [\n"
				+ " { type = \"road\" polyline = \"8.0 48.0, 9.0 48.5\" name = \"B10\" }\n"
				+ " { type = \"city\" point = \"9.0 48.5\" name = \"Stuttgart\" }\n"
				+ " { type = \"water\" polygon = \"8.2 48.1, 8.4 48.1, 8.4 48.3\" }\n"
				+ "] }",
				"water", "road", "city", 7.9, 47.9, 9.1, 48.6));
		assertEquals("[B10, Stuttgart]", names());
		assertTrue(drawn > 100);
	}

	static final String GPX = "<?xml version=\"1.0\"?>\n"
			+ "<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
			+ " <wpt lat=\"48.5\" lon=\"9.0\"><ele>250</ele><name>Home</name></wpt>\n"
			+ " <rte><name>Way</name><rtept lat=\"48.0\" lon=\"8.0\"/><rtept lat=\"48.5\" lon=\"9.0\"/></rte>\n"
			+ " <trk><trkseg><trkpt lat=\"48.1\" lon=\"8.2\"/><trkpt lat=\"48.3\" lon=\"8.4\"/></trkseg></trk>\n"
			+ "</gpx>\n";

	/** .gpx, a gzipped .gpz and a .gpc (version 2.0: a start point and two moves) as gpxFile sources. */
	@Test
	public void gpxWaypointsRoutesAndTracks() throws Exception {
		write("a.gpx", GPX);
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(tmp.getRoot(), "b.gpz")))) {
			out.write(GPX.getBytes(StandardCharsets.UTF_8));
		}
		DataBuffer gpc = new DataBuffer();
		NumberCompressor.writeCompressedString(gpc, "GPC");
		NumberCompressor.writeCompressedString(gpc, "2.0");
		NumberCompressor.writeCompressedUInt(gpc, 0);
		NumberCompressor.writeCompressedUInt(gpc, 1); // section: time, longitude and latitude in 1e-6 degrees
		NumberCompressor.writeCompressedSInt(gpc, 8600000);
		NumberCompressor.writeCompressedSInt(gpc, 48200000);
		NumberCompressor.writeCompressedUInt(gpc, 20); // longitude record: from now on east at 100/125 of 300 km/h
		gpc.writeByte(100);
		NumberCompressor.writeCompressedUInt(gpc, 21); // latitude record 10 s later: the point reached
		gpc.writeByte(0);
		Files.write(new File(tmp.getRoot(), "c.gpc").toPath(), Arrays.copyOf(gpc.getData(), gpc.getSize()));

		assertEquals("{gpx-route=2, gpx-routepoint=4, gpx-track=3, gpx-trackpoint=7, gpx-waypoint=2}", render(
				"a = { type = \"gpxFile\" file = \"a.gpx\" }\n"
				+ "b = { type = \"gpxFile\" file = \"b.gpz\" }\n"
				+ "c = { type = \"gpxFile\" file = \"c.gpc\" }",
				"none", "gpx-route,gpx-track", "gpx-waypoint", 7.9, 47.9, 9.1, 48.6));
		assertEquals("[Home, Home, Way, Way]", names());
		assertTrue(drawn > 100);
		BoundingBox bb = new BoundingBox();
		map.getFeatureDatabase().getBoundingBox("c", bb);
		// 10 s at 66.7 m/s is 667 m, 0.009 degrees of longitude at 48.2 degrees north
		assertEquals(8.609, bb.x + bb.dx, 0.001);
		// the elevation is kept, as editSave writes it back
		FeatureEnumeration features = map.getFeatureDatabase().getFeatures(new FeatureSelector[] { new FeatureSelector() });
		for (Feature f = features.nextFeature(); f != null; f = features.nextFeature())
			if (f.type.equals("gpx-waypoint"))
				assertEquals("250", f.properties.getProperty("ele"));
	}

	/**
	 * An .smd written by an SMDBuilder set up as MapVizard's export sets it up, with a name index as
	 * --convert --name-index gives it, read back by an smdFile source: drawn, its names found
	 * (NameFeatureLoader) and its nearest city (VicinityFeatureLoader).
	 */
	@Test
	public void smdWrittenBySMDBuilderLoadsBack() throws Exception {
		SMDBuilder builder = SMDBuilder.createSMDBuilder();
		builder.setPrecision(5 / 1e6);
		builder.enableShapeSplitting(true);
		builder.setFile(new File(tmp.getRoot(), "map.smd"));
		builder.setNameIndexConfig(new SDFParser().parseString("default = {\n"
				+ " namePattern = [ { typecode = \"*\" property = \"name\" } ]\n"
				+ " discriminatePattern = [ { typecode = \"district\" property = \"name\" include = \"road\" } ]\n"
				+ "}"));
		builder.startBuildup();
		Vector<?> features = new SDFParser().parseString("f = [\n"
				+ " { id = \"1\" type = \"road\" polyline = \"8.0 48.0, 9.0 48.5\" name = \"Hauptstrasse\" }\n"
				+ " { id = \"2\" type = \"city\" point = \"9.0 48.5\" name = \"Stuttgart\" }\n"
				+ " { id = \"3\" type = \"city\" point = \"8.4 49.0\" name = \"Karlsruhe\" }\n"
				+ " { id = \"4\" type = \"district\" polygon = \"8.9 48.4, 9.1 48.4, 9.1 48.6, 8.9 48.6\" name = \"Stuttgart\" }\n"
				+ "]").getVector("f");
		for (Object node : features)
			builder.addFeature(SDFFeatureFactory.create((SDFNode) node, null));
		builder.finishBuildup(null);

		assertEquals("{city=2, district=1, road=1}", render("smd = { type = \"smdFile\" file = \"map.smd\" }",
				"district", "road", "city", 7.9, 47.9, 9.2, 49.1));
		assertTrue(drawn > 100);

		NameTask task = new NameTask();
		task.path = "Stutt";
		Name name = new Name();
		assertTrue(map.getFeatureDatabase().getNameElements(task).nextName(name));
		assertEquals("Stuttgart", name.toString());
		task.path = "Haupt";
		assertTrue(map.getFeatureDatabase().getNameElements(task).nextName(name));
		assertEquals("Hauptstrasse Stuttgart", name.toString());

		Feature nearest = map.getFeatureDatabase().loadFeaturesInVicinity(new String[] { "city" },
				new WGS84VicinityMeasure(8.5, 48.9)).nextFeature(new DoubleHolder());
		assertEquals("Karlsruhe", nearest.properties.getProperty("name"));
	}

	/** Writes bits most significant first, as the EBMD BitReader reads them. */
	static class Bits {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int acc, n;

		Bits put(long value, int bits) {
			for (int i = bits - 1; i >= 0; i--) {
				acc = (acc << 1) | (int) ((value >>> i) & 1);
				if (++n == 8) {
					out.write(acc);
					acc = n = 0;
				}
			}
			return this;
		}

		Bits string(String value, int lengthBits) {
			byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
			put(bytes.length, lengthBits);
			for (byte b : bytes)
				put(b, 8);
			return this;
		}

		/** Sign and magnitude, as BitReader.readSignedBits reads them. */
		Bits signed(int value, int bits) {
			return put(value < 0 ? 1 : 0, 1).put(Math.abs(value), bits - 1);
		}

		byte[] bytes() {
			while (n != 0 || out.size() % 4 != 0)
				put(0, 1);
			return out.toByteArray();
		}
	}

	/**
	 * The EBMD header (key/value settings) and names block (one text name type "name" with the
	 * one value "Hauptstrasse") before the root tile, which is 1.40625 by 0.703125 degrees from
	 * 8.4375,47.8125 with 16-bit tile coordinates.
	 */
	static Bits ebmdHeader(String... settings) {
		String[] common = { "BB.AnchorX", "" + (134L << 24), "BB.AnchorY", "" + (196L << 24), "BB.BitSize", "8",
				"BB.MinX", "8.4375", "BB.MinY", "47.8125", "BB.MaxX", "9.84375", "BB.MaxY", "48.515625",
				"Size.CoordinateX", "16", "Size.CoordinateY", "16", "Size.MaxTileDepth", "1", "Version.Major", "0" };
		Bits bits = new Bits().put((common.length + settings.length) / 2, 32);
		for (String value : common)
			bits.string(value, 32);
		for (String value : settings)
			bits.string(value, 32);
		bits.put(1, 32).put(2, 32).put(12, 32); // name types, index and data size in bytes
		bits.string("name", 8).put(8, 8).put(0, 32).put(16, 32).put(0, 32).put(12, 32);
		bits.put(0, 8).put(12, 8);
		for (byte b : "Hauptstrasse".getBytes(StandardCharsets.UTF_8))
			bits.put(b, 8);
		return bits;
	}

	/**
	 * The smallest files the Java readers of EBMD 0.4, 0.5 (named .umap, as MapVizard opens it)
	 * and 0.6 accept: a root tile without subtiles holding one edge (0.6: an area too).
	 */
	@Test
	public void ebmdVersions04To06() throws Exception {
		Bits v04 = ebmdHeader("Version.Minor", "4", "Size.TypeCodeBitMask", "1", "Size.NodeBits", "5",
				"TypeCode.road", "0||LineString");
		v04.put(0, 4).put(1, 1).put(1, 1); // no subtiles, type 0 in the tile, an edge list
		v04.put(1, 1).put(16384, 16).put(32768, 16).put(1, 1); // last edge: start, named
		v04.put(1, 1); // last name, of type 0 and index 0 (0 bits each)
		v04.put(1, 1).put(16, 5).signed(16384, 16).put(16, 5).signed(8192, 16); // last node: delta
		v04.put(0, 1).put(0, 1).put(0, 1); // not oneway, no name, no points
		Files.write(new File(tmp.getRoot(), "v04.ebmd").toPath(), v04.bytes());

		Bits v05 = ebmdHeader("Version.Minor", "5", "Size.TypeCodeBitMask", "1", "Size.NodeBits", "5",
				"TypeCode.track", "0||LineString");
		v05.put(0, 4).put(1, 1).put(1, 1);
		v05.put(1, 1).put(8192, 16).put(8192, 16).put(0, 1).put(0, 1); // last edge: start, not oneway, no name
		v05.put(1, 1).put(16, 5).signed(16384, 16).put(16, 5).signed(16384, 16); // last node
		v05.put(0, 1).put(0, 1).put(0, 1); // not reverse, no name, no points
		Files.write(new File(tmp.getRoot(), "v05.umap").toPath(), v05.bytes());

		Bits v06 = ebmdHeader("Version.Minor", "6", "Size.AllTypeCodeBitMask", "2", "Size.TileTypeCodeBitMask", "2",
				"Size.EdgeNodeBits", "5", "TypeCode.water", "0||LinearRing", "TypeCode.road", "1||LineString");
		v06.put(3, 2).put(3, 2).put(0, 4); // types 0 and 1 below and in the tile, no subtiles
		v06.put(1, 1).put(1, 1); // an area list and an edge list
		v06.put(1, 1).put(0, 1).put(40000, 16).put(40000, 16).put(0, 1); // last area: type water, start
		v06.put(1, 1).put(1, 1).put(48000, 16).put(8000, 16).put(0, 1).put(1, 1); // last edge: type road, named
		v06.put(0, 1).put(16, 5).signed(8000, 16).put(16, 5).signed(0, 16).put(0, 1); // area nodes
		v06.put(0, 1).signed(0, 16).signed(8000, 16).put(0, 1);
		v06.put(1, 1).signed(-8000, 16).signed(-8000, 16).put(0, 1);
		v06.put(1, 1).put(16, 5).signed(8000, 16).put(16, 5).signed(30000, 16); // last edge node
		v06.put(0, 1).put(0, 1).put(0, 1); // not reverse, no name, no points
		v06.put(1, 1); // the edge's last name
		Files.write(new File(tmp.getRoot(), "v06.ebmd").toPath(), v06.bytes());

		assertEquals("{road=2, track=1, water=1}", render(
				"ebmd = { type = \"ebmdFile\" files = [ \"v04.ebmd\" \"v05.umap\" \"v06.ebmd\" ] }",
				"water", "road,track", "none", 8.4, 47.8, 9.9, 48.6));
		assertEquals("[Hauptstrasse, Hauptstrasse]", names());
		assertTrue(drawn > 100);
	}

	/** A city POI in EBMD 0.4, 0.5 and 0.6 files that list POIs without the POI name attribute. */
	@Test
	public void ebmdPoisWithoutNameList() throws Exception {
		String sources = "";
		for (int minor = 4; minor <= 6; minor++) {
			Bits poi = ebmdHeader("Version.Minor", "" + minor, "UseAttribute.poiList", "true", "TypeCode.city", "0||Point",
					minor < 6 ? "Size.TypeCodeBitMask" : "Size.AllTypeCodeBitMask", "1", "Size.TileTypeCodeBitMask", "1");
			if (minor < 6) // no subtiles, type 0 in the tile, no edge list, a POI list; last POI: position
				poi.put(0, 4).put(1, 1).put(0, 1).put(1, 1).put(1, 1).put(32768, 16).put(16384, 16);
			else // type 0 below and in the tile, no subtiles, no area or edge list, a POI list; last POI
				poi.put(1, 1).put(1, 1).put(0, 4).put(0, 2).put(1, 1).put(1, 1).put(32768, 16).put(16384, 16);
			Files.write(new File(tmp.getRoot(), "poi" + minor + ".ebmd").toPath(), poi.bytes());
			sources += "p" + minor + " = { type = \"ebmdFile\" file = \"poi" + minor + ".ebmd\" }\n";
		}
		assertEquals("{city=3}", render(sources, "none", "none", "city", 8.4, 47.8, 9.9, 48.6));
		assertTrue(drawn > 0);
	}

	static final String MIF = "Version 300\nCharset \"WindowsLatin1\"\nDelimiter \",\"\n"
			+ "CoordSys Earth Projection 1, 104\nColumns 2\n  name Char(20)\n  kind Char(10)\nData\n\n"
			+ "Point 9.0 48.5\n    Symbol (35,0,12)\n"
			+ "Line 8.0 48.0 8.5 48.2\n    Pen (1,2,0)\n"
			+ "Pline 3\n8.0 48.4\n8.3 48.45\n8.6 48.4\n    Pen (1,2,0)\n"
			+ "Region 1\n  4\n8.2 48.1\n8.4 48.1\n8.4 48.3\n8.2 48.1\n    Brush (2,16777215,16777215)\n";
	static final String MID = "\"Stuttgart\",\"city\"\n\"B10\",\"road\"\n\"B27\",\"road\"\n\"Lake\",\"water\"\n";

	/** A .mif with its .mid, and the same gzipped (.mif.gz with .mid.gz), as mifFile sources. */
	@Test
	public void mifPointLinePolylineRegion() throws Exception {
		write("a.mif", MIF);
		write("a.mid", MID);
		for (String[] file : new String[][] { { "b.mif.gz", MIF }, { "b.mid.gz", MID } })
			try (OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(tmp.getRoot(), file[0])))) {
				out.write(file[1].getBytes(StandardCharsets.UTF_8));
			}
		assertEquals("{generic-area=2, generic-line=4, generic-point=2}", render(
				"mif = { type = \"mifFile\" files = [ \"a.mif\" \"b.mif.gz\" ] }",
				"generic-area", "generic-line", "generic-point", 7.9, 47.9, 9.1, 48.6));
		assertEquals("[B10, B10, B27, B27, Lake, Lake, Stuttgart, Stuttgart]", names());
		assertTrue(drawn > 100);
		// a directory source takes its .mif files, not the .mid files beside them
		new File(tmp.getRoot(), "mif").mkdir();
		write("mif/a.mif", MIF);
		write("mif/a.mid", MID);
		assertEquals("{generic-area=1, generic-line=2, generic-point=1}", render("mif = { type = \"mifFile\" directory = \"mif\" }",
				"generic-area", "generic-line", "generic-point", 7.9, 47.9, 9.1, 48.6));
	}

	static final String OSM = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<osm version=\"0.6\">\n"
			+ " <node id=\"1\" lat=\"48.0\" lon=\"8.0\"/>\n <node id=\"2\" lat=\"48.5\" lon=\"9.0\"/>\n"
			+ " <node id=\"3\" lat=\"48.1\" lon=\"8.2\"/>\n <node id=\"4\" lat=\"48.1\" lon=\"8.4\"/>\n"
			+ " <node id=\"5\" lat=\"48.3\" lon=\"8.4\"/>\n"
			+ " <node id=\"6\" lat=\"48.4\" lon=\"8.8\"><tag k=\"name\" v=\"Stuttgart\"/></node>\n"
			+ " <way id=\"10\"><nd ref=\"1\"/><nd ref=\"2\"/><tag k=\"highway\" v=\"primary\"/><tag k=\"name\" v=\"B10\"/></way>\n"
			+ " <way id=\"11\"><nd ref=\"3\"/><nd ref=\"4\"/><nd ref=\"5\"/><nd ref=\"3\"/><tag k=\"building\" v=\"yes\"/></way>\n"
			+ " <way id=\"12\"><nd ref=\"1\"/><nd ref=\"3\"/></way>\n"
			+ "</osm>\n";

	/**
	 * .osm, .osm.gz and .osm.bz2 as osmFile sources, with the conversion rules of MapVizard's
	 * load_config.cfg: elements no rule matches (the untagged nodes and way) are left out.
	 */
	@Test
	public void osmPlainGzipAndBzip2WithConversionRules() throws Exception {
		write("a.osm", OSM);
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(tmp.getRoot(), "b.osm.gz")))) {
			out.write(OSM.getBytes(StandardCharsets.UTF_8));
		}
		try (OutputStream out = new BZip2CompressorOutputStream(new FileOutputStream(new File(tmp.getRoot(), "c.osm.bz2")))) {
			out.write(OSM.getBytes(StandardCharsets.UTF_8));
		}
		String rules = " rules = [\n"
				+ "  { pattern = \"form=way, highway=*\" assign = \"type=osm-road\" keepAllProps = \"true\" }\n"
				+ "  { pattern = \"form=way, building=*\" assign = \"type=osm-building, geo=polygon\" keepAllProps = \"true\" }\n"
				+ "  { pattern = \"form=node, name=*\" assign = \"type=osm-poi\" keepAllProps = \"true\" }\n"
				+ " ] }\n";
		assertEquals("{osm-building=3, osm-poi=3, osm-road=3}", render(
				"a = { type = \"osmFile\" osmFile = \"a.osm\"" + rules
				+ "b = { type = \"osmFile\" osmFile = \"b.osm.gz\"" + rules
				+ "c = { type = \"osmFile\" osmFile = \"c.osm.bz2\"" + rules,
				"osm-building", "osm-road", "osm-poi", 7.9, 47.9, 9.1, 48.6));
		assertEquals("[B10, B10, B10, Stuttgart, Stuttgart, Stuttgart]", names());
		assertTrue(drawn > 100);
	}

	/**
	 * One GDF record of fixed-width fields, in 80-column lines: the two-digit type, 77 columns,
	 * and a continuation flag; a field never spans two lines.
	 */
	static class Gdf {
		StringBuilder lines = new StringBuilder();
		StringBuilder payload;
		String type;

		Gdf rec(String type) {
			flush();
			this.type = type;
			payload = new StringBuilder();
			return this;
		}

		Gdf f(Object value, int width) {
			if (payload.length() / 77 != (payload.length() + width - 1) / 77)
				payload.append(" ".repeat(77 - payload.length() % 77));
			payload.append(String.format("%-" + width + "s", value));
			return this;
		}

		String text() {
			flush();
			return lines.toString();
		}

		void flush() {
			if (payload == null)
				return;
			String rest = String.format("%-" + ((payload.length() + 76) / 77 * 77) + "s", payload);
			for (int i = 0; i < rest.length(); i += 77)
				lines.append(i == 0 ? type : "00").append(rest, i, i + 77).append(i + 77 < rest.length() ? "1\n" : "0\n");
			payload = null;
		}
	}

	/**
	 * A .gdf and the same gzipped (.gdf.gz) as gdfFile sources with a GDF specification file: a
	 * section of coordinates, nodes, an edge, a point and a line feature named through segmented
	 * attributes; a conversion rule for the supplier keeps the names as "name".
	 */
	@Test
	public void gdfWithSpecificationFile() throws Exception {
		Gdf spec = new Gdf();
		String[][] fields = { { "SUB_CODE", "2" }, { "XY_CONFAC", "3" }, { "X_OFFSET", "10" }, { "Y_OFFSET", "10" },
				{ "XYZ_ID", "10" }, { "N_COORD", "3" }, { "X_COORD", "10" }, { "Y_COORD", "10" }, { "KNOT_ID", "10" },
				{ "EDGE_ID", "10" }, { "FKNOT_ID", "10" }, { "TKNOT_ID", "10" }, { "POINT_ID", "10" }, { "LINE_ID", "10" },
				{ "FEAT_CODE", "4" }, { "N_KNOT", "3" }, { "N_EDGE", "3" }, { "POS_NEG", "1" }, { "N_SATT", "3" },
				{ "SATT_ID", "10" }, { "N_ATT", "3" }, { "ATT_TYPE", "2" }, { "ATT_VAL", "10" }, { "NAME_ID", "10" },
				{ "TEXT", "*" }, { "ATT_DESC", "20" }, { "DATA_UNIT", "3" }, { "FIELD_SIZE", "2" } };
		for (String[] field : fields)
			spec.rec("03").f(field[0], 10).f(field[1], 2).f("N", 2);
		String[][] records = { { "16", "07", "SECTBORDER", "SUB_CODE XY_CONFAC X_OFFSET Y_OFFSET" },
				{ "05", "", "ATTRDEF", "ATT_TYPE ATT_DESC DATA_UNIT FIELD_SIZE" },
				{ "23", "", "COORD", "XYZ_ID N_COORD (X_COORD) (Y_COORD)" }, { "25", "", "NODE", "KNOT_ID XYZ_ID" },
				{ "24", "", "EDGE", "EDGE_ID FKNOT_ID TKNOT_ID XYZ_ID" },
				{ "51", "", "POINTFREC", "POINT_ID FEAT_CODE N_KNOT (KNOT_ID) N_SATT (SATT_ID)" },
				{ "52", "", "LINFREC", "LINE_ID FEAT_CODE N_EDGE (EDGE_ID) (POS_NEG) N_SATT (SATT_ID)" },
				{ "41", "", "NAME", "NAME_ID TEXT" }, { "44", "", "SEGATTR", "SATT_ID N_ATT (ATT_TYPE) (ATT_VAL)" } };
		for (String[] record : records) {
			String[] names = record[3].split(" ");
			spec.rec("04").f(record[0], 2).f(record[1], 2).f(record[2], 10).f(names.length + 1, 2).f("REC_DESC", 10);
			for (String name : names)
				spec.f(name, 10);
		}
		write("spec.gdf", spec.text());

		for (int file = 0; file < 2; file++) { // the point and line of the second file have other ids
			Gdf data = new Gdf();
			data.rec("01").f("TEST", 20).f("GDF", 10).f("3.0", 4).f("", 6).f("", 10).f("", 10).f("", 4).f("", 4).f("ISO 8859-1", 10);
			data.rec("05").f("ON", 2).f("Official Name", 20).f("TXT", 3).f("*", 2);
			data.rec("16").f("07", 2).f("-6", 3).f("0", 10).f("0", 10); // coordinates in 1e-6 degrees
			int[][] coords = { { 1, 8000000, 48000000 }, { 2, 9000000, 48500000 }, { 3, 8500000, 48100000 }, { 4, 8800000, 48400000 } };
			for (int[] c : coords)
				data.rec("23").f(c[0], 10).f(1, 3).f(c[1], 10).f(c[2], 10);
			data.rec("25").f(1, 10).f(1, 10).rec("25").f(2, 10).f(2, 10).rec("25").f(3, 10).f(4, 10);
			data.rec("24").f(1, 10).f(1, 10).f(2, 10).f(3, 10);
			data.rec("51").f(1 + file, 10).f("7379", 4).f(1, 3).f(3, 10).f(1, 3).f(2, 10);
			data.rec("52").f(1 + file, 10).f("4110", 4).f(1, 3).f(1, 10).f(0, 1).f(1, 3).f(1, 10);
			data.rec("41").f(1, 10).f("B10", 20).rec("41").f(2, 10).f("Stuttgart", 20);
			data.rec("44").f(1, 10).f(1, 3).f("ON", 2).f(1, 10).rec("44").f(2, 10).f(1, 3).f("ON", 2).f(2, 10);
			if (file == 0) // ending in a blank line
				write("a.gdf", data.text() + "\n");
			else
				try (OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(tmp.getRoot(), "b.gdf.gz")))) {
					out.write(data.text().getBytes(StandardCharsets.ISO_8859_1));
				}
		}

		assertEquals("{4110=2, 7379=2}", render("gdf = { type = \"gdfFile\" gdfSpecificationFile = \"spec.gdf\"\n"
				+ " gdfFiles = [ \"a.gdf\" \"b.gdf.gz\" ]\n"
				+ " conversionRules = { test = { supplierPattern = \"TEST\" rules = [ { rename = \"ON=name\" } ] } } }",
				"none", "4110", "7379", 7.9, 47.9, 9.1, 48.6));
		assertEquals("[B10, B10, Stuttgart, Stuttgart]", names());
		assertTrue(drawn > 100);
	}

	/**
	 * Writes dir/name.shp of one shape type with one record per entry of points (x,y pairs, one
	 * part), and dir/name.dbf with a 20-character field "name".
	 */
	void shapefile(String dir, String name, int type, String[] names, double[][] points) throws Exception {
		ByteBuffer records = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		for (int r = 0; r < points.length; r++) {
			int n = points[r].length / 2;
			int content = type == 1 ? 20 : 48 + 16 * n;
			records.order(ByteOrder.BIG_ENDIAN).putInt(r + 1).putInt(content / 2).order(ByteOrder.LITTLE_ENDIAN);
			records.putInt(type);
			if (type != 1)
				records.put(new byte[32]).putInt(1).putInt(n).putInt(0);
			for (double v : points[r])
				records.putDouble(v);
		}
		ByteBuffer shp = ByteBuffer.allocate(100 + records.position());
		shp.putInt(9994).put(new byte[20]).putInt(shp.capacity() / 2);
		shp.order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(type).put(new byte[64]);
		shp.put(records.array(), 0, records.position());
		new File(tmp.getRoot(), dir).mkdirs();
		Files.write(new File(tmp.getRoot(), dir + "/" + name + ".shp").toPath(), shp.array());

		ByteBuffer dbf = ByteBuffer.allocate(65 + 21 * names.length).order(ByteOrder.LITTLE_ENDIAN);
		dbf.put((byte) 3).put(new byte[3]).putInt(names.length).putShort((short) 65).putShort((short) 21).put(new byte[20]);
		dbf.put("name".getBytes(StandardCharsets.US_ASCII)).put(new byte[7]).put((byte) 'C').put(new byte[4]).put((byte) 20).put(new byte[15]);
		dbf.put((byte) 0x0d);
		for (String value : names)
			dbf.put(String.format(" %-20s", value).getBytes(StandardCharsets.US_ASCII));
		Files.write(new File(tmp.getRoot(), dir + "/" + name + ".dbf").toPath(), dbf.array());
	}

	/**
	 * A directory of ESRI shapefiles (point, polyline, polygon) with their .dbf as a shpFile source;
	 * a source naming one file without a directory resolves it through the locator.
	 */
	@Test
	public void shapefilesWithDbf() throws Exception {
		shapefile("shapes", "cities", 1, new String[] { "Stuttgart" }, new double[][] { { 9.0, 48.5 } });
		shapefile("shapes", "roads", 3, new String[] { "B10", "B27" },
				new double[][] { { 8.0, 48.0, 9.0, 48.5 }, { 8.0, 48.4, 8.3, 48.45, 8.6, 48.4 } });
		shapefile("shapes", "lakes", 5, new String[] { "Lake" }, new double[][] { { 8.2, 48.1, 8.4, 48.1, 8.4, 48.3, 8.2, 48.1 } });
		assertEquals("{cities=1, lakes=1, roads=2}", render("shp = { type = \"shpFile\" directory = \"shapes\" }",
				"lakes", "roads", "cities", 7.9, 47.9, 9.1, 48.6));
		assertEquals("[B10, B27, Lake, Stuttgart]", names());
		assertTrue(drawn > 100);
		assertEquals("{roads=2}", render("shp = { type = \"shpFile\" file = \"shapes/roads.shp\" }",
				"none", "roads", "none", 7.9, 47.9, 9.1, 48.6));
	}

	/**
	 * GSHHS shorelines, which no feature source type names: a source names the loader's class.
	 * Only level 1 polygons (land) become features; the lake (level 2) is skipped.
	 */
	@Test
	public void gshhsShorelines() throws Exception {
		// also in the swapped byte order, which the loader flips
		for (ByteOrder order : new ByteOrder[] { ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN }) {
			ByteBuffer gshhs = ByteBuffer.allocate(2 * 44 + 7 * 8).order(order);
			int[][] polygons = { { 1, 4, 1, 8000000, 9000000, 48000000, 48500000 }, { 2, 3, 2, 8200000, 8400000, 48100000, 48300000 } };
			int[][] points = { { 8000000, 48000000, 9000000, 48000000, 9000000, 48500000, 8000000, 48500000 },
					{ 8200000, 48100000, 8400000, 48100000, 8400000, 48300000 } };
			for (int i = 0; i < 2; i++) {
				int[] h = polygons[i];
				gshhs.putInt(h[0]).putInt(h[1]).putInt(h[2] | 7 << 8).putInt(h[3]).putInt(h[4]).putInt(h[5]).putInt(h[6]);
				gshhs.putInt(0).putInt(0).putInt(-1).putInt(-1); // area, full area, container, ancestor
				for (int v : points[i])
					gshhs.putInt(v);
			}
			Files.write(new File(tmp.getRoot(), "gshhs_c.b").toPath(), gshhs.array());

			assertEquals("{7212000=1}", render("coast = { class = \"" + GSHHSFeatureLoader.class.getName() + "\" file = \"gshhs_c.b\" }",
					"7212000", "none", "none", 7.9, 47.9, 9.1, 48.6));
			assertTrue(drawn > 1000);
		}
	}

	/** A missing file and a shapefile with a bad header stop the loading with the reason. */
	@Test
	public void missingFileAndBadHeader() throws Exception {
		try {
			render("a = { type = \"gpxFile\" file = \"missing.gpx\" }", "none", "gpx-track", "none", 8, 48, 9, 49);
			fail();
		} catch (Exception e) {
			assertEquals("file 'missing.gpx' not found", e.getMessage());
		}
		new File(tmp.getRoot(), "shapes").mkdir();
		write("shapes/roads.shp", String.format("%100s", ""));
		write("shapes/roads.dbf", String.format("%32s", ""));
		try {
			render("shp = { type = \"shpFile\" directory = \"shapes\" }", "none", "roads", "none", 8, 48, 9, 49);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("invalid file code in "));
		}
	}
}
