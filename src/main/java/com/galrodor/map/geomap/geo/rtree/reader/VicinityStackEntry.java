/*
 * Vicinity stack entry carrying the measure that orders the best-first stack.
 */
package com.galrodor.map.geomap.geo.rtree.reader;

class VicinityStackEntry extends SpatialIndexIntReaderStackEntry {
	public double	measure;
}
