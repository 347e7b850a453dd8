/*
 * Copies its single buffer into the caller's buffer on the first call and returns false on every
 * later call.
 */
package com.galrodor.map.geomap.geo;

public class SinglePointBufferEnumeration implements PointBufferEnumeration {
	protected boolean done = false;
	protected DoublePointBuffer points;

	public SinglePointBufferEnumeration(DoublePointBuffer points) {
		this.points = points;
	}

	@Override
	public boolean nextPointBuffer(DoublePointBuffer pointBuffer) {
		if (done) {
			return false;
		} else {
			pointBuffer.copyFrom(points);
			done = true;
			return true;
		}
	}

}
