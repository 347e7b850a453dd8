package com.galrodor.map.geomap.geo.shape;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.FloatPointBuffer;

/**

Implementation of Shape using the
FloatPointBuffer class

@see FloatPointBuffer
*/
public class FloatPointBufferShape extends FloatPointBuffer implements Shape {
    protected float bb_x=0;
    protected float bb_y=0;
    /**
     * A negative bb_dx marks the cached bounding box as not yet computed, so the first
     * getBoundingBox call scans the points.
     */
    protected float bb_dx=-1;
    protected float bb_dy=-1;
    protected int type = 0; /* 0 => undefined,
			       1 => point,
			       2 => polyline,
			       3 => polygon */

    public FloatPointBufferShape (int type) {
	this.type = type;
    }

    public FloatPointBufferShape (int type, int init_capacity) {
	super(init_capacity);
	this.type = type;
    }

    public FloatPointBufferShape (FloatPointBufferShape copy) {
        super (copy);
        bb_x = copy.bb_x;
        bb_y = copy.bb_y;
        bb_dx = copy.bb_dx;
        bb_dy = copy.bb_dy;
        type = copy.type;
    }

    /**
       Returns the type of the shape.
       @return The type encoded as 0 => undefined, 1 => point,
       2 => polyline, 3 => polygon
    */
    public int getType () {
	return type;
    }

    /**
       Sets the type of the shape.
       @param type The type encoded as 0 => undefined, 1 => point,
       2 => polyline, 3 => polygon
    */
    public void setType (int type){
	this.type = type;
    }

    /**
       Retrieves the geometry.
       @param geom A pre-allocated DoubleGeometry object in which the geometry is stored.
    */
    public void getGeometry (DoubleGeometry geom) {
	// If no point is set, return an empty geometry
        if (this.size == 0) {
            geom.clear();
            return;
        }

        // Coordinates are copied from float to the double arrays of geom.
        geom.setSize (size);
	int i;
	for (i=0; i<size; i++) {
	    geom.x[i] = x[i];
	    geom.y[i] = y[i];
	}
	// If we're dealing with a point
	if (type == DoubleGeometry.TYPE_POINT) {
	    for (i=0; i<size; i++)
		geom.types[i] = DoubleGeometry.TYPE_POINT;
	    return;
	}
	// If we're dealing with a polyline
	if (type == DoubleGeometry.TYPE_LINE) {
	    // The first point carries the shape code and every following point gets 5.
	    geom.types[0] = DoubleGeometry.TYPE_LINE;
	    for (i=1; i<size; i++)
		geom.types[i] = DoubleGeometry.TYPE_COORD;
	    return;
	}
	// If we're dealing with a polygon
	if (type == DoubleGeometry.TYPE_AREA) {
	    geom.types[0] = DoubleGeometry.TYPE_AREA;
	    for (i=1; i<size; i++)
		geom.types[i] = DoubleGeometry.TYPE_COORD;
	}
    }

    /**
       Resets the bounding box of the geometry. Warning:
       If you have used setPoint to change geometry, you must reset the bounding box
    */
    public void resetBoundingBox () {
        // Only bb_dx is reset because it alone flags the cache as stale. Call this after any point
        // change, or getBoundingBox keeps returning the old box.
        bb_dx = -1;
    }
    
    /**
       Retrieves the bounding box of the geometry
       @param bb A pre-allocated BoundingBox object in which the bounding box is stored.
    */
    public void getBoundingBox (BoundingBox bb) {
	if (bb_dx<0) {
	    // Start at the opposite extremes so the first point always replaces them.
	    bb_x = Float.MAX_VALUE;
	    bb_y = Float.MAX_VALUE;
	    bb_dx = -Float.MAX_VALUE;
	    bb_dy = -Float.MAX_VALUE;
	    for (int i=0; i<size; i++) {
                if (bb_x>x[i]) bb_x=x[i];
                if (bb_y>y[i]) bb_y=y[i];
                if (bb_dx<x[i]) bb_dx=x[i];
                if (bb_dy<y[i]) bb_dy=y[i];
	    }
	    bb_dx = bb_dx-bb_x;
	    bb_dy = bb_dy-bb_y;
	}
        // With no points, the scan never runs and bb_x stays Float.MAX_VALUE, so that value means
        // the shape is empty.
        if (bb_x == Float.MAX_VALUE) {
            bb.clear();
        } else {
            bb.x = bb_x;
            bb.y = bb_y;
            bb.dx = bb_dx;
            bb.dy = bb_dy;
        }
    }
}
