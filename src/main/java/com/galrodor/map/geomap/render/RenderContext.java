/*
 * Per-pass rendering flags: whether fast rendering is requested and whether labeling is enabled,
 * which defaults to on.
 */
package com.galrodor.map.geomap.render;

public class RenderContext {
	public	boolean		fast_rendering = false;
	private	boolean		labeling_enabled = true;
	
	public	RenderContext() {
	}
	public void setFastRendering(boolean fast_render) {
		fast_rendering = fast_render;
	}
	public boolean isFastRendering() {
		return(fast_rendering);
	}
	public void enableLabeling(boolean enable) {
		labeling_enabled = enable;
	}
	public boolean isLabelingEnabled() {
		return(labeling_enabled);
	}
}
