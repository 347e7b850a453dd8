/*
 * Holds one node of a feature's edge: destination coordinates, length, direction flags and the bit
 * sizes for point coordinates. Nodes come from the node pool, and cleanup puts every field back to
 * its default so that a borrowed node starts blank.
 */
package com.galrodor.map.geomap.feature.ebmd;

public class EBMDFeatureNode {
	double dest_x = 0.0, dest_y = 0.0;
	int length = 0;
	boolean reverse = false;

	boolean oneway = false;

	// point info
	boolean nameExists = false;
	boolean pointExists = false;

	/**
	 * -1 means the point bit size is not set yet, as with the feature's node bit sizes.
	 */
	int pointBitSizeX = -1, pointBitSizeY = -1;

	void cleanup() {
		dest_x = 0.0;
		dest_y = 0.0;
		length = 0;
		reverse = false;
		oneway = false;
		nameExists = false;
		pointExists = false;
		pointBitSizeX = -1;
		pointBitSizeY = -1;
	}

	/**
	 * The reverse flag is not part of this text.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("dest=(");
		buffer.append(dest_x);
		buffer.append(",");
		buffer.append(dest_y);
		buffer.append(")");
		buffer.append(" len=");
		buffer.append(length);
		buffer.append(" oneway=");
		buffer.append(oneway);
		buffer.append(" nameExists=");
		buffer.append(nameExists);
		buffer.append(" pointExists=");
		buffer.append(pointExists);
		buffer.append(" pbits=");
		buffer.append(pointBitSizeX);
		buffer.append(",");
		buffer.append(pointBitSizeY);

		return buffer.toString();
	}
}
// vim:set shiftwidth=4 tabstop=4 ruler nu:
