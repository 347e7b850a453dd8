/*
 * Grants edit rights for features that match one wildcard pattern, which init reads from the
 * pattern property. canEditFeature and canEditType test against that pattern, and setFeatureFlags
 * marks a matching feature changeable. init must run before any check because pattern starts out
 * null.
 */
package com.galrodor.map.geomap.feature.edit;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureWildcardPattern;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.sdf.SDFNode;

public class EditGrant
	implements Initializable
{
	FeatureWildcardPattern pattern=null;
	
	public
	EditGrant()
	{
		super();
	}
	
	public void
	init(SDFNode props,StreamLocator locator)
		throws Exception
	{
		pattern=new FeatureWildcardPattern(props.getString("pattern"));
	}
	
	public boolean
	canEditFeature(Feature feature)
	{
		return pattern.matches(feature);
	}
	
	public boolean
	canEditType(String type)
	{
		return pattern.typeMatches(type);
	}
	
	public boolean
	setFeatureFlags(Feature feature)
	{
		if(!pattern.matches(feature)) return false;
		// The flag is only added; a feature that does not match keeps its flags unchanged.
		feature.flags|=Feature.FLAG_CHANGEABLE;
		return true;
	}
}
