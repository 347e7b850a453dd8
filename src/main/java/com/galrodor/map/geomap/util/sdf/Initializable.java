/*
 * SDFUtil.getInstance calls init on each new instance, passing its SDF node and stream locator.
 */
package com.galrodor.map.geomap.util.sdf;

import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

public interface Initializable
{
	public void init(SDFNode node,StreamLocator locator) throws Exception;
}
