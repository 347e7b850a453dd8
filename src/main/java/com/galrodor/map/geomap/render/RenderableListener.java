/*
 * Callback that a Renderable invokes for each event it fires.
 */
package com.galrodor.map.geomap.render;

public	interface	RenderableListener {
	public void handleRenderableEvent(RenderableEvent e);
}
