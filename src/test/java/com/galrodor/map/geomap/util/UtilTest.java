/*
 * Unit tests for several small utilities: SortedVector ordering, TypeToClassMapping defaults and
 * overlays, StringTemplate filling, special-character line breaks, the default TimerThread,
 * interval parsing and SDFPool tokenizer borrowing. The method marked After disposes the shared
 * default timer after every test.
 */
package com.galrodor.map.geomap.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galrodor.map.geomap.feature.props.HashtablePropertySet;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.parser.SDFParser;
import com.galrodor.sdf.util.SDFPool;
import com.galrodor.sdf.util.SDFStringTokenizer;
import com.galrodor.sdf.util.StringUtil;

import java.util.Collections;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class UtilTest {
	/** Ordered through the project's own Comparable, as Label and the benchmark IntegerHolder are. */
	static class Priority implements Comparable {
		final int value;

		Priority(int value) {
			this.value = value;
		}

		/**
		 * The argument is cast to Priority, so only Priority instances can be compared with each
		 * other.
		 */
		public int compareTo(Object o) {
			return Integer.compare(value, ((Priority) o).value);
		}

		/**
		 * Prints the bare number so that the vector's text can be compared with the list below.
		 */
		public String toString() {
			return Integer.toString(value);
		}
	}

	@After
	public void disposeTimer() {
		TimerThread.disposeDefaultTimer();
	}

	@Test
	public void sortedVectorKeepsBothKindsOfComparableAscending() {
		// Elements are added out of order, so the expected text shows that the vector sorts on
		// insertion.
		SortedVector own = new SortedVector();
		for (int v : new int[] { 5, 8, 1, 7, 4, 6 })
			own.addElement(new Priority(v));
		assertEquals("[1, 4, 5, 6, 7, 8]", own.toString());

		// Strings use java.lang.Comparable rather than the project's interface, and they go in
		// through add rather than addElement.
		SortedVector java = new SortedVector();
		for (String s : new String[] { "pear", "apple", "fig" })
			java.add(s);
		assertEquals("apple", java.elementAt(0));
		assertEquals("pear", java.elementAt(java.size() - 1));
	}

	@Test
	public void typeMappingResetsToDefaultsThenOverlays() throws Exception {
		TypeToClassMapping mapping = new TypeToClassMapping();
		// The overlay replaces the default for coordinate and adds clock, which has no default.
		SDFNode props = new SDFParser().parseString("types = { coordinate = \"my.Coordinates\" "
				+ "clock = \"my.Clock\" }\n").getSDFNode("types");
		mapping.init(StreetMapRenderable.DEFAULT_MAPLAYER_TYPES, props);
		assertEquals("com.galrodor.map.geomap.layout.street.StreetMapLayerLine",
				mapping.getClassName("line"));
		assertEquals("my.Coordinates", mapping.getClassName("coordinate"));
		assertEquals("my.Clock", mapping.getClassName("clock"));
		// A type with neither a default nor an overlay entry maps to null.
		assertNull(mapping.getClassName("unknown"));

		// A second init starts from the defaults again; the shared defaults stay untouched.
		mapping.init(StreetMapRenderable.DEFAULT_MAPLAYER_TYPES, null);
		// Passing null properties leaves only the defaults, so the earlier clock entry is gone.
		assertNull(mapping.getClassName("clock"));
		assertEquals("com.galrodor.map.geomap.layout.street.top.CoordinateLayer",
				mapping.getClassName("coordinate"));
	}

	@Test
	public void templateFillsFromTableAndPropertiesAndGivesNullWhenOneIsMissing() {
		StringTemplate tiles = new StringTemplate("http://tiles.example/${tileLevel}/${tileX}/${tileY}.png");
		Hashtable params = new Hashtable();
		params.put("tileX", "4");
		params.put("tileY", "5");
		params.put("tileLevel", "3");
		// Values come from the table by name, whatever order the placeholders appear in.
		assertEquals("http://tiles.example/3/4/5.png", tiles.apply(params));

		StringTemplate hit = new StringTemplate("${name} (${ele} m) ${name}");
		// name appears twice but counts once, giving two distinct parameters.
		assertEquals(2, Collections.list(hit.getParameterNames()).size());
		HashtablePropertySet props = new HashtablePropertySet();
		props.setProperty("name", "Feldberg");
		// While ele is missing, the whole result is null rather than a partly filled string.
		assertNull(hit.apply(props));
		props.setProperty("ele", Integer.valueOf(1493));
		// The Integer value appears as its decimal text.
		assertEquals("Feldberg (1493 m) Feldberg", hit.apply(props));
	}

	/** text layers and tooltips break a line at a backslash followed by n, and nowhere else */
	@Test
	public void specialCharactersBreakLinesOnlyAfterABackslash() {
		assertEquals("north", StringUtil.transformSpecialCharacters("north"));
		// The Java literal holds a real backslash followed by n, and that pair becomes LINE_BREAK.
		assertEquals("Feldberg" + StringUtil.LINE_BREAK + "north", StringUtil.transformSpecialCharacters("Feldberg\\nnorth"));
	}

	@Test
	public void timerRunsOnceAfterTheDelayAndNotAfterRemove() throws Exception {
		final CountDownLatch ran = new CountDownLatch(1);
		final long start = System.nanoTime();
		// A one-element array lets the anonymous Runnable hand back a value, since it can only
		// capture effectively final locals.
		final long[] elapsed = new long[1];
		TimerThread.defaultTimer().append(100, new Runnable() {
			public void run() {
				elapsed[0] = System.nanoTime() - start;
				ran.countDown();
			}
		});
		// The generous 5-second wait keeps a slow machine from failing; the next line checks that
		// the task did not run before the 100 ms delay.
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		assertTrue(elapsed[0] >= TimeUnit.MILLISECONDS.toNanos(100));

		final CountDownLatch removed = new CountDownLatch(1);
		Runnable tooltip = new Runnable() {
			public void run() {
				removed.countDown();
			}
		};
		TimerThread.defaultTimer().append(100, tooltip);
		// Removed before its 100 ms delay is up.
		TimerThread.defaultTimer().remove(tooltip);
		// Waiting 400 ms, four times the delay, shows that the removed task never ran.
		assertFalse(removed.await(400, TimeUnit.MILLISECONDS));
	}

	@Test
	public void intervalWithThreeValuesIsRefusedAndTheTokenizerPoolStaysSound() throws Exception {
		SDFNode layer = new SDFParser().parseString("visibility = \"0,10,20\"\n");
		try {
			// Three comma-separated values must make getInterval throw.
			SDFUtil.getInterval(layer, "visibility", null);
			fail("three values accepted as an interval");
		} catch (Exception expected) {
		}

		SDFStringTokenizer first = SDFPool.borrowSDFStringTokenizer();
		// Borrowed while the first is still out, so the pool has to hand out a different
		// tokenizer.
		SDFStringTokenizer second = SDFPool.borrowSDFStringTokenizer();
		SDFPool.returnSDFStringTokenizer(first);
		// Guards against returning the same tokenizer to the pool twice if both borrows gave one
		// object.
		if (second != first)
			SDFPool.returnSDFStringTokenizer(second);
		assertNotSame(first, second);
	}
}
