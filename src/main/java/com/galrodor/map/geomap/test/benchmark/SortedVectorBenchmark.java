/*
 * Inserts six IntegerHolder values out of order into a SortedVector and prints the vector after
 * each insertion, so the ordering from compareTo can be checked by eye. Nothing is timed or
 * asserted.
 */
package com.galrodor.map.geomap.test.benchmark;

import com.galrodor.map.geomap.util.SortedVector;

public class SortedVectorBenchmark {

	public static void testSortedVector() {
		SortedVector vector = new SortedVector();
		vector.addElement(new IntegerHolder(5));
		System.out.println(vector.toString());
		vector.addElement(new IntegerHolder(8));
		System.out.println(vector.toString());
		vector.addElement(new IntegerHolder(1));
		System.out.println(vector.toString());
		vector.addElement(new IntegerHolder(7));
		System.out.println(vector.toString());
		vector.addElement(new IntegerHolder(4));
		System.out.println(vector.toString());
		vector.addElement(new IntegerHolder(6));
		System.out.println(vector.toString());
	}
}
