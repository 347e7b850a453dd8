/*
 * Box in degree coordinates, with WORLD covering x from -180 to 180 and y from -90 to 90.
 * intersects replaces the base test: y ranges are compared directly, while x overlap is decided
 * from GeometryUtils.degDistance between box edges.
 */
package com.galrodor.map.geomap.geo;

public class SphereBoundingBox extends BoundingBox {
    public static final SphereBoundingBox WORLD = new SphereBoundingBox( -180, -90, 360, 180 );

    public SphereBoundingBox() {
    }

    public SphereBoundingBox( double x, double y, double dx, double dy ) {
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
    }

    @Override
    public boolean intersects( BoundingBox other_box ) {
        // The checks are strict, so boxes that only touch in y still count as intersecting.
        if ( other_box.y + other_box.dy < y ) {
            return false;
        }

        if ( y + dy < other_box.y ) {
            return false;
        }

        // x rejects only if both of other_box's x edges lie farther than dx from x and both of
        // this box's x edges lie farther than other_box.dx from other_box.x, as measured by
        // degDistance.
        if ( (GeometryUtils.degDistance( x, other_box.x ) > dx) && (GeometryUtils.degDistance( x, other_box.x + other_box.dx ) > dx)
            && (GeometryUtils.degDistance( other_box.x, x ) > other_box.dx)
            && (GeometryUtils.degDistance( other_box.x, x + dx ) > other_box.dx) ) {
            return false;
        }

        return true;
    }
}
