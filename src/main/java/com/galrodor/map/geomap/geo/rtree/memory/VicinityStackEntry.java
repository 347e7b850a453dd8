/*
 * Pairs a pending tree node with the measure assigned when it was queued.
 */
package com.galrodor.map.geomap.geo.rtree.memory;

import com.galrodor.map.geomap.geo.rtree.Rectangle;

class VicinityStackEntry
{
	Rectangle node = null;
	double measure = 0;
}
