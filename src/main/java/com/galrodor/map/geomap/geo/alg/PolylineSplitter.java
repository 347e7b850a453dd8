package com.galrodor.map.geomap.geo.alg;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePointBuffer;

public class PolylineSplitter {

//////////////////////////////////////////////////////////////////////
public static void dashPolylines(
        DoubleGeometry src, // source
        DoubleGeometry dst,// destination
        double first_dash_length, // offset
        boolean first_dash_visible, // whether first part is visible
        double[] dash_lengths, // dash lengths, list
        boolean[] dash_visibles) {
    dashPolylines(src, dst, first_dash_length, first_dash_visible, dash_lengths, dash_visibles, true);
}

//////////////////////////////////////////////////////////////////////
public static void dashPolylines(
        DoubleGeometry src, // source
        DoubleGeometry dst,// destination
        double first_dash_length, // offset
        boolean first_dash_visible, // whether first part is visible
        double[] dash_lengths, // dash lengths, list
        boolean[] dash_visibles,
        boolean include_orig_points) {
    dst.clear();

    int index = 0;
    int next_prim = 0;
    for (int k = src.nextIndex(index, DoubleGeometry.TYPE_LINE); k < src.size; k = src.nextIndex(next_prim, DoubleGeometry.TYPE_LINE)) {
        int start_index = k;
        next_prim = src.nextPrimitive(k + 1);
        dashPolylineImpl(src, start_index, next_prim, dst,
                first_dash_length, first_dash_visible,
                dash_lengths, dash_visibles, include_orig_points);
    }
}

//////////////////////////////////////////////////////////////////////
public static void dashPolyline(
        DoublePointBuffer src, // source
        int start_index, int end_index, // source part
        DoubleGeometry dst, // destination
        double first_dash_length, // offset 
        boolean first_dash_visible, // whether first part is visible
        double[] dash_lengths, // dash lengths, list
        boolean[] dash_visibles) {
    dashPolyline(src, start_index, end_index, dst, first_dash_length, first_dash_visible, dash_lengths, dash_visibles, true);
}

//////////////////////////////////////////////////////////////////////
public static void dashPolyline(
        DoublePointBuffer src, // source
        int start_index, int end_index, // source part
        DoubleGeometry dst, // destination
        double first_dash_length, // offset 
        boolean first_dash_visible, // whether first part is visible
        double[] dash_lengths, // dash lengths, list
        boolean[] dash_visibles, boolean include_orig_points) {
    dst.clear();
    dashPolylineImpl(src, start_index, end_index,
            dst, first_dash_length, first_dash_visible,
            dash_lengths, dash_visibles, include_orig_points);
}

//////////////////////////////////////////////////////////////////////
private static void dashPolylineImpl(
        DoublePointBuffer src, // source
        int start_index, int end_index, // source part
        DoubleGeometry dst, // destination
        double npartial, // offset
        boolean first_dash_visible, // whether first part is visible
        double[] dash_lengths, // dash lengths, list
        boolean[] dash_visibles,
        boolean include_orig_points) {
    int partial;
    if (end_index - start_index <= 1) {
        return;
    }

    // start
    int src_i;
    double[] src_x = src.x;
    double[] src_y = src.y;
    double cur_x = src_x[start_index];
    double cur_y = src_y[start_index];
    src_i = start_index + 1;

    // A positive offset puts a part of that length and first_dash_visible before the pattern.
    // Otherwise the pattern starts at entry 0. dash_lengths must not be empty, and dash_visibles
    // needs at least as many entries.
    partial = -1;
    boolean partial_visible;
    if (npartial > 0) {
        // the offset part comes before the first dash of the list
        partial_visible = first_dash_visible;
    } else {
        partial += 1;
        npartial = dash_lengths[partial];
        partial_visible = dash_visibles[partial];
    }
    // loop for each dash
    while (src_i < end_index) {
        // set partial end
        double partial_e = 0;
        if (partial_visible) {
            // Each visible dash becomes its own line in dst. Hidden parts write nothing.
            dst.newLine(cur_x, cur_y);
        }

        // search for partial end
        while (src_i < end_index) {
            // cur_* is set earlier, or below
            double next_x = src_x[src_i];
            double next_y = src_y[src_i];
            double vx = next_x - cur_x;
            vx *= vx;
            double vy = next_y - cur_y;
            vy *= vy;
            double seg_l = Math.sqrt(vx + vy);
            // check if partial ends before src_i
            if (partial_e + seg_l >= npartial) { // yes, it is split segment
                double remaining = npartial - partial_e;
                double ratio = remaining / seg_l;
                double ratio2 = 1.0 - ratio;
                cur_x = cur_x * ratio2 + next_x * ratio;
                cur_y = cur_y * ratio2 + next_y * ratio;
                if (partial_visible) {
                    dst.addLinearCurve(cur_x, cur_y);
                }
                partial++;
                partial = partial % dash_lengths.length;
                npartial = dash_lengths[partial];
                partial_visible = dash_visibles[partial];
                break;
            }
            partial_e += seg_l;
            // Without include_orig_points, bends inside a dash are left out, but the last source
            // point still ends the final dash.
            if (partial_visible && (include_orig_points || (src_i == end_index - 1))) {
                dst.addLinearCurve(next_x, next_y);
            }
            cur_x = next_x;
            cur_y = next_y;
            src_i++;
        }
    }
}

} // class polyline_splitter
