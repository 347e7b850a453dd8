/*
 * Offsets polylines sideways by a signed distance. Each segment moves by shift along its unit
 * normal, the direction turned a quarter turn counter-clockwise. At an inner corner, the crossing
 * of the two moved segments is used when it lies within both segments. Outer corners get a bevel
 * or a rounded arc. The shift, join style and arc rotation live in the instance, so setShift must
 * precede setRoundStepNum. Results either fill a separate buffer or are appended after the source,
 * whose original points are then cut off; this is done for single buffers or for each line and
 * area primitive of a DoubleGeometry.
 */
package com.galrodor.map.geomap.geo.alg;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePointBuffer;

////////////////////////////////////////////////////////////////////////////////
//
public class PolylineShifter {
    
    /**
     * Values for setOuterJoin. Any other value adds no points at outer corners.
     */
    public static final int JOIN_BEVEL = 0;
    public static final int JOIN_ROUND = 1;
    
    DoublePointBuffer source = null;
    DoublePointBuffer target = null;
    double shift = 0;
    int outer_join = JOIN_BEVEL;
    double step_angle = 0;
    
    // rotation matrix for one step of a round join
    double rot11 = 0.0;
    double rot12 = 0.0;

    double rot21 = 0.0;
    double rot22 = 0.0;
    
    /**
     * A turn whose cross product of unit normals lies within this bound is treated as straight and
     * adds no point.
     */
    private static final double EPS = 1e-100; 

//////////////////////////////////////////////////////////////////////
public PolylineShifter() {
    // Shift stays zero here, so the shift methods copy the line, or leave it as it is, until
    // setShift is called.
    setOuterJoin(JOIN_BEVEL);
}

//////////////////////////////////////////////////////////////////////
public PolylineShifter(double shift) {
    setOuterJoin(JOIN_BEVEL);
    setShift(shift);
}

//////////////////////////////////////////////////////////////////////
public final void setShift(double shift) {
    this.shift = shift;
    // The arc direction depends on the sign of shift, so the rotation is rebuilt here with 20
    // steps. A custom step count must therefore be set again after each setShift.
    setRoundStepNum(20);
}

//////////////////////////////////////////////////////////////////////
public final void setOuterJoin(int style) {
    this.outer_join = style;
}

//////////////////////////////////////////////////////////////////////
public final void setRoundStepNum(int step_num) {
    // The rotation turns clockwise for a positive shift, matching the turn direction of that
    // shift's outer corners. With 20 steps, each step is 18 degrees.
    double step = 2.0*Math.PI/(double)step_num;
    if (shift > 0.0) {
        step = -step;
    }
    rot11 = Math.cos(step);
    rot21 = Math.sin(step);
    rot12 = -rot21;
    rot22 = rot11;
}

//////////////////////////////////////////////////////////////////////
private final void doShiftPolyline(
        DoublePointBuffer source,
        int start_index, int end_index,
        DoublePointBuffer target) {
    this.source = source;
    this.target = target;
    double cur_x, cur_y;
    double prev_nx, prev_ny, next_nx, next_ny;

    double shift_x, shift_y;
    double outer_to_inner, side;
    double[] sx = source.x;
    double[] sy = source.y;
    // first segment
    prev_nx = sy[start_index+0] - sy[start_index+1];
    prev_ny = sx[start_index+1] - sx[start_index+0];
    double length1 = Math.sqrt(prev_nx*prev_nx + prev_ny*prev_ny);
    prev_nx = prev_nx / length1;
    prev_ny = prev_ny / length1;
    shift_x = shift * prev_nx;
    shift_y = shift * prev_ny;
    target.addPoint(sx[start_index+0] + shift_x, sy[start_index+0] + shift_y);

    // intermediate segments
    for (int i=start_index + 1; i < end_index-1; i++) {
        cur_x = sx[i];
        cur_y = sy[i];
        next_nx = sy[i+0] - sy[i+1];
        next_ny = sx[i+1] - sx[i+0];
        double length2 = Math.sqrt(next_nx*next_nx + next_ny*next_ny);
        next_nx = next_nx / length2;
        next_ny = next_ny / length2;
        // This is the cross product of the two unit normals, the sine of the turn angle, positive
        // for a counter-clockwise turn. side flips it for a negative shift, so side > 0 means the
        // offset lies inside the corner.
        outer_to_inner = prev_nx*next_ny - prev_ny*next_nx;
        if (shift < 0) {
            side = - outer_to_inner;
        } else {
            side = outer_to_inner;
        }
        if (side > EPS) {
            // get the crossing of inner edges
            double d1 = prev_nx * cur_x + prev_ny * cur_y + shift;
            double d2 = next_nx * cur_x + next_ny * cur_y + shift;
            double cross_x = (d1 * next_ny - d2 * prev_ny) / outer_to_inner;
            double cross_y = (d2 * prev_nx - d1 * next_nx) / outer_to_inner;
            // p1 and p2 are the crossing's signed distances from the vertex along the previous and
            // next segment directions. Because the crossing lies behind the vertex on the previous
            // segment, -p1 is the value compared with that segment's length.
            double p1 = (cross_x - cur_x) * prev_ny - (cross_y - cur_y) * prev_nx;
            double p2 = (cross_x - cur_x) * next_ny - (cross_y - cur_y) * next_nx;
            // only keep the crossing if it lies within both segments
            if (-p1 <= length1 && p2 <= length2) {
                target.addPoint(cross_x, cross_y);
            }
        } else
            if (side < -EPS) {
                // outer corner
                switch (outer_join) {
                    // The end of the moved previous segment and the start of the moved next one
                    // are joined by a straight edge.
                    case JOIN_BEVEL: {
                        shift_x = shift * prev_nx;
                        shift_y = shift * prev_ny;
                        target.addPoint(cur_x + shift_x, cur_y + shift_y);
                        shift_x = shift * next_nx;
                        shift_y = shift * next_ny;
                        target.addPoint(cur_x + shift_x, cur_y + shift_y);
                        break;
                    }
                    case JOIN_ROUND: {
                        shift_x = shift * prev_nx;
                        shift_y = shift * prev_ny;
                        target.addPoint(cur_x + shift_x, cur_y + shift_y);
                        double tx = prev_nx;
                        double ty = prev_ny;
                        // The previous normal is rotated one step at a time, and each copy, scaled
                        // by shift, adds an arc point around the vertex. The loop stops when a
                        // rotation would pass the next normal, judged by the sign of their cross
                        // product, and the exact next offset point then closes the arc.
                        while (true) {
                            double next_x = rot11 * tx + rot12 * ty;
                            double next_y = rot21 * tx + rot22 * ty;
                            if (shift > 0) {
                                if (next_nx * next_y - next_ny * next_x < -EPS) {
                                    break;
                                }
                            } else {
                                if (next_nx * next_y - next_ny * next_x > EPS) {
                                    break;
                                }
                            }
                            target.addPoint(cur_x + shift * next_x, cur_y + shift * next_y);
                            tx = next_x;
                            ty = next_y;
                        }
                        target.addPoint(cur_x + (shift * next_nx),
                                cur_y + (shift * next_ny));
                        break;
                    }
                }
            } else {
                // segments are colinear, no point added
            }
        // The next segment's normal and length become the previous ones for the following vertex,
        // so each normal is computed once.
        prev_nx = next_nx;
        prev_ny = next_ny;
        length1 = length2;
    }

    // The last vertex is moved along the final segment's normal. With two points the loop is
    // skipped, and this is the first segment's normal.
    target.addPoint(sx[end_index-1] + shift * prev_nx,
            sy[end_index-1] + shift * prev_ny);
}

//////////////////////////////////////////////////////////////////////
public final void shiftPolyline(DoublePointBuffer source, DoublePointBuffer target) {
    // The target is cleared first, so a source with fewer than two points yields an empty target.
    target.clear();
    if (source.size < 2) {
        return;
    }
    if (shift == 0.0) { // optimization
        target.copyFrom(source);
        return;
    }
    doShiftPolyline(source, 0, source.size, target);
}

//////////////////////////////////////////////////////////////////////
public final void shiftPolyline(DoublePointBuffer buffer) {
    if (buffer.size < 2) {
        return;
    }
    if (shift == 0.0) { // optimization
        return;
    }
    // Offset points are appended after the originals, and only indices below old_size are read.
    // The originals are then removed from the front.
    int old_size = buffer.size;
    doShiftPolyline(buffer, 0, buffer.size, buffer);
    buffer.remove(0, old_size);
}

////////////////////////////////////////////////////////////////////////////////
//
public final void shiftGeometry(DoubleGeometry geom) {
    if (geom.size == 0) {
        return;
    }
    if (shift == 0.0) { // optimization
        return;
    }
    // The type of the geometry's first point is applied to all its primitives: only line and area
    // types are offset, and each appended primitive is tagged with that type.
    int orig_type = geom.types[0];
    int orig_size = geom.size;
    for (int k = 0; k < orig_size;) {
        int next_prim = geom.nextPrimitive(k + 1);
        int prim_size = next_prim - k;
        // Primitives with fewer than two points, and all primitives of other geometry types,
        // append nothing and so disappear when the originals are removed.
        if (prim_size >= 2) {
            switch (orig_type) {
                case DoubleGeometry.TYPE_LINE:
                case DoubleGeometry.TYPE_AREA:
                case DoubleGeometry.TYPE_AREA_PART:
                    int start_index = geom.size;
                    doShiftPolyline(geom, k, next_prim, geom);
                    // The first appended point carries the primitive type and marks a new
                    // primitive start. The rest are set to TYPE_COORD.
                    geom.types[start_index] = (byte) orig_type;
                    for (int i = start_index+1; i < geom.size; i++) {
                        geom.types[i] = DoubleGeometry.TYPE_COORD;
                    }
                    break;
                default:
                    break;
            }
        }
        k = next_prim;
    }
    geom.remove(0, orig_size);
}
} // class PolylineShifter
