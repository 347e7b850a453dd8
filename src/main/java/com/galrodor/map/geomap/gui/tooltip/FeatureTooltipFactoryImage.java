/*
 * Base class for tooltip factories that show one image per feature; subclasses supply
 * resolveImage. The result is cached in the feature's own properties under a reserved name. A
 * successful image is stored after scaling, and a failure or null stores a marker string. Later
 * calls for the same feature reuse the cached entry instead of resolving again.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

public abstract class FeatureTooltipFactoryImage implements FeatureTooltipFactory
{
	final static String IMAGE_PROP_NAME = "#tooltip_img#";
	/**
	 * The failure marker is compared by reference, so only this constant instance, as stored by
	 * this class, counts as no image.
	 */
	final static String NO_IMAGE        = "<invalid>";
	
	RenderFont font = null;
	/**
	 * Integer.MAX_VALUE means images are never scaled unless maxSize is configured.
	 */
	int max_size = Integer.MAX_VALUE;
	
	public void init(SDFNode props, StreamLocator stream_locator) throws Exception
	{
		max_size = props.getInteger("maxSize", Integer.MAX_VALUE);
	}
	
	public TooltipComponent createTooltipComponent(FeatureDatabase feature_database, Feature feature)
	{
		Object o = feature.properties.getProperty(IMAGE_PROP_NAME);
		if (o == null)
		{
			RenderImage image = null;
			// An exception is printed and treated like a missing image, so the failure is cached
			// as well.
			try { image = resolveImage(feature_database, feature); } catch (Exception e) { e.printStackTrace(); }
			if (image == null) { feature.properties.setProperty(IMAGE_PROP_NAME, NO_IMAGE); return null; }
			
			int w = image.getWidth();
			int h = image.getHeight();
			if ((w > max_size) || (h > max_size))
			{
				// Scaling keeps the aspect ratio and fits the larger side to max_size; for example
				// w=800, h=400, max_size=200 gives f=min(0.25, 0.5)=0.25 and a 200x100 image.
				double f = Math.min(((double) max_size) / w, ((double) max_size) / h);
				image = image.getScaledImage((int) (w * f), (int) (h * f));
			}
			feature.properties.setProperty(IMAGE_PROP_NAME, image);
			
			return new TooltipComponentImage(this, image);
		}
		
		if (o == NO_IMAGE) return null;
		return new TooltipComponentImage(this, (RenderImage) o);
	}
	
	protected abstract RenderImage resolveImage(FeatureDatabase feature_database, Feature feature) throws Exception;
}
