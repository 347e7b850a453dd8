/*
 * Renders off screen into an RGB_565 bitmap through a Canvas-based 2D render engine bound to a
 * Canvas over that bitmap.
 */
package com.galrodor.android.geomap.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.galrodor.map.geomap.render.OfflineRenderImage;
import com.galrodor.map.geomap.render.RenderEngine;

public class OfflineRenderImageAndroid extends RenderImageAndroidBitmap implements OfflineRenderImage {
	RenderEngineCanvas render_engine = null;
	
	public OfflineRenderImageAndroid(int width, int height, float density) {
		this.width = width;
		this.height = height;
		this.density = density;
		render_engine = new RenderEngineCanvas2D();
		
		// The bitmap is scaled by density with fractions truncated: 256x256 at density 1.5 gives
		// 384x384 pixels. The engine's bounds stay 256x256 because setCanvas divides by density.
		bitmap = Bitmap.createBitmap((int) (width * density), (int) (height * density), Bitmap.Config.RGB_565);
		render_engine.setCanvas(new Canvas(bitmap), (int) (width * density), (int) (height * density), density);
	}

	public RenderEngine getRenderEngine() {
		return render_engine;
	}
}
