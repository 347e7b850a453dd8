/*
 * Draws a set of bounding-box clipping scenarios into an on-screen window to be checked by eye,
 * without assertions. testClippingEngine binds a Graphics2D render engine to a 900x600 canvas and
 * calls renderClipping, which clears it and runs five scenarios in separate screen regions. Each
 * scenario makes a BBClippingEngine for its own rectangle, draws that rectangle in red, builds
 * shapes with GeometryFactory and hands each to clipGeometry. clipGeometry draws the unclipped
 * outline in black and the clipped result in the caller's current colour.
 */
package com.galrodor.map.geomap.junit;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.GeometryFactory;
import com.galrodor.map.geomap.geo.alg.BBClippingEngine;
import com.galrodor.map.geomap.junit.util.CanvasFrame;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics2D;

import junit.framework.TestCase;

public class CaseClippingEngine extends TestCase {

	protected void renderGeometry(RenderEngine re, DoubleGeometry geo) {
		re.setColor(RenderColor.YELLOW);
		re.renderGeometry(geo);

		re.setColor(RenderColor.RED);
		geo.convertToLine();
		re.renderGeometry(geo);
	}

	/**
	 * Clips into a fresh geometry so the input stays intact for the outline. The current colour is
	 * saved and restored around the black outline, so the clipped shape is drawn in whatever
	 * colour the scenario set beforehand.
	 */
	public void clipGeometry(RenderEngine render_engine,
			BBClippingEngine clip_engine, DoubleGeometry org_geometry) {

		DoubleGeometry clip_geo = new DoubleGeometry();

		// Prints a blank line so consecutive clip runs are separated in the console output.
		System.out.println();
		clip_engine.clip(org_geometry, clip_geo);

		RenderColor cur_col = render_engine.getColor();
		render_engine.setColor(RenderColor.BLACK);
		render_engine.renderGeometryOutline(org_geometry);
		render_engine.setColor(cur_col);

		render_engine.renderGeometry(clip_geo);
	}

	public void renderLineStringSpheres(RenderEngine render_engine) {
		BoundingBox clip_bb = new BoundingBox(50, 50, 200, 200);

		BBClippingEngine clip_engine = new BBClippingEngine();
		clip_engine.setClippingRect(clip_bb);

		render_engine.setColor(RenderColor.RED);
		render_engine.renderRectangle(clip_bb.x, clip_bb.y, clip_bb.dx,
				clip_bb.dy);

		DoubleGeometry geometry = new DoubleGeometry();
		// Makes seven rings, i = 90, 100, ..., 150, all centred on the clip rectangle's centre
		// (150,150). The rectangle reaches 100 units from that centre on each side, so if i is the
		// radius, the rings go from lying inside it to crossing its edges.
		for (int i = 90; i <= 150; i += 10) {
			geometry.clear();
			GeometryFactory.appendLinearEllipse(150, 150, i, i, 20, geometry, DoubleGeometry.TYPE_LINE);
			clipGeometry(render_engine, clip_engine, geometry);
		}
	}

	public void renderPolygonSpheres(RenderEngine render_engine) {
		BoundingBox clip_bb = new BoundingBox(350, 50, 200, 200);

		BBClippingEngine clip_engine = new BBClippingEngine();
		clip_engine.setClippingRect(clip_bb);

		render_engine.setColor(RenderColor.RED);
		render_engine.renderRectangle(clip_bb.x, clip_bb.y, clip_bb.dx,
				clip_bb.dy);

		DoubleGeometry geometry = new DoubleGeometry();
		// Runs i = 150, 130, 110, 90, largest first so smaller discs are drawn over larger ones.
		// The green value (i - 90) * 4 gives 240, 160, 80 and 0, staying within 0..255.
		for (int i = 150; i >= 90; i -= 20) {
			render_engine.setColor(new RenderColor(0, (i - 90) * 4, 0, 255));

			geometry.clear();
			GeometryFactory.appendLinearEllipse(450, 150, i, i, 20, geometry, DoubleGeometry.TYPE_AREA);
			clipGeometry(render_engine, clip_engine, geometry);
		}
	}

	public void renderPolygonBoxes(RenderEngine render_engine) {
		BoundingBox clip_bb = new BoundingBox(50, 350, 200, 200);

		BBClippingEngine clip_engine = new BBClippingEngine();
		clip_engine.setClippingRect(clip_bb);

		render_engine.setColor(RenderColor.RED);
		render_engine.renderRectangle(clip_bb.x, clip_bb.y, clip_bb.dx,
				clip_bb.dy);

		DoubleGeometry geometry = new DoubleGeometry();

		render_engine.setColor(RenderColor.GREEN);
		geometry.clear();
		// The clip rectangle spans x 50..250 and y 350..550. Taking the first two arguments as a
		// corner and the others as size, each 50x50 box starting at 30 or 220 straddles one of the
		// rectangle's four corners.
		GeometryFactory.appendBox(30, 330, 50, 50, geometry, DoubleGeometry.TYPE_AREA);
		clipGeometry(render_engine, clip_engine, geometry);

		GeometryFactory.appendBox(220, 330, 50, 50, geometry, DoubleGeometry.TYPE_AREA);
		clipGeometry(render_engine, clip_engine, geometry);

		GeometryFactory.appendBox(30, 520, 50, 50, geometry, DoubleGeometry.TYPE_AREA);
		clipGeometry(render_engine, clip_engine, geometry);

		GeometryFactory.appendBox(220, 520, 50, 50, geometry, DoubleGeometry.TYPE_AREA);
		clipGeometry(render_engine, clip_engine, geometry);
	}

	public void renderPolygonStars(RenderEngine render_engine) {
		BoundingBox clip_bb = new BoundingBox(350, 350, 100, 100);

		BBClippingEngine clip_engine = new BBClippingEngine();
		clip_engine.setClippingRect(clip_bb);

		render_engine.setColor(RenderColor.RED);
		render_engine.renderRectangle(clip_bb.x, clip_bb.y, clip_bb.dx,
				clip_bb.dy);

		DoubleGeometry geometry = new DoubleGeometry();

		render_engine.setColor(RenderColor.GREEN);
		// Centres the star at (490,490), beyond the rectangle's far corner (450,450). The second
		// star is appended to the same geometry as TYPE_AREA_PART, so both parts go through a
		// single clip call.
		GeometryFactory.appendStar(490, 490, 40, 200, 8, geometry, DoubleGeometry.TYPE_AREA);
		GeometryFactory.appendStar(490, 490, 20, 160, 8, geometry, DoubleGeometry.TYPE_AREA_PART);
		clipGeometry(render_engine, clip_engine, geometry);
	}

	public void renderLineStrings(RenderEngine render_engine) {
		BoundingBox clip_bb = new BoundingBox(650, 50, 200, 200);

		BBClippingEngine clip_engine = new BBClippingEngine();
		clip_engine.setClippingRect(clip_bb);

		render_engine.setColor(RenderColor.RED);
		render_engine.renderRectangle(clip_bb.x, clip_bb.y, clip_bb.dx,
				clip_bb.dy);

		DoubleGeometry geometry = new DoubleGeometry();
		// Uses only 4 segments, centred on the rectangle's centre (750,150), with 120 against a
		// half-width of 100; the shape is closed before clipping.
		GeometryFactory.appendLinearEllipse(750, 150, 120, 120, 4, geometry, DoubleGeometry.TYPE_AREA);
		geometry.close();

		clipGeometry(render_engine, clip_engine, geometry);
	}

	public void renderClipping(RenderEngine render_engine) {
		render_engine.setColor(RenderColor.WHITE);
		render_engine.clear();

		renderLineStringSpheres(render_engine);
		renderPolygonSpheres(render_engine);
		renderPolygonBoxes(render_engine);
		renderPolygonStars(render_engine);
		renderLineStrings(render_engine);
	}

	public void testClippingEngine() {
		CanvasFrame canvasframe = new CanvasFrame("Test Clipping", 900, 600);
		canvasframe.setVisible(true);

		RenderEngineGraphics2D render_engine = new RenderEngineGraphics2D();
		render_engine.setGraphics(canvasframe.getCanvasGraphics(), 900, 600);

		renderClipping(render_engine);
		canvasframe.updateCanvas();
		canvasframe.waitForDispose();
	}

}
