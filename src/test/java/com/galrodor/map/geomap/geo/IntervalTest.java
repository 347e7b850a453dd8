/*
 * Tests an Interval union, polygon clipping to a rectangle with the double and float engines, line
 * clipping against 3D planes, and a file-backed R-tree that is written, closed and read back. Each
 * test builds its input inline and checks counts or coordinates, with no shared state.
 */
package com.galrodor.map.geomap.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.galrodor.map.geomap.geo.alg.BBClippingEngine;
import com.galrodor.map.geomap.geo.alg.FloatBBClippingEngine;
import com.galrodor.map.geomap.geo.rtree.SpatialEnumerationLong;
import com.galrodor.map.geomap.geo.rtree.file.FileRTree;
import com.galrodor.map.geomap.geo3D.DoublePoint3D;
import com.galrodor.map.geomap.geo3D.Point3DVector;
import com.galrodor.map.geomap.geo3D.Point3DVectorEnumeration;
import com.galrodor.map.geomap.geo3D.clipping.ClippingEngine;

public class IntervalTest {
	@Test
	public void unionStartsEmptyAndIncludesItsEnds() {
		// A new Interval holds no values, so even 0 is not inside it before any unify.
		Interval union = new Interval();
		assertFalse(union.inside(0));

		// Unifying [5,6] and then [1,2] spans [1,6], and both ends count as inside.
		union.unify(new Interval(5, 6));
		union.unify(new Interval(1, 2));
		assertEquals(1, union.min, 0);
		assertEquals(6, union.max, 0);
		assertTrue(union.inside(1));
		assertTrue(union.inside(6));
		assertFalse(union.inside(6.5));
	}

	@Test
	public void clippingATriangleAcrossThreeCornersKeepsAllCrossings() {
		// Every vertex of this triangle lies outside the 0..10 square, so the clipped ring is
		// built from edge crossings; the double and float engines must agree on 8 points.
		DoubleGeometry area = new DoubleGeometry();
		area.newArea(-1, 5);
		area.addLinearCurve(5, -1);
		area.addLinearCurve(11, 11);
		BBClippingEngine engine = new BBClippingEngine();
		engine.setClippingRect(0, 0, 10, 10);
		DoubleGeometry clipped = new DoubleGeometry();
		engine.clip(area, clipped);
		assertEquals(8, clipped.size);

		FloatGeometry floatArea = new FloatGeometry();
		floatArea.newArea(-1, 5);
		floatArea.addLinearCurve(5, -1);
		floatArea.addLinearCurve(11, 11);
		FloatBBClippingEngine floatEngine = new FloatBBClippingEngine();
		floatEngine.setClippingRect(0, 0, 10, 10);
		FloatGeometry floatClipped = new FloatGeometry();
		floatEngine.clip(floatArea, floatClipped);
		assertEquals(8, floatClipped.size);
	}

	/** Clips to x >= 0 and y >= 0 a line that enters and leaves across the corner. */
	@Test
	public void clippingALineAcrossACornerStartsAndEndsOnTheRegion() {
		// The two planes through the origin, spanned by the y,z and the z,x axes, keep x >= 0 and
		// y >= 0.
		ClippingEngine engine = new ClippingEngine();
		DoublePoint3D origin = new DoublePoint3D(0, 0, 0);
		engine.addClipPlane(origin, new DoublePoint3D(0, 1, 0), new DoublePoint3D(0, 0, 1));
		engine.addClipPlane(origin, new DoublePoint3D(0, 0, 1), new DoublePoint3D(1, 0, 0));
		Point3DVector line = new Point3DVector();
		line.addPoint(-2, -1, 0);
		line.addPoint(2, 3, 0);
		line.addPoint(-1, -2, 0);
		// Traced: y = x + 1 enters at (0,1), passes (2,3), and the return leg meets y = 0 at x = 2
		// - 9/5 = 0.2.
		Point3DVectorEnumeration runs = engine.clipLineString(line);
		Point3DVector run = new Point3DVector();
		assertTrue(runs.nextArray(run));
		assertEquals(3, run.getSize());
		assertEquals(0, run.getPoint(0).x, 1e-9);
		assertEquals(1, run.getPoint(0).y, 1e-9);
		assertEquals(0.2, run.getPoint(2).x, 1e-9);
		assertEquals(0, run.getPoint(2).y, 1e-9);
		// The line leaves and never comes back, so there is one run only.
		assertFalse(runs.nextArray(run));

		// a vertex on the plane after an outside one starts the run at that vertex
		line.clear();
		line.addPoint(-5, 5, 0);
		line.addPoint(0, 5, 0);
		line.addPoint(5, 5, 0);
		assertTrue(engine.clipLineString(line).nextArray(run));
		assertEquals(0, run.getPoint(0).x, 1e-9);
		assertEquals(5, run.getPoint(0).y, 1e-9);
	}

	@Test
	public void fileRTreeGivesAllEntriesBackAfterReopening() throws Exception {
		// createTempFile only reserves a unique name; deleting it means the tree does not start
		// from an existing file.
		File file = File.createTempFile("rtree", ".idx");
		file.delete();
		FileRTree tree = new FileRTree(file);
		for (int i = 0; i < 50; i++)
			tree.addLong(i, i, i + 1, i + 1, i);
		tree.close();

		// Reopening makes the count come from what close wrote, not from memory.
		tree = new FileRTree(file);
		SpatialEnumerationLong items = tree.getLongs();
		int count = 0;
		// Long.MIN_VALUE ends the enumeration.
		while (items.nextLong(null) != Long.MIN_VALUE)
			count++;
		tree.dispose();
		assertEquals(50, count);
	}
}
