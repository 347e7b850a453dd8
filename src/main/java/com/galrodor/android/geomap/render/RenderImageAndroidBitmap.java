/*
 * Wraps an Android Bitmap as a RenderImage that is always loaded. It records the bitmap's size and
 * a density that RenderEngineCanvas2D uses to scale it when drawing; scaled copies and pixel
 * export return null.
 */
package com.galrodor.android.geomap.render;

import android.graphics.Bitmap;

import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.util.ResourcesLoadedListener;

public class RenderImageAndroidBitmap implements RenderImage
{
	/**
	 * The protected no-argument constructor leaves these defaults: null bitmap, size -1, density
	 * 1.
	 */
	protected Bitmap bitmap = null;
	protected int width = -1;
	protected int height = -1;
	protected float density = 1.0f;

	protected RenderImageAndroidBitmap() {}

	public RenderImageAndroidBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
		// A null bitmap gives a width and height of -1.
		width = bitmap != null ? bitmap.getWidth() : -1;
		height = bitmap != null ? bitmap.getHeight() : -1;
		try
		{
			// High-density bitmaps get density 1.5, so they are drawn at 1/1.5 of their pixel
			// size. A VerifyError from the check is caught and leaves density at 1.
			if(BitmapCheckDensity.isHighDensity(bitmap))
				density = 1.5f;
		}
		catch(java.lang.VerifyError ve)
		{
			// density check unavailable: keep density = 1.0
		}
	}
	
	public Bitmap getBitmap()
	{
		return bitmap;
	}
	
	@Override
	public int getHeight()
	{
		return height;
	}

	@Override
	public int getWidth()
	{
		return width;
	}

	@Override
	public boolean isLoaded()
	{
		return true;
	}

	@Override
	public void requestLoading(ResourcesLoadedListener rl)
	{
		// Already loaded, so the listener is notified at once on the calling thread.
		rl.resourcesLoaded();
	}

	@Override
	public void waitForLoaded() throws Exception {}

	@Override
	public RenderImage getScaledImage(int newWidth, int newHeight)
	{
		return null;
	}

	@Override
	public int[] getPixels()
	{
		return null;
	}

	@Override
	public String toString()
	{
		return "Bitmap: "+bitmap;
	}
}
