/*
 * Picks one of several configured tooltip factories for each feature. init builds each named
 * subnode into a factory through SDFUtil.getInstance, resolving type names through a mapping of
 * four built-in types extended by the optional featureTooltipFactoryTypes node. The subnode named
 * default becomes the fallback, and every other subnode is paired with the wildcard pattern from
 * its features string. createTooltipComponent tries these pairs in stored order, then the
 * fallback, and otherwise returns null.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.FeatureWildcardPattern;
import com.galrodor.map.geomap.util.TypeToClassMapping;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FeatureTooltipFactoryComposite implements FeatureTooltipFactory
{
	FeatureTooltipFactory default_factory = null;
	/**
	 * Parallel to tooltip_factories: the pattern at index i selects the factory at index i, and a
	 * null pattern matches every feature.
	 */
	Vector feature_patterns = new Vector();
	Vector tooltip_factories = new Vector();
	
	/**
	 * Maps the short type names used in the configuration to the class names of the built-in
	 * factories.
	 */
	protected static final Hashtable DEFAULT_FEATURETOOLTIPFACTORY_TYPES = new Hashtable();
	static
	{
		DEFAULT_FEATURETOOLTIPFACTORY_TYPES.put("text",            "com.galrodor.map.geomap.gui.tooltip.FeatureTooltipFactoryText");
		DEFAULT_FEATURETOOLTIPFACTORY_TYPES.put("table",           "com.galrodor.map.geomap.gui.tooltip.FeatureTooltipFactoryTable");
		DEFAULT_FEATURETOOLTIPFACTORY_TYPES.put("image",           "com.galrodor.map.geomap.gui.tooltip.FeatureTooltipFactoryImageURL");
		DEFAULT_FEATURETOOLTIPFACTORY_TYPES.put("wikipedia-image", "com.galrodor.map.geomap.gui.tooltip.FeatureTooltipFactoryImageWikipedia");
	}
	
	protected TypeToClassMapping featuretooltipfactory_types = new TypeToClassMapping();
	
	public void init(SDFNode props, StreamLocator stream_locator) throws Exception
	{
		SDFNode type_props = props.getSDFNode("featureTooltipFactoryTypes", null);
		featuretooltipfactory_types.init(DEFAULT_FEATURETOOLTIPFACTORY_TYPES, type_props);
		
		// Clearing first means that calling init again replaces the earlier configuration instead
		// of appending to it.
		feature_patterns.removeAllElements();
		tooltip_factories.removeAllElements();
		default_factory = null;
		
		// Pairs are stored in the order props.getKeys enumerates them, and that order decides
		// which pattern wins; keys whose values are not nodes are ignored.
		for (Enumeration e = props.getKeys(); e.hasMoreElements(); )
		{
			String name = (String) e.nextElement();
			if (name.equals("featureTooltipFactoryTypes")) continue;
			Object o = props.getObject(name);
			if (o instanceof SDFNode)
			{
				SDFNode sub_props = (SDFNode) o;
				FeatureTooltipFactory factory = (FeatureTooltipFactory) SDFUtil.getInstance(sub_props, stream_locator, FeatureTooltipFactory.class, featuretooltipfactory_types);
				// The default factory is kept out of the pattern list, so it is only used when no
				// pattern matches.
				if (name.equals("default")) { default_factory = factory; continue; }
				
				String pattern_str = sub_props.getString("features", null);
				// A subnode without a features string gets a null pattern that matches everything,
				// so entries stored after it are never reached.
				FeatureWildcardPattern pattern = (pattern_str != null) ? new FeatureWildcardPattern(pattern_str) : null;
				feature_patterns.addElement(pattern);
				tooltip_factories.addElement(factory);
			}
		}
	}
	
	public TooltipComponent createTooltipComponent(FeatureDatabase feature_database, Feature feature)
	{
		for (int i = 0; i < feature_patterns.size(); i++)
		{
			FeatureWildcardPattern pattern = (FeatureWildcardPattern) feature_patterns.elementAt(i);
			// The first match wins and its result is returned even if it is null; the default
			// factory is not tried in that case.
			if ((pattern == null) || pattern.matches(feature))
			{
				FeatureTooltipFactory tooltip_factory = (FeatureTooltipFactory) tooltip_factories.elementAt(i);
				return tooltip_factory.createTooltipComponent(feature_database, feature);
			}
		}
		
		if (default_factory != null) return default_factory.createTooltipComponent(feature_database, feature);
		return null;
	}
}
