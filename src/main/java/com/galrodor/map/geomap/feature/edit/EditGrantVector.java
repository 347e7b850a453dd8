/*
 * A list of EditGrant objects in which a type or feature is editable if any grant matches it. init
 * builds one grant per SDFNode in the given vector and records the expert flag. GRANT_ALL is a
 * shared expert list that holds one grant with an empty pattern.
 */
package com.galrodor.map.geomap.feature.edit;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureWildcardPattern;
import com.galrodor.sdf.SDFNode;

import java.util.Vector;

public class EditGrantVector
	extends Vector
{
	private static final long serialVersionUID=1L;
	
	public static EditGrantVector GRANT_ALL=null;
	
	static {
		EditGrant grant=new EditGrant();
		// The pattern is set directly without calling init, so no SDFNode is needed.
		grant.pattern=new FeatureWildcardPattern("");
		GRANT_ALL=new EditGrantVector();
		GRANT_ALL.expert=true;
		GRANT_ALL.addElement(grant);
	}
	
	boolean expert=false;
	
	public
	EditGrantVector()
	{
		super();
	}
	
	public void
	init(Vector props,boolean expert)
		throws Exception
	{
		this.expert=expert;
		for(int i=0;i<props.size();i++) {
			SDFNode node=(SDFNode)props.elementAt(i);
			EditGrant grant=new EditGrant();
			// No locator is passed; EditGrant.init reads only the pattern property.
			grant.init(node,null);
			addElement(grant);
		}
	}
	
	public boolean
	canEditType(String type)
	{
		int num=size();
		for(int i=0;i<num;i++) {
			EditGrant grant=(EditGrant)elementAt(i);
			if(grant.canEditType(type)) return true;
		}
		return false;
	}
	
	public boolean
	canEditFeature(Feature feature)
	{
		int num=size();
		for(int i=0;i<num;i++) {
			EditGrant grant=(EditGrant)elementAt(i);
			if(grant.canEditFeature(feature)) return true;
		}
		return false;
	}

	public boolean
	isExpert()
	{
		return expert;
	}

	public void
	setFeatureFlags(Feature feature)
	{
		// The flag is cleared first, so a feature that no grant matches ends up not changeable;
		// the first matching grant sets the flag and ends the loop.
		feature.removeFlags(Feature.FLAG_CHANGEABLE);
		int num=size();
		for(int i=0;i<num;i++) {
			EditGrant grant=(EditGrant)elementAt(i);
			if(grant.setFeatureFlags(feature)) return;
		}
	}
}
