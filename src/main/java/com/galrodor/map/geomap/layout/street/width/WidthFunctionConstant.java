package com.galrodor.map.geomap.layout.street.width;

import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;

/**
 * width function for base layouts - constant width
 * 
 * <p>
 * 
 *  
 */

public class WidthFunctionConstant implements WidthFunction {

	/* the constant width for all magnifications */
	double width = 0;

	/**
	 * constructor
	 * 
	 * <p>
	 * 
	 * @param value
	 *            the value
	 */
	public WidthFunctionConstant(double value) {
		width = value;
	}

	/**
	 * return the width
	 * 
	 * @param transform
	 *            the transform currently in use
	 * 
	 * @return the width at given magnification
	 */
	public double getWidth(DrawPointTransformation transform) {
		// Width grows linearly with magnification. Example: a width of 3 at magnification 2 gives
		// 6.
		return width * transform.magnification;
	}
}
