/*
 * Plain holder for an attribute's kind (value, name or time domain, with value as the default) and
 * its description.
 */
package com.galrodor.map.geomap.feature.gdf;

final class AttributeDefinition
{
	static final int TYPE_VALUE=0;
	static final int TYPE_NAME=1;
	static final int TYPE_TIME_DOMAIN=2;
	
	int type=TYPE_VALUE;
	String description=null;
	
	public
	AttributeDefinition()
	{
		super();
	}
}
