package com.galrodor.map.geomap.terrain;

/* A vertex at a concave point of a polygon.
 */
class ConcaveVertex {
	double x,y;
	double dx,dy;
}
