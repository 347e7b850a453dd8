package com.galrodor.map.geomap.layout.street.width;

import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;

/**
 * width function for base layouts
 * 
 * <p>
 * 
 *  
 */

public interface WidthFunction {

	/**
	 * return the width 0 identifies to draw the lines with minimal visible
	 * width 0.0 identifies to do not draw objects of this type
	 * 
	 * @param transform
	 *            the transform currently in use
	 * 
	 * @return the width at given magnification
	 */
	public double getWidth(DrawPointTransformation transform);
}
