/*
 * Resolves a tooltip image in two steps. First it fills the apiCall template from the feature's
 * properties and fetches that document through the locator. It then scans the XML for the first
 * start tag that carries the configured attribute, and loads the image at that attribute's value.
 * A null at any step yields no image, which the base class caches.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.util.StringTemplate;
import com.galrodor.map.geomap.util.locator.ImageLocator;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.io.InputStream;
import java.io.InputStreamReader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class FeatureTooltipFactoryImageWikipedia extends FeatureTooltipFactoryImage
{
	StreamLocator locator = null;
	
	StringTemplate api_call_template = null;
	String api_image_url_attribute = null;
	
	public void init(SDFNode props, StreamLocator stream_locator) throws Exception
	{
		super.init(props, stream_locator);
		locator = stream_locator;
		
		api_call_template        = new StringTemplate(props.getString("apiCall"));
		api_image_url_attribute  = props.getString("apiImageURLAttribute");
	}
	
	protected RenderImage resolveImage(FeatureDatabase feature_database, Feature feature) throws Exception
	{
		// resolve API call
		String call = api_call_template.apply(feature.properties);
		if (call == null) return null;
		
		// perform API call
		InputStream is = locator.getStream(call);
		if (is == null) return null;
		
		// XML parser
		XmlPullParser parser = new KXmlParser();
		// The reader uses the platform default charset, because no encoding is passed.
		parser.setInput(new InputStreamReader(is));
		
		String image_url = null;
		try
		{
			// The scan stops at the first start tag that has the attribute, or at the end of the
			// document; for example, with attribute url, the input <a><b url="x"/></a> yields x.
			while (true)
			{
				int event_type = parser.next();
				if (event_type == XmlPullParser.START_TAG)
				{
					// A null namespace means XmlPullParser matches the attribute by name alone,
					// without checking its namespace.
					image_url = parser.getAttributeValue(null, api_image_url_attribute);
					if (image_url != null) break;
				}
				if (event_type == XmlPullParser.END_DOCUMENT) break;
			}
		}
		finally
		{
			// The stream is closed even when parsing throws; the exception still propagates to the
			// base class, which caches the feature as having no image.
			is.close();
		}
		if (image_url == null) return null;
		
		// fetch image
		return ((ImageLocator) locator).getImage(image_url); 
	}
}
