/*
 * Runs the geomap test programs and the example, and checks what they print, draw and write.
 * XML2GeoMap and TestRendering run in their own JVM through JavaProgram.run, and their printed
 * output is compared with SDF or with draw calls. The other tests run in this JVM. They replace
 * System.in, the Debug writer or the HTTP proxy properties, and each one restores these in a
 * finally block so later tests are not affected. The last test writes a PNG and a PDF, then opens
 * SWT and Swing windows and compares screen captures with the PNG.
 */
package com.galrodor.map.geomap.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrodor.JavaProgram;
import com.galrodor.debug.Debug;
import com.galrodor.debug.PrintStreamLogWriter;
import com.galrodor.map.geomap.test.benchmark.ProducerConsumerTest;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.parser.SDFParser;
import com.lowagie.text.pdf.PdfReader;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** XML2GeoMap through TestXMLToGeomap, the test programs TestRendering and TestImage, and MapComponentsExample. */
public class TestProgramsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared theme: a red road from 8,48 to 10,49 and a blue city circle at 9,48.5. The pixel
	 * checks look for exactly 0xffff0000 and 0xff0000ff.
	 */
	static final String THEME = "map = {\n"
			+ "  renderEngine = \"render2D\"\n"
			+ "  displayTransformation = { type = \"linear\" initPosX = \"9\" initPosY = \"48.5\" initSize = \"4\" }\n"
			+ "  labelGenerator = { }\n"
			+ "  layers = {\n"
			+ "    roads = { type = \"line\" fillColor = \"red\" width = \"3\" features = { type = \"road\" } }\n"
			+ "    places = { type = \"symbol\" symbol = { type = \"circle\" size = \"5\" fillColor = \"blue\" } features = { type = \"city\" } }\n"
			+ "  }\n"
			+ "  drawGroups = [ [ \"roads\" ] [ \"places\" ] ]\n"
			+ "  featureSources = { mine = { type = \"sdf\" features = [\n"
			+ "    { type = \"road\" polyline = \"8.0 48.0, 10.0 49.0\" name = \"B10\" }\n"
			+ "    { type = \"city\" point = \"9.0 48.5\" name = \"Stuttgart\" }\n"
			+ "  ] } }\n"
			+ "}\n";

	/**
	 * Creates the file in the temporary folder, so every test starts from an empty directory, and
	 * returns it for its path.
	 */
	File write(String name, String text) throws Exception {
		File file = new File(tmp.getRoot(), name);
		Files.writeString(file.toPath(), text);
		return file;
	}

	@Test
	public void xmlDescriptionBecomesTheSameSettings() throws Exception {
		File xml = write("map.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<geomap>\n"
				+ " <node name=\"map\">\n"
				+ "  <value name=\"renderEngine\">debug</value>\n"
				+ "  <node name=\"layers\"><node name=\"roads\"><value name=\"type\">line</value>"
				+ "<node name=\"features\"><value name=\"type\">road</value></node></node></node>\n"
				+ "  <vector name=\"drawGroups\"><vector><value>roads</value></vector></vector>\n"
				+ "  <vector name=\"featureSources.mine.features\"><node><value name=\"type\">road</value>"
				+ "<value name=\"polyline\">8.0 48.0, 9.0 48.5</value></node></vector>\n"
				+ " </node>\n"
				+ " <null name=\"tooltip\"/>\n"
				+ " <value name=\"map.background\">255,255,220</value>\n"
				+ "</geomap>\n");
		// run.output serves as the assertion message, so a failure shows everything the program
		// printed.
		JavaProgram run = JavaProgram.run(tmp.getRoot(), "com.galrodor.map.geomap.test.TestXMLToGeomap", xml.getPath());
		assertEquals(run.output, 0, run.exitCode);
		SDFNode expected = new SDFParser().parseString("map = { renderEngine = \"debug\""
				+ " layers = { roads = { type = \"line\" features = { type = \"road\" } } }"
				+ " drawGroups = [ [ \"roads\" ] ]"
				+ " featureSources = { mine = { features = [ { type = \"road\" polyline = \"8.0 48.0, 9.0 48.5\" } ] } } }"
				+ " tooltip = null map.background = \"255,255,220\"");
		// Both sides are parsed by SDFParser, so only the node structure is compared, not spacing
		// or line breaks; the dotted vector name has become nested nodes.
		assertEquals(run.output, expected, new SDFParser().parseString(run.output));

		// a value inside a node needs its name: the error is reported and the input converted still
		File bad = write("bad.xml", "<geomap><node name=\"map\"><value>debug</value></node></geomap>");
		run = JavaProgram.run(tmp.getRoot(), "com.galrodor.map.geomap.test.TestXMLToGeomap", bad.getPath());
		// cvc-complex-type.4 is an XML Schema validation error; the unnamed value still appears in
		// the output as a bare string inside map.
		assertTrue(run.output, run.output.contains("cvc-complex-type.4") && run.output.contains("map = {\n\"debug\"\n}"));
	}

	@Test
	public void testRenderingRendersTheTheme() throws Exception {
		File theme = write("theme.cfg", THEME);
		JavaProgram run = JavaProgram.run(tmp.getRoot(), "com.galrodor.map.geomap.test.TestRendering", theme.getPath());
		assertEquals(run.output, 0, run.exitCode);
		// the city's circle in blue, through the debug engine
		assertTrue(run.output, run.output.contains("setColor(0.0,0.0,1.0,1.0)\nrenderFilledEllipse("));
		// the road in red, drawn into the 300x300 box
		assertTrue(run.output, run.output.contains("setColor(1.0,0.0,0.0,1.0)\nrenderGeometry(l "));
		// The output must end with done, so the program got through all of its steps.
		assertTrue(run.output, run.output.endsWith("done\n"));
	}

	@Test
	public void producerConsumerStopsOnAKey() throws Exception {
		// Kept so the real standard input can be restored in finally.
		InputStream in = System.in;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// A single newline is the key press that makes the producer-consumer test stop its
		// threads.
		System.setIn(new ByteArrayInputStream("\n".getBytes()));
		// The Debug log goes into the buffer; autoflush puts every line there before it is read.
		Debug.setWriter(new PrintStreamLogWriter(new PrintStream(log, true)));
		try {
			// a daemon thread, so threads that never stop can't keep the JVM alive
			Thread run = new Thread(ProducerConsumerTest::runTest);
			run.setDaemon(true);
			run.start();
			// Waits at most 10 seconds; if the threads never stop, the log check fails instead of
			// the test hanging.
			run.join(10000);
			String out = log.toString();
			assertTrue(out, out.contains("produced ") && out.contains("consumed ") && out.contains("stopped threads, time: "));
		} finally {
			System.setIn(in);
			Debug.setWriter(new PrintStreamLogWriter(System.out));
		}
	}

	@Test
	public void testImageShowsTheImageOfItsUrl() throws Exception {
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		// Records the request line; because the server is reached as a proxy, the request carries
		// the full URL, which is what the assertion compares.
		final StringBuilder requested = new StringBuilder();
		// Port 0 lets the system choose a free port, which is then read back for the proxy
		// setting.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requested.append(exchange.getRequestURI());
			exchange.sendResponseHeaders(200, jpg.size());
			exchange.getResponseBody().write(jpg.toByteArray());
			exchange.close();
		});
		server.start();
		// the image host is pointed at the server through the JVM's proxy setting
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		JFrame frame = null;
		try {
			TestImage.testDisplay();
			// Finds the window that TestImage opened by its title.
			for (Frame f : Frame.getFrames()) {
				if (f.getTitle().equals("Image - Test")) frame = (JFrame) f;
			}
			TestImage.ImageComponent component = (TestImage.ImageComponent) frame.getContentPane().getComponent(0);
			long end = System.currentTimeMillis() + 10000;
			// Polls until the toolkit reports all bits of the image loaded, or until 10 seconds
			// pass; -1 by -1 asks about the unscaled image.
			while ((Toolkit.getDefaultToolkit().checkImage(component.image, -1, -1, null) & ImageObserver.ALLBITS) == 0
					&& System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			assertEquals("http://images.example:8078/images/supportWallpaper.jpg", requested.toString());
			// 30 is the width of the JPEG the server sent, so the shown image came from the
			// server.
			assertEquals(30, component.image.getWidth(null));
			assertTrue(frame.isShowing());
		} finally {
			// Clears the proxy so that later HTTP use in the JVM does not go to the stopped
			// server.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			if (frame != null) frame.dispose();
			server.stop(0);
		}
	}

	@Test
	public void exampleShowsBothComponentsAndWritesPngAndPdf() throws Exception {
		String theme = write("theme.cfg", THEME).getPath();
		MapComponentsExample example = new MapComponentsExample();
		// Writes map.png and map.pdf into the temporary folder.
		example.writeMaps(theme, tmp.getRoot());
		BufferedImage png = ImageIO.read(new File(tmp.getRoot(), "map.png"));
		assertEquals(400, png.getWidth());
		// the road is drawn in red
		boolean red = false;
		for (int x = 0; x < 400; x++) {
			// Scans 400 by 300 pixels for opaque red from the road.
			for (int y = 0; y < 300; y++) red |= png.getRGB(x, y) == 0xffff0000;
		}
		assertTrue(red);
		// The PDF must hold exactly one page.
		assertEquals(1, new PdfReader(new File(tmp.getRoot(), "map.pdf").getPath()).getNumberOfPages());

		example.open(theme, new File(tmp.getRoot(), "map.png"));
		try {
			long end = System.currentTimeMillis() + 3000;
			// Pumps SWT events for three seconds, sleeping 20 ms whenever no event is waiting, so
			// both components can lay out and paint.
			while (System.currentTimeMillis() < end) {
				if (!example.display.readAndDispatch()) Thread.sleep(20);
			}
			// each component has taken the size of its part of the window
			assertTrue(example.swt_map.getRenderEngine().getRenderBounds().dx > 100);
			assertTrue(example.swing_map.getSwingComponent().isShowing());
			assertTrue(example.swing_map.getSwingComponent().getWidth() > 100);
			// on the screen: the SWT half draws the road in red
			Robot robot = new Robot();
			// Converts the canvas origin to screen coordinates, so the capture covers exactly the
			// SWT map.
			org.eclipse.swt.graphics.Point at = example.swt_map.getCanvas().toDisplay(0, 0);
			org.eclipse.swt.graphics.Point size = example.swt_map.getCanvas().getSize();
			BufferedImage swt = robot.createScreenCapture(new Rectangle(at.x, at.y, size.x, size.y));
			int swt_red = 0;
			for (int x = 0; x < size.x; x++) {
				for (int y = 0; y < size.y; y++) swt_red += swt.getRGB(x, y) == 0xffff0000 ? 1 : 0;
			}
			assertTrue(String.valueOf(swt_red), swt_red > 50);
			// the skin frame, above the Swing map, shows its image: the PNG's blue city where the PNG has it
			Component skin = example.embedded_frame.getComponent(0);
			Point on_screen = skin.getLocationOnScreen();
			BufferedImage shown = robot.createScreenCapture(new Rectangle(on_screen, skin.getSize()));
			int blue = 0;
			for (int x = 0; x < skin.getWidth(); x++) {
				for (int y = 0; y < skin.getHeight(); y++) {
					// Only the PNG's blue pixels are compared, at the same coordinates inside the
					// skin component, so the test does not depend on any other content of the
					// frame.
					if (png.getRGB(x, y) == 0xff0000ff) {
						assertEquals(x + "," + y, 0xff0000ff, shown.getRGB(x, y));
						blue++;
					}
				}
			}
			assertTrue(blue > 5);
		} finally {
			// Closing and disposing the display in finally frees the windows even when an
			// assertion fails.
			example.close();
			example.display.dispose();
		}
	}
}
