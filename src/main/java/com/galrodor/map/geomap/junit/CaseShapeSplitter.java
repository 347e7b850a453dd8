/*
 * Loads GSHHS features over the whole coordinate range and passes each one through ShapeSplitter,
 * which sorts the parts of its geometry into level buckets. For each feature it prints the part
 * and point counts, then draws every level in its own 300-pixel cell of a 1200x900 window. All
 * per-feature work happens in addFeature of the anonymous FeatureCollection, which the loader
 * receives through exportFeatures. After drawing, it blocks on a console read, so the next feature
 * is handled only after a key press.
 */
package com.galrodor.map.geomap.junit;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.gshhs.GSHHSFeatureLoader;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.feature.smd.ShapePart;
import com.galrodor.map.geomap.feature.smd.ShapeSplitter;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.junit.util.CanvasFrame;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.locator.FileResourceLocator;
import com.galrodor.sdf.SDFNode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;

import junit.framework.TestCase;

public class CaseShapeSplitter extends TestCase {

	/**
	 * Delegates with a null region, which the three-argument overload replaces with the full
	 * -180..180 by -90..90 box.
	 */
	public void loadFeatures(FeatureLoader loader, FeatureCollection receiver)
	                throws Exception {
		loadFeatures(loader, receiver, null);
	}

	public void loadFeatures(FeatureLoader loader, FeatureCollection receiver,
	                BoundingRegion bb) throws Exception {
		// A null receiver gets a fresh, unreferenced collection, so the loaded features are not
		// available to the caller.
		FeatureCollection c = receiver == null ? new FeatureCollection("test")
		                : receiver;
		BoundingRegion region = bb == null ? new BoundingRegion(-180.0, -90.0,
		                360.0, 180.0) : bb;
		FeatureLoadRequest request = new FeatureLoadRequest();
		request.bounding_boxes = region;
		request.min_bb_height = 0.0;
		request.min_bb_width = 0.0;
		// The receiver is handed to the loader before load runs; the test's output comes from
		// addFeature calls on this receiver.
		loader.exportFeatures(c);
		loader.load(new FeatureLoadBlock(request));
	}

	public void testShapeSplitter() throws Exception {
		final CanvasFrame frame = new CanvasFrame("Test Generalizer", 1200, 900);
		frame.setVisible(true);
		final Graphics2D g = frame.getCanvasGraphics();

		GSHHSFeatureLoader loader = new GSHHSFeatureLoader("GSHHSLoader");
		FileResourceLocator locator = new FileResourceLocator("../GeoMapData");
		SDFNode node = new SDFNode();
		node.put("file", "gshhs/gshhs_f.b");
		loader.init(node, locator);
		final ShapeSplitter shape_splitter = new ShapeSplitter();
		FeatureCollection builder = new FeatureCollection("test") {

			public void addFeature(Feature f) {

				// The array holds 13 buffers, for levels 0 to 12; the render grid below assumes
				// exactly this count.
				ObjectBuffer[] level_parts = new ObjectBuffer[13];
				for (int i = 0; i <= 12; i++) {
					level_parts[i] = new ObjectBuffer();
				}

				// The cast expects every feature's shape to be a DoubleGeometryShape; any other
				// shape throws ClassCastException here.
				DoubleGeometryShape shape = (DoubleGeometryShape) f.shape;

				System.out.println("Split geometry with " + shape.size
				                + " points");

				shape_splitter.split(shape, level_parts);

				// min_level ends as the lowest level with at least one part. That level's first
				// part supplies the reference bounding box that scales every cell.
				int min_level = Integer.MAX_VALUE;
				int parts_num = 0;
				int point_num = 0;
				for (int i = 0; i < level_parts.length; i++) {
					ObjectBuffer level = level_parts[i];
					parts_num += level.size;
					if (level.size > 0) {
						if (i < min_level) min_level = i;
					}
					for (int j = 0; j < level.size; j++) {
						ShapePart s = (ShapePart) level.obj[j];

						System.out.println("  level " + s.level + ", ppu "
						                + s.ppu + ", " + s.size + " points");

						point_num += s.size;
					}
				}

				System.out.println("Split geometry into " + parts_num
				                + " parts, with " + point_num + " points");

				BoundingBox bb = new BoundingBox();
				BoundingBox pbb = new BoundingBox();
				((ShapePart) level_parts[min_level].obj[0]).getBoundingBox(bb);

				// render
				g.setColor(Color.WHITE);
				// The canvas is cleared to white for each feature, so only the current split is
				// visible.
				g.fillRect(0, 0, 1200, 900);
				for (int i = 0; i <= 12; i++) {
					// Level i goes in column i % 4 and row i / 4, so level 6 lands at x 600, y
					// 300, and level 12 sits alone in the fourth row.
					int offset_x = i % 4 * 300;
					int offset_y = i / 4 * 300;
					ObjectBuffer level = level_parts[i];
					for (int j = 0; j < level.size; j++) {
						ShapePart s = (ShapePart) level.obj[j];
						s.getBoundingBox(pbb);
						g.setColor(Color.RED);
						// The red rectangle is each part's own box, mapped so the reference box
						// fills a 300x300 cell. A part whose box starts at bb.x + bb.dx/2 is drawn
						// from offset_x + 150.
						g.drawRect((int) (offset_x + (pbb.x - bb.x) / bb.dx
						                * 300.0),
						                (int) (offset_y + (pbb.y - bb.y) / bb.dy
						                                * 300.0),
						                (int) (pbb.dx / bb.dx * 300.0),
						                (int) (pbb.dy / bb.dy * 300.0));
						g.setColor(Color.black);
						for (int k = 0; k < s.size; k++) {
							double x = offset_x + (s.x[k] - bb.x) / bb.dx
							                * 300.0;
							double y = offset_y + (s.y[k] - bb.y) / bb.dy
							                * 300.0;
							// Each vertex is plotted as a single black pixel with the same mapping
							// as the boxes.
							g.fillRect((int) x, (int) y, 1, 1);
						}
					}
				}
				frame.updateCanvas();

				try {
					// Reading a byte from standard input pauses here after each feature.
					System.in.read();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		loadFeatures(loader, builder);

		// Blocks until the window is closed, and only then releases the loader.
		frame.waitForDispose();
		loader.dispose();
	}
}
