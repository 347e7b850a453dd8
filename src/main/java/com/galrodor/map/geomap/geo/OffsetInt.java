package com.galrodor.map.geomap.geo;

/**
 * Two-dimensional integer offset
 */

public class OffsetInt {
	// public members for this simple class

	public int dx = 0, dy = 0;

	// constructors

	public OffsetInt() {
	}

	public OffsetInt(int x, int y) {
		dx = x;
		dy = y;
	}

	/**
	 * Copy constructor: off must not be null, because its fields are read directly.
	 */
	public OffsetInt(OffsetInt off) {
		dx = off.dx;
		dy = off.dy;
	}

	public String toString() {
		return "dx:" + dx + " dy:" + dy;
	}
}
