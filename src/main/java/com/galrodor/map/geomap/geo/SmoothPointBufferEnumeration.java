/*
 * Wraps another enumeration and, when precision is positive, passes each buffer it yields to
 * refine, which subclasses can override to change the points in place. The base refine does
 * nothing, so the output matches the wrapped enumeration. Once the wrapped enumeration is
 * exhausted, this one ends too.
 */
package com.galrodor.map.geomap.geo;

public class SmoothPointBufferEnumeration implements PointBufferEnumeration {
    private PointBufferEnumeration pa_enum;
    private double precision; // no refinement if zero or negative
    boolean polygon;

    final static double FACTOR = 0.25;

    public SmoothPointBufferEnumeration( PointBufferEnumeration array_enum, double max_dist ) {
        pa_enum = array_enum;
        this.precision = max_dist;
        polygon = true;
    }

    public SmoothPointBufferEnumeration( PointBufferEnumeration array_enum, double area_dx, double area_dy, double max_dist,
        boolean polygon ) {
        pa_enum = array_enum;
        this.precision = max_dist;
        this.polygon = polygon;
    }

    @Override
    public boolean nextPointBuffer( DoublePointBuffer point_array ) {
        boolean result;

        result = pa_enum.nextPointBuffer( point_array );
        if ( !result ) {

            return false;
        }

        if ( precision <= 0 ) {

            return true;
        }

        refine( point_array );

        return true;
    }

    /**
     * Called only after a buffer was read successfully and precision is positive.
     */
    protected void refine( DoublePointBuffer point_array ) {
    }
}
