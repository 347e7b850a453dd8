/*
 * Fills R-tree spatial indexes with axis-aligned rectangles and times each fill and query with
 * NanoStopWatch. Rectangles are either random or derived deterministically from the entry index,
 * and they carry an int, long or DataBuffer payload. Each query helper walks an enumeration until
 * its end marker and counts the hits. The test builds a file-backed DataBuffer index, queries it,
 * exports it with RTreeWriter to a second file, and queries that copy through a reader, so the two
 * counts can be compared.
 */
package com.galrodor.map.geomap.junit;

import com.galrodor.map.geomap.geo.rtree.SpatialEnumerationDataBuffer;
import com.galrodor.map.geomap.geo.rtree.SpatialEnumerationInt;
import com.galrodor.map.geomap.geo.rtree.SpatialEnumerationLong;
import com.galrodor.map.geomap.geo.rtree.SpatialIndexDataBuffer;
import com.galrodor.map.geomap.geo.rtree.SpatialIndexInt;
import com.galrodor.map.geomap.geo.rtree.SpatialIndexLong;
import com.galrodor.map.geomap.geo.rtree.file.RTreeWriter;
import com.galrodor.map.geomap.geo.rtree.file.SpatialIndexDataBufferFile;
import com.galrodor.map.geomap.geo.rtree.reader.SpatialIndexDataBufferReader;
import com.galrodor.map.geomap.util.NanoStopWatch;
import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.io.FileDataReader;

import java.util.Random;

import junit.framework.TestCase;

public class CaseSpatialIndex extends TestCase {
	/**
	 * With these bounds, random sides span MIN_SIZE up to MAX_SIZE - 1, and every rectangle fits
	 * inside an AREA_SIZE by AREA_SIZE square.
	 */
	static final int	RECT_NUM	= 10000;
	static final int	MAX_SIZE	= 50;
	static final int	MIN_SIZE	= 10;
	static final int	AREA_SIZE	= 1000;

	void fillSpatialIndexIntRandom(SpatialIndexInt ri, int num) {
		Random random = new Random();
		NanoStopWatch.start();
		for (int i = 0; i < num; i++) {
			// nextInt(40) + 10 gives a width from 10 to 49. Drawing the position from
			// nextInt(AREA_SIZE - width) keeps pos_x + width at or below 999.
			int width = random.nextInt(MAX_SIZE - MIN_SIZE) + MIN_SIZE;
			int height = random.nextInt(MAX_SIZE - MIN_SIZE) + MIN_SIZE;
			int pos_x = random.nextInt(AREA_SIZE - width);
			int pos_y = random.nextInt(AREA_SIZE - height);
			// The payload is the loop index, so entries carry distinct values from 0 to num - 1.
			ri.addInt(pos_x, pos_y, pos_x + width, pos_y
			                + height, i);
		}
		NanoStopWatch.stop("filled int rtree");
		System.out.println("statistics: " + ri.toString());
	}
	
	
	void fillSpatialIndexLongRandom(SpatialIndexLong ri, int num) {
		Random random = new Random();
		NanoStopWatch.start();
		// The index is a long here, so the payload passed to addLong needs no widening.
		for (long i = 0; i < num; i++) {
			int width = random.nextInt(MAX_SIZE - MIN_SIZE) + MIN_SIZE;
			int height = random.nextInt(MAX_SIZE - MIN_SIZE) + MIN_SIZE;
			int pos_x = random.nextInt(AREA_SIZE - width);
			int pos_y = random.nextInt(AREA_SIZE - height);
			ri.addLong(pos_x, pos_y, pos_x + width, pos_y + height, i);
		}
		NanoStopWatch.stop("filled long rtree");
		System.out.println("statistics: " + ri.toString());
	}

	void fillSpatialIndexDataBufferRandom(SpatialIndexDataBuffer ri, int num) {
		Random random = new Random();
		DataBuffer buffer = new DataBuffer();
		NanoStopWatch.start();
		for (int i = 0; i < num; i++) {
			int width = random.nextInt(MAX_SIZE - MIN_SIZE) + MIN_SIZE;
			int height = random.nextInt(MAX_SIZE - MIN_SIZE) + MIN_SIZE;
			int pos_x = random.nextInt(AREA_SIZE - width);
			int pos_y = random.nextInt(AREA_SIZE - height);
			// One buffer is reused for all entries: it is cleared and then holds only the current
			// 4-byte index when passed in.
			buffer.clear();
			buffer.writeInt(i);
			ri.addDataBuffer(pos_x, pos_y, pos_x + width, pos_y + height, buffer);
		}
		NanoStopWatch.stop("filled data buffer rtree");
		System.out.println("statistics: " + ri.toString());
	}

	void fillSpatialIndexIntDeterministic(SpatialIndexInt ri, int num) {
		NanoStopWatch.start();
		for (int i = 0; i < num; i++) {
			// Each factor cycles at a different period (10, 100, 1000, 10000 entries) and is
			// scaled to 0..9999. For i = 1234: f1 = 4000 and f2 = 3400, so width = 10 +
			// 4000*40/10000 = 26 and height = 23. Then f3 = 2340 gives pos_x = 2340*974/10000 =
			// 227, and f4 = 1234 gives pos_y = 1234*977/10000 = 120.
			int f1 = (i % 10) * 1000;
			int f2 = (i % 100) * 100;
			int f3 = (i % 1000) * 10;
			int f4 = (i % 10000);
			int width = MIN_SIZE + f1 * (MAX_SIZE - MIN_SIZE) / 10000;
			int height = MIN_SIZE + f2 * (MAX_SIZE - MIN_SIZE) / 10000;
			int pos_x = f3 * (AREA_SIZE - width) / 10000;
			int pos_y = f4 * (AREA_SIZE - height) / 10000;
			ri.addInt(pos_x, pos_y, pos_x + width, pos_y
			                + height, i);
		}
		NanoStopWatch.stop("filled int rtree");
		System.out.println("statistics: " + ri.toString());
	}

	/**
	 * Same deterministic layout as the int variant, so both indexes receive identical rectangles
	 * and differ only in payload type.
	 */
	void fillSpatialIndexLongDeterministic(SpatialIndexLong ri, int num) {
		NanoStopWatch.start();
		for (int i = 0; i < num; i++) {
			int f1 = (i % 10) * 1000;
			int f2 = (i % 100) * 100;
			int f3 = (i % 1000) * 10;
			int f4 = (i % 10000);
			int width = MIN_SIZE + f1 * (MAX_SIZE - MIN_SIZE) / 10000;
			int height = MIN_SIZE + f2 * (MAX_SIZE - MIN_SIZE) / 10000;
			int pos_x = f3 * (AREA_SIZE - width) / 10000;
			int pos_y = f4 * (AREA_SIZE - height) / 10000;
			ri.addLong(pos_x, pos_y, pos_x + width, pos_y + height, i);
		}
		NanoStopWatch.stop("filled long rtree");
		System.out.println("statistics: " + ri.toString());
	}

	/**
	 * Same deterministic rectangles again, with each index written into a reused DataBuffer as in
	 * the random filler.
	 */
	void fillSpatialIndexDataBufferDeterministic(SpatialIndexDataBuffer ri, int num) {
		DataBuffer buffer = new DataBuffer();
		NanoStopWatch.start();
		for (int i = 0; i < num; i++) {
			int f1 = (i % 10) * 1000;
			int f2 = (i % 100) * 100;
			int f3 = (i % 1000) * 10;
			int f4 = (i % 10000);
			int width = MIN_SIZE + f1 * (MAX_SIZE - MIN_SIZE) / 10000;
			int height = MIN_SIZE + f2 * (MAX_SIZE - MIN_SIZE) / 10000;
			int pos_x = f3 * (AREA_SIZE - width) / 10000;
			int pos_y = f4 * (AREA_SIZE - height) / 10000;
			buffer.clear();
			buffer.writeInt(i);
			ri.addDataBuffer(pos_x, pos_y, pos_x + width, pos_y + height, buffer);
		}
		NanoStopWatch.stop("filled int rtree");
		System.out.println("statistics: " + ri.toString());
	}

	void querySpatialIndexInt(SpatialIndexInt ri) {
		NanoStopWatch.start();
		// A new int array starts at zero, so setting the last two entries gives the window {0, 0,
		// 10, 10}.
		int[] area = new int[4];
		area[2] = 10;
		area[3] = 10;
		SpatialEnumerationInt ibe = ri.getInts(area);
		int counter = 0;
		while (true) {
			// Integer.MIN_VALUE marks the end of the enumeration, so that value can never be
			// counted as a hit.
			int t = ibe.nextInt(null);
			if (t != Integer.MIN_VALUE) {
				counter++;
			}
			else {
				break;
			}
		}
		NanoStopWatch.stop("finished query, found " + counter + " objects");
	}

	void querySpatialIndexLong(SpatialIndexLong ri) {
		NanoStopWatch.start();
		// The window {490, 490, 510, 510} sits around the middle of the 1000-unit area.
		SpatialEnumerationLong ibe = ri.getLongs(new int[] { 490, 490, 510, 510 });
		int counter = 0;
		while (true) {
			long t = ibe.nextLong(null);
			if (t != Long.MIN_VALUE) {
				counter++;
			}
			else {
				break;
			}
		}
		NanoStopWatch.stop("finished query, found " + counter + " objects");
	}

	void querySpatialIndexDataBuffer(SpatialIndexDataBuffer ri) {
		NanoStopWatch.start();
		DataBuffer buffer = new DataBuffer();
		int[] area = new int[4];
		area[2] = 100;
		area[3] = 100;
		SpatialEnumerationDataBuffer ibe = ri.getDataBuffers(area);
		int counter = 0;
		while (true) {
			// A negative return ends the loop, and any value of zero or more counts as one hit.
			// The same buffer receives each result.
			long t = ibe.nextDataBuffer(buffer, null);
			if (t >= 0L) {
				counter++;
			}
			else {
				break;
			}
		}
		NanoStopWatch.stop("finished query, found " + counter + " objects");
	}
	
	public void testSpatialIndexDataBuffer() throws Exception {
		SpatialIndexDataBufferFile ri = new SpatialIndexDataBufferFile("test.rtree");
		// The file index is cleared first, so the counts reflect only this fill.
		ri.clear();
		fillSpatialIndexDataBufferRandom(ri, RECT_NUM);
		ri.flush();
		ri.dumpStatistic();
		querySpatialIndexDataBuffer(ri);

		NanoStopWatch.start();
		RTreeWriter writer = new RTreeWriter("test2.rtree");
		// Only the export is timed here, and the writer is closed before test2.rtree is opened for
		// reading.
		ri.exportToFile(writer);
		writer.close();
		NanoStopWatch.stop("export");

		// The reader is also a SpatialIndexDataBuffer, so the same query helper runs against the
		// exported copy.
		SpatialIndexDataBufferReader rir = new SpatialIndexDataBufferReader(new FileDataReader("test2.rtree"));
		querySpatialIndexDataBuffer(rir);
	}
}
