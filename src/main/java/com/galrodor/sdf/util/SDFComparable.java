package com.galrodor.sdf.util;

/**
 * interface for comparing two objects
 * 
 */
public interface SDFComparable
{
	/**
	 * compares two objects
	 * 
	 * @param	obj1		the first object to be compared
	 * @param	obj2		the second object to be compared
	 * @return	<tt>a negative integer, zero, or a positive integer as <i>obj1</i> is less than, equal to, or greater than <i>obj2</i></tt>
	 */
	public int compare( Object obj1, Object obj2 );
}
