/*
 * Builds two FloatMergeShape instances from id points and prints each before and after trim. It
 * then merges the second into the first and prints the result before and after another trim.
 * Nothing is asserted, so results are checked by reading the output.
 */
package com.galrodor.map.geomap.junit;

import com.galrodor.map.geomap.geo.shape.FloatMergeShape;

import junit.framework.TestCase;

public class CaseFloatMergeShape extends TestCase {

	public void testFloatMergeShape() {
		FloatMergeShape a = new FloatMergeShape(2);
		a.addIdPoint(1, 1, 1);
		a.addIdPoint(2, 2, 2);
		a.addIdPoint(4, 4, 4);
		a.addIdPoint(7, 7, 7);
		a.addIdPoint(10, 10, 10);
		a.addIdPoint(12, 12, 12);
		a.addIdPoint(13, 13, 13);
		a.addIdPoint(14, 14, 14);
		
		System.out.println("first shape:");
		System.out.println(a);
		a.trim();
		System.out.println("trimed first shape:");
		System.out.println(a);
		
		FloatMergeShape b = new FloatMergeShape(2);
		b.addIdPoint(1, 1, 1);
		b.addIdPoint(3, 3, 3);
		b.addIdPoint(7, 7, 7);
		b.addIdPoint(9, 9, 9);
		
		// Adds 80 more points, 20..99, giving b 84 points, each with all three values equal.
		for (int i = 20; i < 100; i++) 
			b.addIdPoint(i, i, i);
				
		System.out.println("second shape:");
		System.out.println(b);
		b.trim();
		System.out.println("trimed second shape:");
		System.out.println(b);
		
		a.merge(b);
		System.out.println("merged shape:");
		System.out.println(a);
		a.trim();
		System.out.println("trimed merged shape:");
		System.out.println(a);
	}

}
