package com.galrodor.map.geomap.layout.street.width;

import com.galrodor.sdf.util.SDFPool;
import com.galrodor.sdf.util.SDFStringTokenizer;

/**
 * width function for base layouts
 * 
 * <p>
 * 
 *  
 */

public class WidthFunctionFactory {

	/** tokenizer separators for the width list */
	private static final String TOKSEP_WIDTH = "\t\n\r\f ,:";

	/**
	 * return the width
	 * 
	 * <p>
	 * 
	 * @param width_str
	 *            the width list in the format "mag1:width1 mag2:width2 ..." or
	 *            just "width" for const width
	 * 
	 * @return the width function
	 */
	public static WidthFunction getWidthFunction(String width_str) throws Exception {
		/* tokenize the input string */
		SDFStringTokenizer tokenizer = SDFPool.borrowSDFStringTokenizer();
		tokenizer.reset(width_str, TOKSEP_WIDTH);
		int token_num = tokenizer.countTokens();

		/* check for the number of tokens */
		if (token_num < 1) {
			// An empty string or a separators-only string falls back to a constant width of 1.
			SDFPool.returnSDFStringTokenizer(tokenizer);
			return new WidthFunctionConstant(1);
		}

		// A single number is a constant width. Any non-numeric token makes Double.valueOf throw.
		if (token_num == 1) {
			double width = Double.valueOf(tokenizer.nextToken()).doubleValue();
			SDFPool.returnSDFStringTokenizer(tokenizer);
			return new WidthFunctionConstant(width);
		}

		/* create an interval function */
		token_num = token_num / 2 * 2; /* remove trailing value */
		double[] intervals = new double[token_num];
		for (int i = 0; i < token_num; i++)
			intervals[i] = Double.valueOf(tokenizer.nextToken()).doubleValue();
		SDFPool.returnSDFStringTokenizer(tokenizer);
		return new WidthFunctionInterval(intervals);
	}
}
