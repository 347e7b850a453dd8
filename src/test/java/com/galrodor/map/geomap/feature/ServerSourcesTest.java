package com.galrodor.map.geomap.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.galrodor.map.geomap.feature.umdb.ShapeImporter;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.geo.shape.DoubleRefGeometryShape;
import com.galrodor.stubs.FeatureServer;
import com.galrodor.stubs.OSMApiServer;

/**
 * The feature sources of FeatureDatabase.DEFAULT_FEATURECOLLECTION_TYPES that read a database or a
 * server: a MariaDB server the test starts, and the stand-ins of stubs/ on 127.0.0.1, which the
 * code's own hosts reach through the JVM proxy setting. Rendered as FeatureFormatsTest renders.
 */
public class ServerSourcesTest {
	FeatureFormatsTest formats = new FeatureFormatsTest();
	@Rule
	public TemporaryFolder tmp = formats.tmp;

	@After
	public void clearProxy() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	static void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
	}

	/** The feature of the given type in the map's FeatureDatabase. */
	Feature feature(String type) {
		FeatureEnumeration features = formats.map.getFeatureDatabase().getFeatures(new FeatureSelector[] { new FeatureSelector() });
		for (Feature f = features.nextFeature(); f != null; f = features.nextFeature())
			if (f.type.equals(type))
				return f;
		return null;
	}

	/**
	 * A geometry blob as ShapeImporter reads it (little-endian): a header (2 dimensions, 4-byte
	 * integer coordinates scaled by 1e6, each point relative to the one before, no point tags, no
	 * extra data), then the geometry; a polygon has one ring.
	 */
	static byte[] blob(byte code, double... xy) {
		ByteBuffer b = ByteBuffer.allocate(64 + 4 * xy.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put(ShapeImporter.HeaderCode).putInt(22).putDouble(1.0);
		b.putInt(ShapeImporter.HeaderDimension | ShapeImporter.HeaderCoordSize | ShapeImporter.HeaderScale
				| ShapeImporter.HeaderNoExtraData | ShapeImporter.HeaderRelativePoint | ShapeImporter.HeaderNoPointTag);
		b.put((byte) 2).put((byte) 4).putDouble(1e6).put(code);
		if (code == ShapeImporter.PolygonCode)
			b.putInt(1).put(ShapeImporter.LinearRingCode);
		if (code != ShapeImporter.PointCode)
			b.putInt(xy.length / 2);
		for (int i = 0; i < xy.length; i++)
			b.putInt((int) Math.round(xy[i] * 1e6) - (i >= 2 ? (int) Math.round(xy[i - 2] * 1e6) : 0));
		return Arrays.copyOf(b.array(), b.position());
	}

	static void insert(Connection c, String table, Object[]... rows) throws SQLException {
		String marks = "?" + ",?".repeat(rows[0].length - 1);
		try (PreparedStatement p = c.prepareStatement("INSERT INTO " + table + " VALUES (" + marks + ")")) {
			for (Object[] row : rows) {
				for (int i = 0; i < row.length; i++)
					p.setObject(i + 1, row[i]);
				p.executeUpdate();
			}
		}
	}

	/**
	 * umdb: a MariaDB server started on a free port with a new data folder, holding the tables
	 * the loader's SQL reads: a road, a city and a lake of two shapes, UTF-8 names (encoding
	 * and name type from Strings) and the road's oneway attribute.
	 */
	@Test
	public void umdbFeaturesNamesAndAttributesFromMariaDB() throws Exception {
		File data = tmp.newFolder("mariadb");
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Process install = new ProcessBuilder("mariadb-install-db", "--no-defaults", "--datadir=" + data, "--user=root",
				"--skip-test-db").redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "install.log")).start();
		assertEquals(0, install.waitFor());
		Process db = new ProcessBuilder("/usr/sbin/mariadbd", "--no-defaults", "--datadir=" + data, "--socket=" + data + "/sock",
				"--port=" + port, "--bind-address=127.0.0.1", "--user=root", "--skip-grant-tables")
				.redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "mariadb.log")).start();
		try {
			Connection c = null;
			for (int i = 0; c == null; i++)
				try {
					c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + port + "/?useSSL=false", "root", "");
				} catch (SQLException e) {
					if (i == 300)
						throw e;
					Thread.sleep(100);
				}
			try (Statement s = c.createStatement()) {
				s.executeUpdate("CREATE DATABASE maps");
				s.executeUpdate("USE maps");
				s.executeUpdate("CREATE TABLE Strings (GS_ID INT, GS_TYPE_ID INT, GS_LANGUAGE_ID INT, GS_REGION_ID INT, GS_ENCODING_ID INT, GS_VALUE BLOB)");
				s.executeUpdate("CREATE TABLE Features (MF_ID INT, CF_TYPE_ID INT)");
				s.executeUpdate("CREATE TABLE FeatureShapes (MF_ID INT, MS_ID INT)");
				s.executeUpdate("CREATE TABLE Shapes (MS_ID INT, BB_X1 DOUBLE, BB_Y1 DOUBLE, BB_X2 DOUBLE, BB_Y2 DOUBLE, VALUE BLOB)");
				s.executeUpdate("CREATE TABLE FeatureNames (MF_FID INT, GS_ID INT)");
				s.executeUpdate("CREATE TABLE FeatureAttributes (MF_ID INT, CAV_ID INT)");
			}
			// encoding 1 (type 4), name type 10 (a type string: language 203, region 302), names of type 10
			insert(c, "Strings", new Object[] { 1, 4, 201, 301, 1, "UTF8".getBytes(StandardCharsets.UTF_8) },
					new Object[] { 10, 2, 203, 302, 1, "name".getBytes(StandardCharsets.UTF_8) },
					new Object[] { 100, 10, 201, 301, 1, "Hauptstraße".getBytes(StandardCharsets.UTF_8) },
					new Object[] { 101, 10, 201, 301, 1, "Stuttgart".getBytes(StandardCharsets.UTF_8) });
			insert(c, "Features", new Object[] { 1, 4110 }, new Object[] { 2, 7379 }, new Object[] { 3, 4310 });
			insert(c, "FeatureShapes", new Object[] { 1, 11 }, new Object[] { 2, 12 }, new Object[] { 3, 13 },
					new Object[] { 3, 14 });
			insert(c, "Shapes", new Object[] { 11, 8.0, 48.0, 9.0, 48.5, blob(ShapeImporter.LineStringCode, 8.0, 48.0, 8.5, 48.1, 9.0, 48.5) },
					new Object[] { 12, 9.0, 48.5, 9.0, 48.5, blob(ShapeImporter.PointCode, 9.0, 48.5) },
					new Object[] { 13, 8.2, 48.1, 8.4, 48.3, blob(ShapeImporter.PolygonCode, 8.2, 48.1, 8.4, 48.1, 8.4, 48.3) },
					new Object[] { 14, 8.5, 48.2, 8.7, 48.4, blob(ShapeImporter.PolygonCode, 8.5, 48.2, 8.7, 48.2, 8.7, 48.4) });
			insert(c, "FeatureNames", new Object[] { 1, 100 }, new Object[] { 2, 101 });
			insert(c, "FeatureAttributes", new Object[] { 1, 310106002 });
			c.close();

			assertEquals("{4110=1, 4310=1, 7379=1}", formats.render("umdb = { type = \"umdb\" server = \"127.0.0.1\" port = \""
					+ port + "\" user = \"root\" mapDatabase = \"maps\" catalogDatabase = \"catalog\" referenceDatabase = \"reference\" }",
					"4310", "4110", "7379", 7.9, 47.9, 9.1, 48.6));
			assertEquals("[Hauptstraße, Stuttgart]", formats.names());
			assertEquals("FT", feature("4110").properties.getProperty("oneway"));
			assertEquals(9.0, ((DoublePointBuffer) feature("4110").shape).x[2], 1e-6);
			assertTrue(formats.drawn > 100);
		} finally {
			db.destroy();
			db.waitFor();
		}
	}

	/**
	 * osmServer: the OpenStreetMap API's map request for the view, answered by the OSMApiServer
	 * stand-in from an .osm file: the road with a node in the view comes whole, the city outside
	 * the view does not come.
	 */
	@Test
	public void osmServerMapRequestForTheView() throws Exception {
		OSMApiServer server = new OSMApiServer(formats.write("data.osm", FeatureFormatsTest.OSM), 0);
		proxy(server.getPort());
		try {
			assertEquals("{osm-building=1, osm-road=1}", formats.render("osm = { type = \"osmServer\" url = \"http://api.openstreetmap.org/api/0.6\"\n"
					+ " rules = [ { pattern = \"form=way, highway=*\" assign = \"type=osm-road\" keepAllProps = \"true\" }\n"
					+ "  { pattern = \"form=way, building=*\" assign = \"type=osm-building, geo=polygon\" keepAllProps = \"true\" }\n"
					+ "  { pattern = \"form=node, name=*\" assign = \"type=osm-poi\" keepAllProps = \"true\" } ] }",
					"osm-building", "osm-road", "osm-poi", 7.9, 47.9, 8.6, 48.6));
		} finally {
			server.stop();
		}
		assertEquals("[B10]", formats.names());
		assertEquals(9.0, ((DoublePointBuffer) feature("osm-road").shape).x[1], 1e-6);
		assertTrue(formats.drawn > 100);
	}

	static final String FEATURES = "features = [\n"
			+ " { type = \"road\" polyline = \"8.0 48.0, 9.0 48.5\" name = \"B10\" }\n"
			+ " { type = \"city\" point = \"9.0 48.5\" name = \"Stuttgart\" }\n"
			+ " { type = \"water\" polygon = \"8.2 48.1, 8.4 48.1, 8.4 48.3\" name = \"Lake\" }\n"
			+ " { type = \"city\" point = \"11.6 48.1\" name = \"Muenchen\" }\n"
			+ "]\n";

	/**
	 * A source of the given type at url, answered by the FeatureServer stand-in: the features in
	 * the view arrive and are drawn (the city east of it does not come). Then, with the database
	 * editable as MapVizard's map panel makes it, they come again as edit data; the road's first
	 * node is moved and saved, and the next load has it there.
	 */
	void featureServer(String type, String url) throws Exception {
		FeatureServer server = new FeatureServer(formats.write("features.cfg", FEATURES), 0);
		proxy(server.getPort());
		try {
			assertEquals("{city=1, road=1, water=1}", formats.render("s = { type = \"" + type + "\" url = \"" + url
					+ "\" source = \"stuttgart\" editable = \"true\" }", "water", "road", "city", 7.9, 47.9, 9.1, 48.6));
			assertEquals("[B10, Lake, Stuttgart]", formats.names());
			assertTrue(formats.drawn > 100);
			FeatureDatabase database = formats.map.getFeatureDatabase();
			database.setEditable(true);
			database.clearFeatures();
			formats.map.load();
			((DoubleRefGeometryShape) feature("road").shape).setPoint(0, 8.1, 48.05);
			database.editSave();
			database.clearFeatures();
			formats.map.load();
			assertEquals(8.1, ((DoubleRefGeometryShape) feature("road").shape).points[0].x, 1e-7);
		} finally {
			server.stop();
		}
		assertEquals("[B10, Lake, Stuttgart]", formats.names());
	}

	/** http: MosaicServerLoaderHTTP and the FeatureServer stand-in for the Mosaic server. */
	@Test
	public void httpMosaicServer() throws Exception {
		featureServer("http", "http://service.vendor.example/mosaic/");
	}

	/** droydServer: DroydServerLoaderHTTP and the FeatureServer stand-in for the Droyd server. */
	@Test
	public void droydServer() throws Exception {
		featureServer("droydServer", "http://service.vendor.example/droyd/");
	}
}
