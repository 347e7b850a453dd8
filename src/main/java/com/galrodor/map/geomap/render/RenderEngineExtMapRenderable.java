/*
 * Declares one call that hands a street map renderable to the implementer.
 */
package com.galrodor.map.geomap.render;

import com.galrodor.map.geomap.layout.street.StreetMapRenderable;

public interface RenderEngineExtMapRenderable {
	public abstract void setMapRenderable(StreetMapRenderable renderable);
}
