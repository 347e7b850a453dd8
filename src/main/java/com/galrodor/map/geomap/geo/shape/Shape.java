package com.galrodor.map.geomap.geo.shape;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;

/**

Shape: basic interface to define an object with
a geometry and a bounding box

@see DoubleGeometry
@see BoundingBox
*/
public interface Shape {
    /**
       Retrieves the geometry.
       @param geom A pre-allocated DoubleGeometry object in which the geometry is stored.
    */
    public void getGeometry (DoubleGeometry geom);

    /**
       Retrieves the bounding box of the geometry
       @param bb A pre-allocated BoundingBox object in which the bounding box is stored.
    */
    public void getBoundingBox (BoundingBox bb);
}
