package com.galrodor.map.geomap.layout.street.width;

import com.galrodor.map.geomap.geo.MathUtils;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;

/**
 * width function for base layouts - the interval function stored in a array The
 * interval function is given in format magnification1, width1, magnification2,
 * width2, Example : 1,2,10,6,min value is 1,2, the value at magnification mag
 * mag <= 1 ==> 2 1 <= mag <= 10 ==> logarithmically interpolated between 2
 * and 6, mag >= 10 ==> 6 * mag/10
 * 
 * <p>
 * 
 *  
 */

public class WidthFunctionInterval implements WidthFunction {

	/** for performance reasons: a precalculated logarithm table */
	static double[] WIDTH_TABLE = new double[512];
	static {
		// WIDTH_TABLE[i] = log2(1 + i/511), rising from 0 at index 0 to 1 at index 511.
		double log2 = MathUtils.log(2);
		for (int i = 0; i < WIDTH_TABLE.length; i++)
			WIDTH_TABLE[i] = MathUtils.log(1 + i / (double) (WIDTH_TABLE.length - 1)) / log2;
	}

	/* the internal definition of the interval function */
	double[] intervals;

	/**
	 * constructor
	 * 
	 * <p>
	 * 
	 * @param intervals
	 *            the definition of the interval function
	 */
	public WidthFunctionInterval(double[] intervals) {
		this.intervals = intervals;
	}

	/**
	 * return the function value
	 * 
	 * @param transform
	 *            the transformation in use - the PPU will be used to determine
	 *            the function value
	 * 
	 * @return the function value
	 */
	public double getWidth(DrawPointTransformation transform) {
		/* determine the lower and higher bounds of the interval */
		double[] values = intervals;
		// The even entries are keys compared against the PPU at magnification 1, so they must be
		// ascending.
		double ppu = transform.readonly_ppu / transform.magnification; // Mag 1 in pixel.
		int index;
		// This stops at the first key >= ppu. On an exact match, the interpolation factor is 1 and
		// the width is that key's width.
		for (index = 0; index < values.length && !(values[index] >= ppu); index += 2)
			;

		/* only greater mag */
		if (index == 0)
			return transform.magnification * values[index + 1];
		
		/* only smaller mag */
		if (index == values.length)
			return transform.magnification * (values[values.length - 1] * (ppu / values[values.length - 2]));
	
		/* interpolate the two values */
		double fac = (ppu - values[index - 2]) / (values[index] - values[index - 2]);
		// The linear factor is in [0,1] and becomes a table index in 0..511. Example: keys 1,10
		// with widths 2,6 at ppu 5.5 give factor 0.5, index 255, table value ≈0.584, and width
		// ≈0.584*6+0.416*2 ≈ 4.34 before magnification.
		fac = WIDTH_TABLE[(int) (fac * (WIDTH_TABLE.length - 1))];
		return transform.magnification * (fac * values[index + 1] + (1 - fac) * values[index - 1]);
	}
}
