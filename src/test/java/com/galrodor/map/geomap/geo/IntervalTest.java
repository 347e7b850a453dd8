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

public class IntervalTest {
	@Test
	public void unionStartsEmptyAndIncludesItsEnds() {
		Interval union = new Interval();
		assertFalse(union.inside(0));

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

	@Test
	public void fileRTreeGivesAllEntriesBackAfterReopening() throws Exception {
		File file = File.createTempFile("rtree", ".idx");
		file.delete();
		FileRTree tree = new FileRTree(file);
		for (int i = 0; i < 50; i++)
			tree.addLong(i, i, i + 1, i + 1, i);
		tree.close();

		tree = new FileRTree(file);
		SpatialEnumerationLong items = tree.getLongs();
		int count = 0;
		while (items.nextLong(null) != Long.MIN_VALUE)
			count++;
		tree.dispose();
		assertEquals(50, count);
	}
}
