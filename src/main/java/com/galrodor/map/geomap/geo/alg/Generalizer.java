/*
 * Thins out the points of a DoubleGeometry by dropping coordinates that lie within dist of the
 * previously kept point, and copies the rest into a destination that may be the source itself. The
 * distance is tested per axis, so a point counts as close when both its x and y offsets are at
 * most dist. Non-coordinate points, which are primitive starts such as TYPE_LINE, are copied
 * unchanged and reset the tracking of the last kept point. The BoundingRegion overload hands a
 * null mask to the plain overload and a one-box mask to the box overload. The two mask overloads
 * also keep points where the line crosses a mask border and drop stretches lying outside the mask.
 */
package com.galrodor.map.geomap.geo.alg;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoubleGeometry;

public class Generalizer {

    //---------------------------------------------------
    public static final void generalize(DoubleGeometry src, DoubleGeometry dst, double dist) {
        // Each coordinate is compared with last_x/last_y, the last point written from the current
        // position. A close point is skipped only while the next source point is also a
        // coordinate, so the final point of every primitive is kept.
        double[] src_x = src.x;
        double[] src_y = src.y;
        byte[] src_t = src.types;
        int src_n = src.size;
        int i = 0;
        int j = 0;
        double last_x = 0, last_y = 0;
        boolean last_omitted = false;
        // Each source point is written at most once and j never passes i, so writing into the
        // source's own arrays only overwrites points already read. Capacity is grown only for a
        // separate destination.
        if (src != dst) {
            dst.ensureCapacity(src.size);
        }
        double[] dst_x = dst.x;
        double[] dst_y = dst.y;
        byte[] dst_t = dst.types;
        for (; i < src_n; i++) {
            byte cur_t = src_t[i];
            if (cur_t == DoubleGeometry.TYPE_COORD) {
                double cur_x = src_x[i];
                double cur_y = src_y[i];
                // The negated comparisons make a NaN offset count as close. Example with dist 1:
                // after (0,0) is kept, (0.5,0.8) is skipped, while (3,0) is kept because its x
                // offset of 3 exceeds 1.
                if (!(Math.abs(last_x - cur_x) > dist) && !(Math.abs(last_y - cur_y) > dist) && (i != src_n - 1) && (src_t[i + 1] == DoubleGeometry.TYPE_COORD)) {
                    last_omitted = true;
                    continue;
                } else {
                    if (last_omitted) {
                        // last_omitted is true inside this block, so index is i - 1, the skipped
                        // point just before the current one.
                        int index = i - (last_omitted ? 1 : 0);
                        double sx = src_x[index];
                        double sy = src_y[index];
                        // The skipped point is written ahead of the current one when it is itself
                        // far from it, which keeps the end of a run of short steps before a jump.
                        // Continuing the example, (0.5,0.8) is written before (3,0) because their
                        // x offset is 2.5.
                        if ((Math.abs(sx - cur_x) > dist) || (Math.abs(sy - cur_y) > dist)) {
                            dst_x[j] = sx;
                            dst_y[j] = sy;
                            dst_t[j] = src_t[index];
                            j++;
                        }
                    }
                    dst_x[j] = cur_x;
                    dst_y[j] = cur_y;
                    dst_t[j] = cur_t;
                    j++;
                    last_x = cur_x;
                    last_y = cur_y;
                    last_omitted = false;
                }
            } else {
                // A primitive start becomes the reference for the coordinates that follow it.
                // Clearing last_omitted keeps a skipped point of the previous primitive from being
                // written into this one.
                last_x = src_x[i];
                last_y = src_y[i];
                dst_x[j] = last_x;
                dst_y[j] = last_y;
                dst_t[j] = cur_t;
                j++;
                last_omitted = false;
            }
        }
        dst.size = j;
    }
    /**
     * Scratch bounds of the mask boxes, refilled at the start of each multi-box call and shared by
     * all calls because they are static. The copy loop indexes them by box number, so a region may
     * have at most ten boxes.
     */
    static final double[] minx = new double[10];
    static final double[] miny = new double[10];
    static final double[] maxx = new double[10];
    static final double[] maxy = new double[10];

    //---------------------------------------------------
    public static final void generalize(DoubleGeometry src, DoubleGeometry dst, double dist, BoundingRegion mask) {
        // The box overload skips runs of points outside its box instead of testing border
        // crossings.
        if (mask == null) {
            generalize(src, dst, dist);
            return;
        }
        if (mask.bounding_boxes_size == 1) {
            generalize(src, dst, dist, mask.bounding_boxes[0]);
            return;
        }
        double[] src_x = src.x;
        double[] src_y = src.y;
        byte[] src_t = src.types;
        int src_n = src.size;
        int i = 0;
        int j = 0;
        // last point written to dst
        double last_pt_x = 0, last_pt_y = 0;
        // last point accepted by the distance check
        double last_x = 0, last_y = 0;

        int ml = mask.bounding_boxes_size;
        for (int k = 0; k < ml; k++) {
            BoundingBox mm = mask.bounding_boxes[k];
            minx[k] = mm.x;
            miny[k] = mm.y;
            maxx[k] = mm.x + mm.dx;
            maxy[k] = mm.y + mm.dy;
        }
        if (src != dst) {
            dst.ensureCapacity(src.size);
        }
        double[] dst_x = dst.x;
        double[] dst_y = dst.y;
        byte[] dst_t = dst.types;
        for (; i < src_n; i++) {
            byte cur_t = src_t[i];
            if (cur_t == DoubleGeometry.TYPE_COORD) {
                // The last coordinate of a primitive is always written. When the last accepted
                // point was never written, it is written first, so the stretch before the end
                // keeps it.
                if ((i == src_n - 1) || (src_t[i + 1] != DoubleGeometry.TYPE_COORD)) {
                    if ((last_x != last_pt_x) || (last_y != last_pt_y)) {
                        dst_x[j] = last_x;
                        dst_y[j] = last_y;
                        dst_t[j] = cur_t;
                        j++;
                    }
                    dst_x[j] = src_x[i];
                    dst_y[j] = src_y[i];
                    dst_t[j] = cur_t;
                    j++;
                    continue;
                }
                boolean candidate = false;
                double cur_x = src_x[i];
                double cur_y = src_y[i];
                // A point becomes a candidate when it is more than dist from the last accepted
                // point on either axis, or when the next point is that far from it. The second
                // test keeps the point just before a long step.
                if ((Math.abs(last_x - cur_x) > dist) || (Math.abs(last_y - cur_y) > dist)) {
                    candidate = true;
                } else {
                    double sx = src_x[i + 1];
                    double sy = src_y[i + 1];
                    if ((Math.abs(sx - cur_x) > dist) || (Math.abs(sy - cur_y) > dist)) {
                        candidate = true;
                    }
                }

                if (!candidate) {
                    continue;
                }

                // does the segment from the last written point cross a mask border?
                boolean region_change = false;
                for (int k = 0; k < ml; k++) {
                    double minx_k = minx[k];
                    double miny_k = miny[k];
                    double maxx_k = maxx[k];
                    double maxy_k = maxy[k];
                    // Each xor is true when a border line lies between the last written point and
                    // the current one. Example: a box with x range 0 to 10, last written (5,5) and
                    // current (12,5) give false for 10 <= 5 and true for 10 <= 12. The full lines
                    // through the edges are tested, not just the edge segments.
                    if ((minx_k <= last_pt_x) ^ (minx_k <= cur_x)) {
                        region_change = true;
                        break;
                    }
                    if ((miny_k <= cur_y) ^ (miny_k <= last_pt_y)) {
                        region_change = true;
                        break;
                    }
                    if ((maxx_k <= last_pt_x) ^ (maxx_k <= cur_x)) {
                        region_change = true;
                        break;
                    }
                    if ((maxy_k <= cur_y) ^ (maxy_k <= last_pt_y)) {
                        region_change = true;
                        break;
                    }
                }
                if (!region_change) {
                    for (int k = 0; k < ml; k++) {
                        // Without a crossing, the point is written only if it lies inside some
                        // box, borders included. Points outside every box are dropped.
                        if ((minx[k] <= cur_x) && (miny[k] <= cur_y) &&
                                (cur_x <= maxx[k]) && (cur_y <= maxy[k])) {
                            dst_x[j] = cur_x;
                            dst_y[j] = cur_y;
                            dst_t[j] = cur_t;
                            j++;
                            last_pt_x = cur_x;
                            last_pt_y = cur_y;
                            break;
                        }
                    }
                    // The point becomes the last accepted one even when it was not written, so a
                    // later crossing can still write it through the check below.
                    last_x = cur_x;
                    last_y = cur_y;
                    continue;
                }
                // At a crossing, the last accepted but unwritten point is written first so that
                // the approach to the border keeps its start, and then the current point is
                // written. Both trackers then move to the current point.
                if ((last_x != last_pt_x) || (last_y != last_pt_y)) {
                    dst_x[j] = last_x;
                    dst_y[j] = last_y;
                    dst_t[j] = cur_t;
                    j++;
                }
                dst_x[j] = cur_x;
                dst_y[j] = cur_y;
                dst_t[j] = cur_t;
                j++;
                last_x = cur_x;
                last_y = cur_y;
                last_pt_x = cur_x;
                last_pt_y = cur_y;
            } else {
                // A primitive start resets both trackers, so distances and crossings in the new
                // primitive are measured from it.
                last_x = src_x[i];
                last_y = src_y[i];
                last_pt_x = last_x;
                last_pt_y = last_y;
                dst_x[j] = last_x;
                dst_y[j] = last_y;
                dst_t[j] = cur_t;
                j++;
            }
        }
        dst.size = j;
    }

    //---------------------------------------------------
    public static final void generalize(DoubleGeometry src, DoubleGeometry dst, double dist, BoundingBox mask) {
        if (mask == null) {
            generalize(src, dst, dist);
            return;
        }
        // This variant skips runs of coordinates lying beyond the same side of the box as the last
        // kept point. The remaining points are thinned as in the plain overload, with last_omitted
        // deciding whether a skipped point is written before a far one.
        double[] src_x = src.x;
        double[] src_y = src.y;
        byte[] src_t = src.types;
        int src_n = src.size;
        int i = 0;
        int j = 0;
        double last_x = 0, last_y = 0;
        double mask_minx, mask_miny, mask_maxx, mask_maxy;
        double cur_x = 0, cur_y = 0;
        boolean last_omitted = false;
        if (src != dst) {
            dst.ensureCapacity(src.size);
        }
        double[] dst_x = dst.x;
        double[] dst_y = dst.y;
        byte[] dst_t = dst.types;
        mask_minx = mask.x;
        mask_miny = mask.y;
        mask_maxx = mask.x + mask.dx;
        mask_maxy = mask.y + mask.dy;
        while (i < src_n) {
            byte cur_t = src_t[i];
            // This branch handles points that are followed by another coordinate. The last point
            // of a primitive, or a start with no coordinate after it, goes to the final branch and
            // is always written.
            if ((i + 1 != src_n) && (src_t[i + 1] == DoubleGeometry.TYPE_COORD)) {
                if (cur_t == DoubleGeometry.TYPE_COORD) {
                    cur_x = src_x[i];
                    cur_y = src_y[i];
                    // skip runs of points lying on the same outer side of the mask;
                    // if the run reaches the end of the line, the remaining point is processed again
                    if ((cur_x > mask_maxx) && (last_x > mask_maxx)) {
                        // Example with maxx 10, last kept x 13 and x values 12, 15, 11, 8. The
                        // scan passes 12 and 15 and stops at 8, and the step back below makes 11,
                        // the last point outside, the current point.
                        i++;
                        while ((i + 1 < src_n) && (src_t[i + 1] == DoubleGeometry.TYPE_COORD) && (src_x[i] > mask_maxx)) {
                            i++;
                        }
                        // Points passed over by the scan are dropped without updating last_x or
                        // last_y, so the distance test below still measures from the point kept
                        // before the run.
                        if (!(src_x[i] > mask_maxx)) {
                            i--;
                            cur_x = src_x[i];
                            cur_y = src_y[i];
                        } else {
                            continue;
                        }
                    } else if ((cur_x < mask_minx) && (last_x < mask_minx)) {
                        i++;
                        while ((i + 1 < src_n) && (src_t[i + 1] == DoubleGeometry.TYPE_COORD) && (src_x[i] < mask_minx)) {
                            i++;
                        }
                        if (!(src_x[i] < mask_minx)) {
                            i--;
                            cur_x = src_x[i];
                            cur_y = src_y[i];
                        } else {
                            continue;
                        }
                    } else if ((cur_y > mask_maxy) && (last_y > mask_maxy)) {
                        i++;
                        while ((i + 1 < src_n) && (src_t[i + 1] == DoubleGeometry.TYPE_COORD) && (src_y[i] > mask_maxy)) {
                            i++;
                        }
                        if (!(src_y[i] > mask_maxy)) {
                            i--;
                            cur_x = src_x[i];
                            cur_y = src_y[i];
                        } else {
                            continue;
                        }
                    } else if ((cur_y < mask_miny) && (last_y < mask_miny)) {
                        i++;
                        while ((i + 1 < src_n) && (src_t[i + 1] == DoubleGeometry.TYPE_COORD) && (src_y[i] < mask_miny)) {
                            i++;
                        }
                        if (!(src_y[i] < mask_miny)) {
                            i--;
                            cur_x = src_x[i];
                            cur_y = src_y[i];
                        } else {
                            continue;
                        }
                    }
                    // No end-of-primitive check is needed here because this branch runs only when
                    // the next point is a coordinate.
                    if (!(Math.abs(last_x - cur_x) > dist) && !(Math.abs(last_y - cur_y) > dist)) {
                        last_omitted = true;
                    } else {
                        if (last_omitted) {
                            int index = i - (last_omitted ? 1 : 0);
                            double sx = src_x[index];
                            double sy = src_y[index];
                            if ((Math.abs(sx - cur_x) > dist) || (Math.abs(sy - cur_y) > dist)) {
                                dst_x[j] = sx;
                                dst_y[j] = sy;
                                dst_t[j] = src_t[index];
                                j++;
                            }
                        }
                        dst_x[j] = cur_x;
                        dst_y[j] = cur_y;
                        dst_t[j] = cur_t;
                        j++;
                        last_x = cur_x;
                        last_y = cur_y;
                        last_omitted = false;
                    }
                } else {
                    last_x = src_x[i];
                    last_y = src_y[i];
                    dst_x[j] = last_x;
                    dst_y[j] = last_y;
                    dst_t[j] = cur_t;
                    j++;
                    last_omitted = false;
                }
            } else {
                // The preceding skipped point is written first when it is far from this one. This
                // point is then written whatever its distance.
                if (last_omitted) {
                    int index = i - (last_omitted ? 1 : 0);
                    double sx = src_x[index];
                    double sy = src_y[index];
                    if ((Math.abs(sx - src_x[i]) > dist) || (Math.abs(sy - src_y[i]) > dist)) {
                        dst_x[j] = sx;
                        dst_y[j] = sy;
                        dst_t[j] = src_t[index];
                        j++;
                    }
                }
                dst_x[j] = src_x[i];
                dst_y[j] = src_y[i];
                dst_t[j] = cur_t;
                j++;
                last_omitted = false;
            }
            // The run-skipping paths use continue to bypass this increment, so the point the scan
            // ended on is examined again.
            i++;
        }
        dst.size = j;
    }
} // class Generalizer
