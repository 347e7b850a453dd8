/*
 * Defines a map layer backed by a raster image: it is bound to a view, reports loaded resources to
 * an observer, and returns pixel colors and pixel-per-unit scales.
 */
package com.galrodor.map.geomap.layout.street;

import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.util.ResourcesLoadedListener;
import com.galrodor.map.geomap.util.sdf.Initializable;

/**
 * RasterImage defines a layer which physically consists of a
 * raster image.
 */
public interface RasterImage
  extends Initializable 
{
	public boolean setView(DrawPointTransformation transform);

	/**
	 * The observer is the listener told when resources for the requested view are ready.
	 */
	public void setImageObserver(ResourcesLoadedListener observer);

	public int getColor(DoublePoint point, int mask);

	public double getXPixelPerUnit();

	public double getYPixelPerUnit();

	public void	loadResources(DrawPointTransformation transform);
}
