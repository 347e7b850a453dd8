/*
 * Image backed by an int pixel array of width times height entries that always reports itself
 * loaded, with a modified flag for consumers.
 */
package com.galrodor.map.geomap.render;

import com.galrodor.map.geomap.util.ResourcesLoadedListener;

public class BufferedRenderImage implements RenderImage {
	public	int[]		data = null;
	public	int			width = 0;
	public	int			height = 0;
	public	Object		peer = null;
	public	boolean		modified = false;
	
	public BufferedRenderImage() {
	}
	/**
	 * width and height are the size of the image
	 */
	public BufferedRenderImage(int w, int h) {
		width = w;
		height = h;
		data = new int[width * height];
	}
	public BufferedRenderImage(int w, int h, int[] d) {
		width = w;
		height = h;
		// The given array is stored as is, not copied, so later writes to it show in the image.
		data = d;
	}
	public void setModified() {
		modified = true;
	}
	public boolean checkModified() {
		// Reads and clears the flag, so only the first check after setModified returns true.
		boolean ret = false;
		if(modified) {
			ret = true;
			modified = false;
		}
		return(ret);
	}
	public void requestLoading(ResourcesLoadedListener notify) {
	}
	public int getWidth() {
		return(width);
	}
	public int getHeight() {
		return(height);
	}
	public int[] getPixels() {
		return(data);
	}
	public RenderImage getScaledImage(int nwidth, int nheight) {
		throw(new RuntimeException("method not implemented"));
	}
	public boolean isLoaded() {
		return(true);
	}
	public void waitForLoaded() throws Exception {
	}
}
