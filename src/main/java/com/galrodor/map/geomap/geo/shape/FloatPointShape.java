package com.galrodor.map.geomap.geo.shape;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.FloatPoint;

/**

Implementation of a Shape composed of a
single point

@see FloatPoint
*/
public class FloatPointShape extends FloatPoint implements Shape {
    /**
       Creates a new Shape composed of a point with coordinates (0,0).
    */
    public FloatPointShape () {}


    /**
       Creates a new Shape composed of a point with coordinates (x,y)
       @param x The x coordinate of the new point
       @param y The y coordinate of the new point
    */
    public FloatPointShape (float x, float y) {
	this.x = x;
	this.y = y;
    }

    /**
       Retrieves the geometry.
       @param geom A pre-allocated DoubleGeometry object in which the geometry is stored.
    */
    public void getGeometry (DoubleGeometry geom) {
        geom.setSize (1);
        geom.x[0] = x;
        geom.y[0] = y;
        // Code 1 marks a point, the same code FloatPointBufferShape writes for point shapes.
        geom.types[0] = DoubleGeometry.TYPE_POINT;
    }


    /**
       Retrieves the bounding box of the geometry
       @param bb A pre-allocated BoundingBox object in which the bounding box is stored.
    */
    public void getBoundingBox (BoundingBox bb) {
        bb.x = x;
        bb.y = y;
        // A single point gives a box of zero width and height at that point. It is never reported
        // as empty.
        bb.dx = 0;
        bb.dy = 0;
    }
}
