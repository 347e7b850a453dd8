package com.galrodor.map.geomap.app.GeoMapTiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galrodor.JavaProgram;
import com.galrodor.sdf.util.CommandLineArgs;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * GeoMapTiler's README command in a JVM of its own, in a temp folder holding a theme with an
 * inline (type "sdf") road and no map background, and the tiler configuration: levels 0 and 1 of
 * 128 pixel tiles.
 */
public class GeoMapTilerTest {
	static final String MAIN = "com.galrodor.map.geomap.app.GeoMapTiler.GeoMapTiler";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File dir;

	void write(String name, String text) throws Exception {
		Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Before
	public void writeConfig() throws Exception {
		dir = tmp.getRoot();
		write("theme.cfg", "map = {\n"
				+ " renderEngine = \"render2D\"\n"
				+ " displayTransformation = { type = \"linear\" autoAdjustByLatitude = \"false\" adjustByLatitude = \"0\" }\n"
				+ " layers = { lines = { type = \"line\" width = \"3\" fillColor = \"red\" features = { type = \"road\" } } }\n"
				+ " drawGroups = [ [ \"lines\" ] ]\n"
				+ " featureSources = { inline = { type = \"sdf\" features = [\n"
				+ "  { type = \"road\" polyline = \"8.0 48.0, 9.0 48.5\" name = \"B10\" } ] } }\n"
				+ "}\n");
		write("tiler.cfg", "theme = \"theme.cfg\"\n"
				+ "tileWidth = \"128\" tileHeight = \"128\" tileFormat = \"png\"\n"
				+ "levelMin = \"0\" levelMax = \"1\"\n"
				+ "mapMinX = \"8.0\" mapMinY = \"48.0\" mapMaxX = \"9.0\" mapMaxY = \"48.5\"\n");
	}

	JavaProgram tiler(String... args) throws Exception {
		String[] all = new String[args.length + 4];
		all[0] = "--config";
		all[1] = "tiler.cfg";
		all[2] = "--resourcedir";
		all[3] = dir.getPath();
		System.arraycopy(args, 0, all, 4, args.length);
		JavaProgram run = JavaProgram.run(dir, MAIN, all);
		assertEquals(run.output, 0, run.exitCode);
		return run;
	}

	static int redPixels(BufferedImage image) {
		int red = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xffffff) == 0xff0000)
					red++;
		return red;
	}

	@Test
	public void tilesToFilesSkippedUnlessClean() throws Exception {
		// a header path without a folder part
		tiler("--header", "header.txt", "--outputfile", "out/{level}/{x}_{y}.{format}");
		String header = new String(Files.readAllBytes(new File(dir, "header.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(header, header.contains("tilePattern \"out/{level}/{x}_{y}.{format}\"")
				&& header.contains("levelMin \"0\"") && header.contains("mapMinX \"8.0\""));
		// the road runs through the whole map (level 0) and 2 of the 4 level 1 tiles, touching the
		// others at their shared corner; (1,1) comes after (1,0) and keeps none of its drawing
		assertTrue(redPixels(ImageIO.read(new File(dir, "out/0/0_0.png"))) > 100);
		assertTrue(redPixels(ImageIO.read(new File(dir, "out/1/0_1.png"))) > 100);
		assertTrue(redPixels(ImageIO.read(new File(dir, "out/1/1_0.png"))) > 100);
		assertTrue(redPixels(ImageIO.read(new File(dir, "out/1/1_1.png"))) < 10);

		String again = tiler("--header", "header.txt", "--outputfile", "out/{level}/{x}_{y}.{format}").output;
		assertTrue(again, again.contains("already exist") && !again.contains("writing tile"));
		String clean = tiler("--header", "header.txt", "--outputfile", "out/{level}/{x}_{y}.{format}", "--clean").output;
		assertTrue(clean, clean.contains("writing tile (1,1,1)"));

		String none = tiler("--nooutput", "--levelMax", "0").output;
		assertTrue(none, none.contains("render tile (0,0,0)") && !none.contains("writing tile"));
	}

	/** tilesMaxX alone narrows the tiles to the western half; no header is asked for */
	@Test
	public void tilesMaxXAloneWithoutHeader() throws Exception {
		tiler("--outputfile", "out/{level}/{x}_{y}.{format}", "--tilesMaxX", "8.4");
		assertEquals("[0_0.png]", Arrays.toString(new File(dir, "out/0").list()));
		String[] level1 = new File(dir, "out/1").list();
		Arrays.sort(level1);
		assertEquals("[0_0.png, 0_1.png]", Arrays.toString(level1));
	}

	@Test
	public void indexedTilesIntoDatabasesPartial() throws Exception {
		// the second of two runs: level 1 load packs 1 and 3, i.e. tiles (0,1) and (1,1), ids 3 and 4
		tiler("--header", "db/header.txt", "--outputdb", "db/a.db,db/b.db", "--tileColorIndexed", "true",
				"--partial", "2:2");
		assertFalse(new File(dir, "db/header.txt").exists());
		TreeMap<String, Integer> ids = new TreeMap<>();
		for (String db : new String[] { "a", "b" }) {
			try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "db/" + db + ".db"));
					ResultSet rs = conn.createStatement().executeQuery("SELECT id, tile FROM map")) {
				while (rs.next()) {
					ids.put(db + rs.getLong(1), rs.getBytes(2).length);
					BufferedImage tile = ImageIO.read(new ByteArrayInputStream(rs.getBytes(2)));
					assertTrue(tile.getColorModel() instanceof IndexColorModel);
				}
				PreparedStatement query = conn.prepareStatement("SELECT value FROM mapinfo WHERE property = ?");
				query.setString(1, "tileCount");
				ResultSet info = query.executeQuery();
				assertEquals("2", info.getString(1));
			}
		}
		assertEquals("[a4, b3]", ids.keySet().toString());
	}

	/**
	 * The browser window under xvfb-run, whose screen Xvfb keeps as an XWD file (-fbdir), until
	 * the level 0 tile (128 pixels) is drawn in the middle of the 400 x 300 window.
	 */
	void browse(String... args) throws Exception {
		File fb = tmp.newFolder();
		List<String> cmd = new ArrayList<>(Arrays.asList("xvfb-run", "-a", "-s", "-fbdir " + fb + " -screen 0 400x300x24",
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), MAIN,
				"--width", "400", "--height", "300"));
		cmd.addAll(Arrays.asList(args));
		Process browser = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "browser.log")).start();
		try {
			int[] red = null;
			for (int i = 0; i < 300 && (red == null || red[0] < 100); i++) {
				Thread.sleep(100);
				File screen = new File(fb, "Xvfb_screen0");
				if (screen.length() > 0)
					red = redPixels(screen);
			}
			String log = new String(Files.readAllBytes(new File(dir, "browser.log").toPath()), StandardCharsets.UTF_8);
			assertTrue(log, red != null && red[0] > 100);
			assertTrue(log, log.contains("use mouse wheel or keys '+' and '-' to zoom the map"));
			// the road from the tile's left edge to its right edge, centred: x 136 to 263
			assertTrue(red[1] + "-" + red[2], Math.abs(red[1] - 136) < 8 && Math.abs(red[2] - 263) < 8);
		} finally {
			browser.descendants().forEach(ProcessHandle::destroy);
			browser.destroy();
		}
	}

	@Test
	public void browseFilesShowsLevelMinTile() throws Exception {
		tiler("--header", "header.txt", "--outputfile", "out/{level}/{x}_{y}.{format}");
		browse("--browse-files", "header.txt");
	}

	/** the tile size and levels come from the header the tiler wrote along with the databases */
	@Test
	public void browseSqliteReadsHeader() throws Exception {
		tiler("--header", "db/header.txt", "--outputdb", "db/a.db,db/b.db");
		browse("--browse-sqlite", "db/a.db,db/b.db", "--header", "db/header.txt");
	}

	static int freePort() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	static void awaitPort(int port) throws Exception {
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				if (i > 200) throw e;
				Thread.sleep(100);
			}
		}
	}

	/** GeoMapServer in a JVM of its own behind Debian's nginx (scgi_pass), each on a free port */
	@Test
	public void browseHttpGeoMapThroughNginx() throws Exception {
		int scgi = freePort(), http = freePort();
		File nginx = tmp.newFolder("nginx");
		write("nginx/nginx.conf", "daemon off; master_process off; pid nginx.pid; error_log error.log;\n"
				+ "events { worker_connections 16; }\n"
				+ "http { access_log off; client_body_temp_path body; proxy_temp_path proxy; fastcgi_temp_path fastcgi;\n"
				+ " uwsgi_temp_path uwsgi; scgi_temp_path scgi;\n"
				+ " server { listen 127.0.0.1:" + http + "; location /geomap/ {\n"
				+ "  scgi_param REQUEST_URI $request_uri; scgi_pass 127.0.0.1:" + scgi + "; } } }\n");
		Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				"com.galrodor.map.geomap.app.GeoMapServer.GeoMapServer", "--scgi", "127.0.0.1:" + scgi, "--resourcedir", dir.getPath())
				.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
		Process web = new ProcessBuilder("nginx", "-p", nginx.getPath(), "-c", "nginx.conf", "-e", "error.log")
				.directory(nginx).redirectErrorStream(true).redirectOutput(new File(nginx, "nginx.log")).start();
		try {
			awaitPort(scgi);
			awaitPort(http);
			browse("--browse-http-geomap", "http://127.0.0.1:" + http + "/geomap", "--config", "tiler.cfg");
		} finally {
			web.destroy();
			server.destroy();
			web.waitFor();
			server.waitFor();
		}
	}

	/**
	 * The browser in this JVM (the display of the surefire run's xvfb-run): events posted to its
	 * tile component re-centre, change the level and pan.
	 */
	@Test
	public void clickWheelAndKeysMoveTheMap() throws Exception {
		tiler("--header", "header.txt", "--outputfile", dir + "/out/{level}/{x}_{y}.{format}");
		GeoMapTileBrowser browser = new GeoMapTileBrowser(new CommandLineArgs(new String[] {
				"--browse-files", new File(dir, "header.txt").getPath(), "--width", "400", "--height", "300" }));
		GeoMapTileComponent map = browser.tile_comp;
		try {
			browser.setVisible(true);
			for (int i = 0; i < 100 && !map.isFocusOwner(); i++)
				Thread.sleep(100);
			int cx = map.getWidth() / 2, cy = map.getHeight() / 2;
			// level 0: 128 pixels for 1 degree; a click 64 pixels right of the centre
			post(new MouseEvent(map, MouseEvent.MOUSE_PRESSED, 0, 0, cx + 64, cy, 1, false, MouseEvent.BUTTON1));
			assertEquals(9.0, map.pos_x, 1e-6);
			assertEquals(48.25, map.pos_y, 1e-6);
			post(new MouseWheelEvent(map, MouseEvent.MOUSE_WHEEL, 0, 0, cx, cy, 0, false,
					MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1));
			assertEquals(1, map.level);
			post(new KeyEvent(map, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_MINUS, '-'));
			assertEquals(0, map.level);
			post(new KeyEvent(map, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_PLUS, '+'));
			assertEquals(1, map.level);
			// level 1: 256 pixels a degree (the header's map box is square); the arrows pan by half the view
			post(new KeyEvent(map, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED));
			assertEquals(9.0 - cx / 256.0, map.pos_x, 1e-6);
			post(new KeyEvent(map, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED));
			assertEquals(48.25 + cy / 256.0, map.pos_y, 1e-6);
		} finally {
			browser.dispose();
		}
	}

	static void post(AWTEvent event) throws Exception {
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
		EventQueue.invokeAndWait(() -> { });
	}

	/** count, smallest and largest x of the pure red pixels of an XWD screen dump (32 bit pixels) */
	static int[] redPixels(File xwd) throws Exception {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(xwd.toPath()));
		int width = b.getInt(16), height = b.getInt(20), bytes_per_line = b.getInt(48);
		int offset = b.getInt(0) + b.getInt(76) * 12;
		b.order(b.getInt(28) == 0 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
		int[] red = { 0, Integer.MAX_VALUE, -1 };
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				if ((b.getInt(offset + y * bytes_per_line + x * 4) & 0xffffff) == 0xff0000) {
					red[0]++;
					red[1] = Math.min(red[1], x);
					red[2] = Math.max(red[2], x);
				}
		return red;
	}
}
