/*
 * Prints a table of pixels-per-unit values from 2^-10 to 2^29 next to the scale that ppuToScale
 * computes for each.
 */
package com.galrodor.map.geomap.junit;

import com.galrodor.map.geomap.geo.GeometryUtils;

import java.text.DecimalFormat;

import junit.framework.TestCase;

public class ComputeScale extends TestCase {

	public static double ppuToScale(double ppu) {
		// The result is the reciprocal of ppu × 180 ÷ the constant × METER_PER_SCREEN_PIXEL, so
		// doubling ppu halves the returned scale.
		return 1.0/(180.0 * ppu / 2.0015115070354454E07 * GeometryUtils.METER_PER_SCREEN_PIXEL);
	}
	
	public void testScale() {
		DecimalFormat format = new DecimalFormat("#,###,###,###.###");
		
		for(int i = -10; i<30; i++) {
			double ppu;
			if(i >= 0) {
				ppu = (double)(1 << i);
			}
			else {
				// Negative i gives 1 / 2^-i, so i = -3 gives ppu 0.125. i stays below 31, so the
				// int shift never overflows.
				ppu = 1.0 / (double)(1 << -i);
			}
			System.out.println(format.format(ppu) + " -> " + format.format(ppuToScale(ppu)));
		}
	}
}
