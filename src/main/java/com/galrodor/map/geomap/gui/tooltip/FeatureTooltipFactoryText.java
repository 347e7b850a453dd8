/*
 * Shows a feature as a single text tooltip built from a configured text pattern. init compiles
 * textPattern into a FeatureStringFactory and reads the font, colors and margin. Each call creates
 * a new TooltipComponentText with these settings and sets its text to the string produced for the
 * feature.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.FeatureStringFactory;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

public class FeatureTooltipFactoryText implements FeatureTooltipFactory
{
	FeatureStringFactory string_factory = null;
	RenderFont font = null;
	RenderColor text_color = RenderColor.BLACK;
	RenderColor fill_color = null;
	RenderColor border_color = null;
	int text_margin = 0;
	
	public void init(SDFNode props, StreamLocator stream_locator) throws Exception
	{
		String pattern = props.getString("textPattern");
		// A pattern that fails to compile is reported through props.throwException with the
		// pattern text; the original exception is discarded.
		try { string_factory = new FeatureStringFactory(pattern); } catch (Exception e) { props.throwException("invalid text pattern '"+pattern+"'"); }
		
		font = SDFUtil.getFont(props, "font", RenderFont.ARIAL10);
		text_color   = SDFUtil.getColor(props, "textColor", RenderColor.BLACK);
		// Unlike the text color, fill and border default to null when they are not configured.
		fill_color   = SDFUtil.getColor(props, "fillColor", null);
		border_color = SDFUtil.getColor(props, "borderColor", null);
		text_margin = props.getInteger("textMargin", 5);
	}
	
	public TooltipComponent createTooltipComponent(FeatureDatabase feature_database, Feature feature)
	{
		// A new component is created on every call; nothing is cached per feature.
		TooltipComponentText ttc_text = new TooltipComponentText(font, text_color, fill_color, border_color, text_margin);
		ttc_text.setText(string_factory.getString(feature));
		return ttc_text;
	}
}
