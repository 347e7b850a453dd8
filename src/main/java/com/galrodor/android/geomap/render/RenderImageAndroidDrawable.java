/*
 * Wraps an Android Drawable as a RenderImage that is always loaded. Its size is the drawable's
 * intrinsic width and height, which RenderEngineCanvas2D sets as the drawing bounds.
 */
package com.galrodor.android.geomap.render;

import android.graphics.drawable.Drawable;

import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.util.ResourcesLoadedListener;

public class RenderImageAndroidDrawable implements RenderImage
{
	protected Drawable drawable = null;
	protected int width = -1;
	protected int height = -1;

	protected RenderImageAndroidDrawable() {}

	public RenderImageAndroidDrawable(Drawable drawable)
	{
		this.drawable = drawable;
		// Drawables with no intrinsic size report -1.
		width = drawable.getIntrinsicWidth();
		height = drawable.getIntrinsicHeight();
	}
	
	public Drawable getDrawable()
	{
		return drawable;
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
		return "Drawable: "+drawable;
	}
}
