/*
 * Reports whether a bitmap is tagged with Android's high screen density.
 */
package com.galrodor.android.geomap.render;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;

class BitmapCheckDensity {
	public static boolean isHighDensity(Bitmap bitmap) {
		return bitmap.getDensity() == DisplayMetrics.DENSITY_HIGH;
	}

}
