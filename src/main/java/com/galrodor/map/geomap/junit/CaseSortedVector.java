/*
 * Adds six IntegerHolder values in the unsorted order 5, 8, 1, 7, 4, 6 to a SortedVector, then
 * prints the vector so the order it keeps can be checked by eye.
 */
package com.galrodor.map.geomap.junit;

import com.galrodor.map.geomap.util.SortedVector;

import junit.framework.TestCase;

public class CaseSortedVector extends TestCase {

	public void testSortedVector() {
		SortedVector rb = new SortedVector();
		rb.add(new IntegerHolder(5));
		rb.add(new IntegerHolder(8));
		rb.add(new IntegerHolder(1));
		rb.add(new IntegerHolder(7));
		rb.add(new IntegerHolder(4));
		rb.add(new IntegerHolder(6));

		System.out.println(rb.toString());
	}
}
