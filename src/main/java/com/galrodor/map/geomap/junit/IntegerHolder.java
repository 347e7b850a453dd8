/*
 * Wraps an int so it can sit in ordered containers: it orders by the wrapped value and prints as
 * just the number.
 */
package com.galrodor.map.geomap.junit;

class IntegerHolder implements Comparable {
	int	i	= 0;

	public IntegerHolder(int i) {
		this.i = i;
	}

	/**
	 * Explicit comparisons avoid the overflow that subtracting extreme values would cause. Passing
	 * anything that is not an IntegerHolder throws ClassCastException.
	 */
	public int compareTo(Object o) {
		int o_i = ((IntegerHolder) o).i;
		if (i < o_i) {
			return -1;
		}
		else if (i > o_i) {
			return 1;
		}
		else {
			return 0;
		}
	}

	public String toString() {
		return Integer.toString(i);
	}
}
