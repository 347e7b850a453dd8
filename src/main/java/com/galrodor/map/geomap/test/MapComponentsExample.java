package com.galrodor.map.geomap.test;

import com.galrodor.map.geomap.gui.awt.MapComponentSwing;
import com.galrodor.map.geomap.gui.awt.raster.MapGenerator;
import com.galrodor.map.geomap.gui.awt.skin.ToolbarSkinComponent;
import com.galrodor.map.geomap.gui.swt.MapComponentSWTNative;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.locator.awt.AWTSDFLoader;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.parser.SDFParser;

import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Example of the map parts that no program uses: writes the theme's map as map.png and map.pdf
 * through MapGenerator, then shows the theme in one SWT window, left through
 * MapComponentSWTNative, right through MapComponentSwing (embedded with SWT_AWT) inside a skin
 * whose ImageSkinFrame is the written PNG. Closing the window ends the example.
 */
public class MapComponentsExample {
	AWTSDFLoader sdf_loader = new AWTSDFLoader();
	StreamLocator locator;
	Display display;
	Shell shell;
	MapComponentSWTNative swt_map = new MapComponentSWTNative();
	MapComponentSwing swing_map = new MapComponentSwing();
	Frame embedded_frame;

	public MapComponentsExample() throws Exception {
		sdf_loader.appendDefaultResourceLocators();
		locator = sdf_loader.getDefaultResourceLocator();
	}

	public void writeMaps(String theme, File dir) throws Exception {
		MapGenerator generator = new MapGenerator();
		generator.init(sdf_loader.getSDFNode(theme), locator);
		DrawPointTransformation transform = generator.getDefaultTransform();
		transform.setTargetBoundingBox(0, 0, 400, 300);
		Hashtable parameter = new Hashtable();
		parameter.put("imageFormat", "png");
		writeMap(generator, "ImageIOWriter", parameter, transform, new File(dir, "map.png"));
		writeMap(generator, "PDFWriter", parameter, transform, new File(dir, "map.pdf"));
	}

	void writeMap(MapGenerator generator, String encoder, Hashtable parameter, DrawPointTransformation transform, File file) throws Exception {
		generator.setEncoder(encoder, parameter);
		OutputStream out = new FileOutputStream(file);
		generator.writeMap(out, transform, 10000);
		out.close();
	}

	/**
	 * The skin image is a file, e.g. the map.png of writeMaps.
	 */
	public void open(String theme, File skin_image) throws Exception {
		display = Display.getDefault();
		shell = new Shell(display);
		shell.setText("Map components");
		shell.setLayout(new FillLayout());
		// the SWT component draws through RenderEngineSWT, whatever engine the theme names
		SDFNode swt_props = sdf_loader.getSDFNode(theme);
		swt_props.put("map.renderEngine", "swt");
		swt_props.put("map.renderEngineTypes.swt", "com.galrodor.map.geomap.render.swt.RenderEngineSWT");
		swt_map.init(swt_props, locator);
		swt_map.setCanvas(new Canvas(shell, SWT.NO_BACKGROUND));

		swing_map.init(sdf_loader.getSDFNode(theme), locator);
		SDFNode skin_props = new SDFParser().parseString(
				"frame = { class = \"com.galrodor.map.geomap.gui.awt.skin.ImageSkinFrame\" image = \""
				+ skin_image.getAbsolutePath() + "\" } mapArea = { x = \"20\" y = \"20\" }");
		ToolbarSkinComponent skin = new ToolbarSkinComponent();
		skin.init(swing_map.getSwingComponent(), null, skin_props, locator);
		embedded_frame = SWT_AWT.new_Frame(new Composite(shell, SWT.EMBEDDED));
		embedded_frame.add(skin);
		shell.setSize(800, 300);
		shell.open();
	}

	public void close() {
		embedded_frame.dispose();
		swing_map.dispose();
		swt_map.dispose();
		shell.dispose();
	}

	public static void main(String[] args) {
		try {
			if (args.length < 2) {
				System.out.println("Usage: java <OPTIONS> MapComponentsExample THEME[,PROJECTION] OUTDIR");
			} else {
				MapComponentsExample example = new MapComponentsExample();
				example.writeMaps(args[0], new File(args[1]));
				example.open(args[0], new File(args[1], "map.png"));
				while (!example.shell.isDisposed()) {
					if (!example.display.readAndDispatch()) example.display.sleep();
				}
				// the feature loader threads of the components end with the JVM
				System.exit(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
