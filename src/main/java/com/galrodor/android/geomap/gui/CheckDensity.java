/*
 * Maps the density of an activity's default display to a scale factor, logging which case applied.
 */
package com.galrodor.android.geomap.gui;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.galrodor.debug.Debug;

class CheckDensity {
    /**
     * Returns a scale factor relative to medium density: 1.5 for high, 0.75 for low, and 1.0 for
     * every other density.
     */
    public static double checkDensity(Activity activity) {
        Debug.output("check density");
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);        
        int cDensity = metrics.densityDpi;
        double density = 1.;
        if(cDensity == DisplayMetrics.DENSITY_HIGH) {
            Debug.output("  high");
            density = 1.5;
        } else if(cDensity == DisplayMetrics.DENSITY_LOW) {
            Debug.output("  low");
            // The constants are cast to double before dividing, because integer division of the
            // two would give 0 instead of 0.75.
            density = (double) DisplayMetrics.DENSITY_LOW / DisplayMetrics.DENSITY_MEDIUM;
        } else {
            Debug.output("  normal");
        }
        return density;
    }
}
