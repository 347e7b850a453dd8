package com.galrodor.map.geomap.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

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
}
