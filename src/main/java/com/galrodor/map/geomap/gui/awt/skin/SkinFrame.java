/*
 * Base skin frame component; its init does nothing, so subclasses override it to read their
 * settings.
 */
package com.galrodor.map.geomap.gui.awt.skin;

import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.awt.Component;

public class SkinFrame
extends Component
{
	private static final long serialVersionUID = -3765457525179165281L;

	public void init(SDFNode props, StreamLocator locator)
		throws Exception
	{
	}
}
