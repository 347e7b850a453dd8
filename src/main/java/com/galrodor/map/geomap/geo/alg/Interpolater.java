/*
 * Densifies a polyline in place. Each segment is split into equal steps, each shorter than
 * distance along the segment's dominant axis. The new points are appended after the originals,
 * which are then removed from the front. Buffers with fewer than two points are left unchanged.
 */
package com.galrodor.map.geomap.geo.alg;

import com.galrodor.map.geomap.geo.DoublePointBuffer;

public class Interpolater {
    //---------------------------------------------------
    public static final void interpolate(DoublePointBuffer buf, double distance) {
        if (buf.size < 2) {
            return;
        }
        int org_size = buf.size;

        for (int i = 0; i < org_size - 1; i++) {
            double last_point_x = buf.x[i];
            double last_point_y = buf.y[i];
            double next_point_x = buf.x[i + 1];
            double next_point_y = buf.y[i + 1];

            // add current point
            buf.addPoint(last_point_x, last_point_y);

            // add additional points
            double dx = next_point_x - last_point_x; if(dx<0.0) {dx=-dx;}
            double dy = next_point_y - last_point_y; if(dy<0.0) {dy=-dy;}
            if(dx>dy) {dy=dx;}
            
            // Example: from (0,0) to (10,4) with distance 3, the larger offset 10 gives nums 4 and
            // adds (2.5,1), (5,2) and (7.5,3).
            int nums = (int)(dy/distance) + 1;
            double xoff = (next_point_x - last_point_x) / (double)nums;
            double yoff = (next_point_y - last_point_y) / (double)nums;
            double px = last_point_x;
            double py = last_point_y;
            for(int co=1; co<nums; co++) {
                px += xoff;
                py += yoff;
                buf.addPoint(px,py);
            }
        }
        // add last point
        buf.addPoint(buf.x[org_size - 1], buf.y[org_size - 1]);
        // remove first points (original)
        buf.remove(0, org_size);
    }
}
