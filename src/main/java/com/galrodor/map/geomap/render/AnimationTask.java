/*
 * Base for animations driven by AnimationRenderable, which asks hasMoreFrames and prepareNextFrame
 * each pass and calls onFinished once done.
 */
package com.galrodor.map.geomap.render;

public abstract class AnimationTask {
	protected AnimationRenderable renderable;
	
	public AnimationTask(AnimationRenderable r) {
		renderable = r;
	}
	
	public abstract boolean hasMoreFrames();
	public abstract void prepareNextFrame(RenderContext context, RenderEngine rengine);
	public	void	onFinished() {
	}
}
