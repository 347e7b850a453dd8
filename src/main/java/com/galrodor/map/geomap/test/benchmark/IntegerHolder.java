/*
 * Wraps an int so it can be ordered through the project's Comparable. compareTo casts its
 * argument, so a non-holder throws ClassCastException. toString prints the bare number.
 */
package com.galrodor.map.geomap.test.benchmark;

class IntegerHolder implements com.galrodor.map.geomap.util.Comparable {
	int i = 0;
	public IntegerHolder(int i) {
		this.i = i;
	}
	public int compareTo(Object o) {
		int other = ((IntegerHolder)o).i;
		return (i < other ? -1 : (i > other ? 1 : 0));
	}
	public String toString() {
		return Integer.toString(i);
	}
}
