package com.galrodor.map.geomap.feature.umdb;

/**
 * Holds the settings decoded from the header of a WKB geometry blob. By default coordinates are 8
 * bytes wide and the scale is 1, so values are used unscaled.
 */
class WKBHeader
{
	/**
	 * Total length of the encoded WKB storage in bytes.
	 */
	int length = 0;
	
	/**
	 * Version number.
	 */
	double version = 0;
	
	/**
	 * The field mask.
	 */
	int fields = 0;
	
	/**
	 * Number of dimensions of each coordinate value.
	 */
	byte dimension = 0;
	
	/**
	 * Size of each coordinate or ordinate value.
	 */
	byte coordSize = 8;
	
	/**
	 * Coordinate scaling value for short coordinates.
	 */
	double scale = 1;
	
	/**
	 * Extra data flag.
	 */
	boolean extraData = true;
	
	/**
	 * Field format flexibility flag.
	 */
	boolean flexLen = false;
	
	/**
	 * Flexible point flag.
	 */
	boolean flexPoint = false;
	
	/**
	 * Point coordinates can be relative to the origin.
	 */
	boolean relativePoint = false;
	
	/**
	 * Points will not be tagged.
	 */
	boolean noPointTag = false;
	
	/**
	 * Defines the type of points.
	 */
	int subSetType = 0;
	
	boolean relativePoint2 = false;
	
	/**
	 * Creates WKB header with default values.
	 */
	WKBHeader()
	{
		subSetType = 0;
	}
}
