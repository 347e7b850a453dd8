/*
 * Fills a caller-supplied DoublePointBuffer with the vertices of simple shapes: an axis-aligned
 * box, a regular polygon on a circle, a star whose points alternate between two radii, and a star
 * whose radius follows a sine wave. Each create method first sizes the buffer with setSize and
 * then writes the x and y arrays directly. Each Closed variant calls its open counterpart and then
 * close() on the same buffer.
 */
package com.galrodor.map.geomap.geo;

public class PointBufferFactory {

    public final static void createBox( double x, double y, double sx, double sy, DoublePointBuffer point_array ) {
        // The corner order (x,y), (x+sx,y), (x+sx,y+sy), (x,y+sy) matches the unit-square order
        // that PerspectiveMatrix.squareToQuad expects.
        point_array.setSize( 4 );
        point_array.x[0] = x;
        point_array.y[0] = y;
        point_array.x[1] = x + sx;
        point_array.y[1] = y;
        point_array.x[2] = x + sx;
        point_array.y[2] = y + sy;
        point_array.x[3] = x;
        point_array.y[3] = y + sy;
    }

    public static final void createClosedBox( double x, double y, double sx, double sy, DoublePointBuffer point_array ) {
        createBox( x, y, sx, sy, point_array );
        point_array.close();
    }

    public final static void createSphere( double x, double y, double radius, int p_num, DoublePointBuffer point_array ) {
        point_array.setSize( p_num );

        for ( int i = 0; i < p_num; i++ ) {
            // Points lie at equal angles starting on the positive x-axis; p_num = 4 with radius 1
            // at the origin gives (1,0), (0,1), (-1,0), (0,-1), up to rounding.
            double angle = i * 2 * Math.PI / p_num;
            point_array.x[i] = Math.cos( angle ) * radius + x;
            point_array.y[i] = Math.sin( angle ) * radius + y;
        }
    }

    public final static void createClosedSphere( double x, double y, double radius, int p_num, DoublePointBuffer point_array ) {
        createSphere( x, y, radius, p_num, point_array );
        point_array.close();
    }

    public final static void createStar( double x, double y, double rad_min, double rad_max, int edge_num,
        DoublePointBuffer point_array ) {
        point_array.setSize( 2 * edge_num );

        for ( int i = 0; i < edge_num; i++ ) {
            // Even slots take rad_min at angle 2πi/edge_num, and odd slots take rad_max halfway to
            // the next angle. Example: edge_num = 4 puts the rad_max points at 45°, 135°, 225° and
            // 315°.
            double angle = 2 * Math.PI * i / edge_num;
            point_array.x[2 * i] = Math.cos( angle ) * rad_min + x;
            point_array.y[2 * i] = Math.sin( angle ) * rad_min + y;
            angle = 2 * Math.PI * (0.5 + i) / edge_num;
            point_array.x[(2 * i) + 1] = Math.cos( angle ) * rad_max + x;
            point_array.y[(2 * i) + 1] = Math.sin( angle ) * rad_max + y;
        }
    }

    public final static void createClosedStar( double x, double y, double rad_min, double rad_max, int edge_num,
        DoublePointBuffer point_array ) {
        createStar( x, y, rad_min, rad_max, edge_num, point_array );
        point_array.close();
    }

    public final static void createRoundStar( double x, double y, double rad_min, double rad_max, int edge_num, int p_num,
        DoublePointBuffer point_array ) {
        point_array.setSize( p_num );

        for ( int i = 0; i < p_num; i++ ) {
            double angle = 2 * Math.PI * i / p_num;
            // fraction runs from 0 to 1 with sin(edge_num*angle), giving edge_num peaks, and
            // radius blends linearly between the two radii. Example: edge_num = 4 at angle π/8
            // gives sin(π/2) = 1, so radius = rad_max.
            double fraction = (1 + Math.sin( edge_num * angle )) / 2;
            double radius = fraction * rad_max + (1 - fraction) * rad_min;
            point_array.x[i] = Math.cos( angle ) * radius + x;
            point_array.y[i] = Math.sin( angle ) * radius + y;
        }
    }

    public final static void createClosedRoundStar( double x, double y, double rad_min, double rad_max, int edge_num, int p_num,
        DoublePointBuffer point_array ) {
        createRoundStar( x, y, rad_min, rad_max, edge_num, p_num, point_array );
        point_array.close();
    }
}
