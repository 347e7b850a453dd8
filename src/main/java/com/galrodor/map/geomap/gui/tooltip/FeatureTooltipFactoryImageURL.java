/*
 * Resolves a tooltip image by filling the url template from the feature's properties and loading
 * that address through the stream locator; caching and scaling come from the base class.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.util.StringTemplate;
import com.galrodor.map.geomap.util.locator.ImageLocator;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

public class FeatureTooltipFactoryImageURL extends FeatureTooltipFactoryImage
{
	StreamLocator locator = null;
	
	StringTemplate url_template = null;
	RenderImage image = null;
	
	public void init(SDFNode props, StreamLocator stream_locator) throws Exception
	{
		super.init(props, stream_locator);
		locator = stream_locator;
		
		url_template = new StringTemplate(props.getString("url"));
	}
	
	protected RenderImage resolveImage(FeatureDatabase feature_database, Feature feature) throws Exception
	{
		String url = url_template.apply(feature.properties);
		// The locator given to init must also be an ImageLocator; otherwise the cast throws, and
		// the base class caches the feature as having no image.
		return ((ImageLocator) locator).getImage(url);
	}
}
