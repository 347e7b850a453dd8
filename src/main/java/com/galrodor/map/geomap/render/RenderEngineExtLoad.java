/*
 * Declares requesting, performing and aborting a load for a given draw point transformation; load
 * may throw.
 */
package com.galrodor.map.geomap.render;

import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;

public interface RenderEngineExtLoad {
	public abstract void requestLoad(DrawPointTransformation transformation);
	public abstract void load(DrawPointTransformation transformation) throws Exception;
	public abstract void abortLoad();
}
