/*
 * Builds the side faces of an extruded area. For each edge of each area primitive, including the
 * closing edge back to its first point, a four-point area joins the edge to its copy moved by
 * (dx,dy). Other geometry types yield an empty destination.
 */
package com.galrodor.map.geomap.geo.alg;

import com.galrodor.map.geomap.geo.DoubleGeometry;

////////////////////////////////////////////////////////////////////////////////
//
public class ShadowConverter {
	
//////////////////////////////////////////////////////////////////////
public static final void convertShadow(DoubleGeometry src, DoubleGeometry dst, double dx, double dy) {
    dst.clear();
    int geom_type = src.types[0];
    for (int i = 0; i < src.size;) {
        int j = src.nextPrimitive(i + 1);
        if ((geom_type == DoubleGeometry.TYPE_AREA) ||
        	(geom_type == DoubleGeometry.TYPE_AREA_PART)) {
            // for each segment create a closed area
            for (int k = i ; k < j; k++) {
            	// Example: edge (0,0)-(1,0) with offset (2,3) gives (0,0), (1,0), (3,3), (2,3).
            	int k2 = (k == (j-1)) ? i : (k+1);
            	
            	dst.newArea(src.x[k],src.y[k]);
            	dst.addLinearCurve(src.x[k2],src.y[k2]);
            	dst.addLinearCurve(src.x[k2]+dx,src.y[k2]+dy);
            	dst.addLinearCurve(src.x[k]+dx,src.y[k]+dy);
           }
        }
        i = j;
    }
}


} // class ShadowConverter
